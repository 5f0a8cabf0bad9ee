/*
 * Reuses the account-selection flow of K9MailSettingsActivity for the free Kaiten Mail app. Every
 * hook is pointed at KaitenFreeMailReceiver and at this app's own enabled flag, account storage,
 * source key and title.
 */
package com.ixrazo.notifier;

import com.ixrazo.notifier.sources.KaitenFreeMailReceiver;

import java.util.Map;
import java.util.Set;

public class KaitenMailFreeSettingsActivity extends K9MailSettingsActivity {

  @Override
  protected String getAppPackageName() {
    return KaitenFreeMailReceiver.getPackageName();
  }

  @Override
  protected boolean isAppInstalled() {
    return KaitenFreeMailReceiver.isInstalled(this);
  }

  @Override
  protected boolean isAppUpToDate() {
    return KaitenFreeMailReceiver.hasPermission(this);
  }

  @Override
  protected boolean isSyncEnabled() {
    return settings.isKaitenMailFreeEnabled();
  }

  @Override
  protected void setSyncEnabled(boolean enabled) {
    settings.setKaitenMailFreeEnabled(enabled);
  }

  @Override
  protected Map<String, String> getAccountMap() {
    return KaitenFreeMailReceiver.getAccounts(this);
  }

  @Override
  protected Set<String> getSelectedAccounts() {
    return KaitenFreeMailReceiver.getAccountIds(this);
  }

  @Override
  protected void saveSelectedAccounts(Set<String> accounts) {
    // Stored separately from the paid app's accounts, so the two selections do not overwrite each
    // other.
    settings.setKaitenFreeAccounts(accounts);
  }

  @Override
  protected String getSourceKey() {
    // Passed to onFragmentSelected when the switch is turned off.
    return "KAITEN_MAIL_FREE";
  }

  @Override
  protected int getTitleResId() {
    return R.string.kaiten_mail_free_title;
  }
}
