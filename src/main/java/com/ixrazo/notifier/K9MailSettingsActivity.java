/*
 * Settings screen for a mail app that shares its accounts with this notifier: the app must be
 * installed and hold the needed permission before its accounts are listed as checkboxes. The
 * protected hook methods provide the package, checks, enabled flag and account storage, and
 * subclasses override them to reuse the whole flow for other mail apps. onResume starts
 * AccountLoadTask, which reads the account map and the saved selection on a background thread and
 * builds one unsaved checkbox per account; onPause collects the checked keys and stores them. The
 * action-bar switch stores the enabled flag and enables or disables the checkboxes.
 */
package com.ixrazo.notifier;

import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.ixrazo.notifier.sources.K9MailReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class K9MailSettingsActivity extends BasePreferenceActivity implements Preference.OnPreferenceChangeListener {
  protected NotifierPrefs settings;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    settings = new NotifierPrefs(this);
  }

  @Override
  protected void setupPreferences() {
    // Starts from an empty screen; account checkboxes are added later by populateAccountList.
    addPreferencesFromResource(R.xml.preferences_empty);
  }

  protected String getAppPackageName() {
    return K9MailReceiver.getPackageName();
  }

  protected boolean isAppInstalled() {
    return K9MailReceiver.isInstalled(this);
  }

  protected boolean isAppUpToDate() {
    // The app counts as up to date when the permission check on its receiver passes.
    return K9MailReceiver.hasPermission(this);
  }

  protected boolean isSyncEnabled() {
    return settings.isK9MailEnabled();
  }

  protected void setSyncEnabled(boolean enabled) {
    settings.setK9MailEnabled(enabled);
  }

  protected Map<String, String> getAccountMap() {
    return K9MailReceiver.getAccounts(this);
  }

  protected Set<String> getSelectedAccounts() {
    return K9MailReceiver.getAccountIds(this);
  }

  protected void saveSelectedAccounts(Set<String> accounts) {
    settings.setK9Accounts(accounts);
  }

  @Override
  public void onResume() {
    super.onResume();
    // A missing app gets an install prompt naming it, and a missing permission a reinstall prompt;
    // both lock the switch and skip account loading.
    if (!isAppInstalled()) {
      String name = getString(getTitleResId());
      DialogHelper.showInstallDialog(this, name, getString(R.string.install_app_message, name, name), getAppPackageName());
      actionBarSwitch.setEnabled(false);
      return;
    }

    if (!isAppUpToDate()) {
      DialogHelper.showReinstallDialog(this);
      actionBarSwitch.setEnabled(false);
      return;
    }

    actionBarSwitch.setChecked(isSyncEnabled());
    // Accounts are reloaded on every resume, so the list reflects changes made in the mail app
    // meanwhile.
    new AccountLoadTask().execute();
  }

  @Override
  public void onPause() {
    super.onPause();

    // Checkbox keys are account ids, so the checked ones become the stored selection; the
    // checkboxes themselves are not persistent, which makes this the only place the selection is
    // saved.
    Set<String> accountIds = new HashSet<String>();
    PreferenceScreen preferenceScreen = getPreferenceScreen();
    int preferenceCount = preferenceScreen.getPreferenceCount();
    for (int i = 0; i < preferenceCount; ++i) {
      Preference pref = preferenceScreen.getPreference(i);
      if (pref instanceof CheckBoxPreference) {
        if (((CheckBoxPreference)pref).isChecked()) {
          accountIds.add(pref.getKey());
        }
      }
    }

    // With no checkbox on screen the stored selection is kept.
    if (preferenceCount > 0) {
      saveSelectedAccounts(accountIds);
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Turning off is refused when onFragmentSelected returns false; the switch is put back on and
    // nothing changes.
    if (!isChecked && !onFragmentSelected(getSourceKey(), getTitleResId())) {
      buttonView.setChecked(true);
      return;
    }

    super.onCheckedChanged(buttonView, isChecked);
    setSyncEnabled(isChecked);
    setAccountsEnabled(isChecked);
  }

  private void populateAccountList(List<AccountEntry> accounts) {
    // With no accounts, a toast is shown and the current screen is left as it was.
    if (accounts.size() == 0) {
      Toast.makeText(this, R.string.no_accounts_message, Toast.LENGTH_SHORT).show();
      return;
    }

    PreferenceScreen preferenceScreen = getPreferenceScreen();
    // Existing checkboxes are removed first, so a reload does not add duplicates.
    preferenceScreen.removeAll();

    for (AccountEntry account : accounts) {
      CheckBoxPreference pref = new CheckBoxPreference(this);
      pref.setKey(account.key);
      pref.setTitle(account.title);
      pref.setChecked(account.checked);
      // Not persisted per key; the whole selection is saved together in onPause.
      pref.setPersistent(false);
      pref.setOnPreferenceChangeListener(this);
      preferenceScreen.addPreference(pref);
    }

    setAccountsEnabled(isSyncEnabled());
  }

  public void setAccountsEnabled(boolean enabled) {
    PreferenceScreen preferenceScreen = getPreferenceScreen();
    int preferenceCount = preferenceScreen.getPreferenceCount();

    for (int i = 0; i < preferenceCount; ++i) {
      Preference pref = preferenceScreen.getPreference(i);
      if (pref instanceof CheckBoxPreference) {
        pref.setEnabled(enabled);
      }
    }
  }

  protected String getSourceKey() {
    return "K9_MAIL";
  }

  protected int getTitleResId() {
    return R.string.k9_mail_title;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // Accepting every change lets the checkbox toggle; nothing is stored until onPause.
    return true;
  }

  static class AccountEntry {
    String key;
    String title;
    boolean checked;
  }

  /**
   * onPreExecute and onPostExecute run on the UI thread around doInBackground, which runs on a
   * background thread, so the progress indicator covers the account read.
   */
  class AccountLoadTask extends AsyncTask<Void, Void, List<AccountEntry>> {

    @Override
    public void onPreExecute() {
      showProgress();
    }

    @Override
    public List<AccountEntry> doInBackground(Void... params) {
      List<AccountEntry> accounts = new ArrayList<AccountEntry>();
      Map<String, String> accountMap = getAccountMap();
      Set<String> accountIds = getSelectedAccounts();
      for (Map.Entry<String, String> entry : accountMap.entrySet()) {
        AccountEntry a = new AccountEntry();
        a.key = entry.getKey();
        a.title = entry.getValue();
        // For example, with accounts 1 → "Work" and 2 → "Home" and selection {2}, only "Home" is
        // checked.
        a.checked = accountIds.contains(entry.getKey());
        accounts.add(a);
      }
      return accounts;
    }

    @Override
    public void onPostExecute(List<AccountEntry> accounts) {
      populateAccountList(accounts);
      hideProgress();
    }
  }
}
