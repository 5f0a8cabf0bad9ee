/*
 * Reuses the account-selection flow of K9MailSettingsActivity for the paid Kaiten Mail app. Every
 * hook is pointed at KaitenMailReceiver and at this app's own enabled flag, account storage,
 * source key and title.
 */
package com.ixrazo.notifier;

import com.ixrazo.notifier.sources.KaitenMailReceiver;

import java.util.Map;
import java.util.Set;

public class KaitenMailSettingsActivity extends K9MailSettingsActivity {

  @Override
  protected String getAppPackageName() {
    return KaitenMailReceiver.getPackageName();
  }

  @Override
  protected boolean isAppInstalled() {
    return KaitenMailReceiver.isInstalled(this);
  }

  @Override
  protected boolean isAppUpToDate() {
    return KaitenMailReceiver.hasPermission(this);
  }

  @Override
  protected boolean isSyncEnabled() {
    return settings.isKaitenMailEnabled();
  }

  @Override
  protected void setSyncEnabled(boolean enabled) {
    settings.setKaitenMailEnabled(enabled);
  }

  @Override
  protected Map<String, String> getAccountMap() {
    return KaitenMailReceiver.getAccounts(this);
  }

  @Override
  protected Set<String> getSelectedAccounts() {
    return KaitenMailReceiver.getAccountIds(this);
  }

  @Override
  protected void saveSelectedAccounts(Set<String> accounts) {
    // Kept separate from the free app's account set, so each app has its own selection.
    settings.setKaitenAccounts(accounts);
  }

  @Override
  protected String getSourceKey() {
    // Passed to onFragmentSelected when the switch is turned off.
    return "KAITEN_MAIL";
  }

  @Override
  protected int getTitleResId() {
    return R.string.kaiten_mail_title;
  }
}
