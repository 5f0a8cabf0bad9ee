package com.ixrazo.notifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's settings, in the default shared preferences (the file BackupAgent backs up). A value
 * that a preference XML also stores uses that XML's key. Returned sets must not be changed.
 */
public class NotifierPrefs {
    private final Context context;
    private final SharedPreferences prefs;

    public NotifierPrefs(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private Set<String> getSet(String key) {
        return prefs.getStringSet(key, Collections.<String>emptySet());
    }

    private void setSet(String key, Set<String> values) {
        prefs.edit().putStringSet(key, new HashSet<>(values)).apply();
    }

    private void setFlag(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public Set<String> getOtherApps() {
        return getSet("pref_other_apps");
    }

    public void setOtherApps(Set<String> packages) {
        setSet("pref_other_apps", packages);
    }

    public boolean isBatteryEnabled() {
        return prefs.getBoolean("pref_battery_enabled", false);
    }

    public void setBatteryEnabled(boolean enabled) {
        setFlag("pref_battery_enabled", enabled);
    }

    public int getBatteryShowBelow() {
        return prefs.getInt(context.getString(R.string.pref_battery_show_below_key), 15);
    }

    public boolean isCalendarEnabled() {
        return prefs.getBoolean("pref_calendar_enabled", false);
    }

    public void setCalendarEnabled(boolean enabled) {
        setFlag("pref_calendar_enabled", enabled);
    }

    public Set<String> getCalendarSelected(Set<String> defaults) {
        return prefs.getStringSet(context.getString(R.string.pref_calendar_selected_key), defaults);
    }

    public void setCalendarSelected(Set<String> calendarIds) {
        setSet(context.getString(R.string.pref_calendar_selected_key), calendarIds);
    }

    public boolean isK9MailEnabled() {
        return prefs.getBoolean("pref_k9_enabled", false);
    }

    public void setK9MailEnabled(boolean enabled) {
        setFlag("pref_k9_enabled", enabled);
    }

    public Set<String> getK9Accounts() {
        return getSet("pref_k9_accounts");
    }

    public void setK9Accounts(Set<String> accountIds) {
        setSet("pref_k9_accounts", accountIds);
    }

    public boolean isKaitenMailEnabled() {
        return prefs.getBoolean("pref_kaiten_enabled", false);
    }

    public void setKaitenMailEnabled(boolean enabled) {
        setFlag("pref_kaiten_enabled", enabled);
    }

    public Set<String> getKaitenAccounts() {
        return getSet("pref_kaiten_accounts");
    }

    public void setKaitenAccounts(Set<String> accountIds) {
        setSet("pref_kaiten_accounts", accountIds);
    }

    public boolean isKaitenMailFreeEnabled() {
        return prefs.getBoolean("pref_kaiten_free_enabled", false);
    }

    public void setKaitenMailFreeEnabled(boolean enabled) {
        setFlag("pref_kaiten_free_enabled", enabled);
    }

    public Set<String> getKaitenFreeAccounts() {
        return getSet("pref_kaiten_free_accounts");
    }

    public void setKaitenFreeAccounts(Set<String> accountIds) {
        setSet("pref_kaiten_free_accounts", accountIds);
    }

    public boolean isGmailEnabled() {
        return prefs.getBoolean("pref_gmail_enabled", false);
    }

    public void setGmailEnabled(boolean enabled) {
        setFlag("pref_gmail_enabled", enabled);
    }

    public Set<String> getGmailAccounts() {
        return getSet("pref_gmail_accounts");
    }

    public void setGmailAccount(String account, boolean enabled) {
        Set<String> accounts = new HashSet<>(getGmailAccounts());
        if (enabled) {
            accounts.add(account);
        } else {
            accounts.remove(account);
        }
        setSet("pref_gmail_accounts", accounts);
    }

    /** The canonical names of the account's chosen labels. */
    public Set<String> getGmailLabels(String account) {
        return getSet("pref_gmail_labels_" + account);
    }

    public void setGmailLabels(String account, Set<String> labels) {
        setSet("pref_gmail_labels_" + account, labels);
    }
}
