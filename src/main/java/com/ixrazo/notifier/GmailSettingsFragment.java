package com.ixrazo.notifier;

import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.ixrazo.notifier.sources.GmailUpdater;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One Gmail account's labels (argument "account_name"); the checked ones are saved for that
 * account.
 */
public class GmailSettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
    private String account;
    private NotifierPrefs settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getActivity();
        account = getArguments().getString("account_name");
        settings = new NotifierPrefs(context);

        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
        Set<String> chosen = settings.getGmailLabels(account);
        for (Map.Entry<String, String> label : GmailUpdater.getLabels(context, account).entrySet()) {
            CheckBoxPreference pref = new CheckBoxPreference(context);
            pref.setKey(label.getKey());
            pref.setTitle(label.getValue());
            pref.setChecked(chosen.contains(label.getKey()));
            // Not persistent: the account's labels are saved together as one set.
            pref.setPersistent(false);
            pref.setOnPreferenceChangeListener(this);
            screen.addPreference(pref);
        }
        setPreferenceScreen(screen);
        setLabelsEnabled(settings.isGmailEnabled() && GmailUpdater.getSelectedAccounts(context).contains(account));
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        Set<String> labels = new HashSet<>(settings.getGmailLabels(account));
        if ((Boolean) newValue) {
            labels.add(preference.getKey());
        } else {
            labels.remove(preference.getKey());
        }
        settings.setGmailLabels(account, labels);
        return true;
    }

    public void setLabelsEnabled(boolean enabled) {
        PreferenceScreen screen = getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            screen.getPreference(i).setEnabled(enabled);
        }
    }
}
