package com.ixrazo.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GmailSettingsActivityTest {
    private static final String GMAIL = "com.google.android.gm";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotifierPrefs prefs = new NotifierPrefs(app);

    /** Gmail, another program, with its labels provider and two Google accounts on the device. */
    private void installGmail() {
        PackageInfo info = new PackageInfo();
        info.packageName = GMAIL;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GMAIL;
        ProviderInfo provider = new ProviderInfo();
        provider.authority = GMAIL;
        provider.packageName = GMAIL;
        provider.name = "LabelsProvider";
        provider.applicationInfo = info.applicationInfo;
        info.providers = new ProviderInfo[]{provider};
        shadowOf(app.getPackageManager()).installPackage(info);
        MailSettingsActivityTest.RowsProvider.rows = new String[][]{{"^i", "Inbox"}, {"Work", "Work"}};
        Robolectric.setupContentProvider(MailSettingsActivityTest.RowsProvider.class, GMAIL);
        for (String name : new String[]{"a@gmail.com", "b@gmail.com"}) {
            shadowOf(AccountManager.get(app)).addAccount(new Account(name, "com.google"));
        }
    }

    private GmailSettingsActivity open() {
        GmailSettingsActivity activity = Robolectric.buildActivity(GmailSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void headersPerAccountWithTheirSwitchesAndLabels() {
        installGmail();
        shadowOf(app).grantPermissions(GMAIL + ".permission.READ_CONTENT_PROVIDER",
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_CONTACTS);
        prefs.setGmailEnabled(true);
        prefs.setGmailAccount("a@gmail.com", true);
        prefs.setGmailAccount("gone@gmail.com", true);
        prefs.setGmailLabels("a@gmail.com", Collections.singleton("^i"));

        GmailSettingsActivity activity = open();
        assertTrue(activity.actionBarSwitch.isChecked());
        assertEquals(Collections.singleton("a@gmail.com"), prefs.getGmailAccounts());
        ListAdapter headers = activity.getListView().getAdapter();
        assertEquals(2, headers.getCount());
        View first = headers.getView(0, null, activity.getListView());
        assertEquals("a@gmail.com", ((TextView) first.findViewById(android.R.id.title)).getText().toString());
        assertEquals("1 label", ((TextView) first.findViewById(android.R.id.summary)).getText().toString());
        assertTrue(((Switch) first.findViewById(R.id.switchWidget)).isChecked());
        // The list recycles the first row's view for the second account.
        Switch second = headers.getView(1, first, activity.getListView()).findViewById(R.id.switchWidget);
        assertFalse(second.isChecked());
        assertEquals(Collections.singleton("a@gmail.com"), prefs.getGmailAccounts());
        second.setChecked(true);
        assertEquals(new HashSet<>(Arrays.asList("a@gmail.com", "b@gmail.com")), prefs.getGmailAccounts());

        activity.onHeaderClick((PreferenceActivity.Header) headers.getItem(0), 0);
        shadowOf(Looper.getMainLooper()).idle();
        GmailSettingsFragment fragment = null;
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof GmailSettingsFragment) {
                fragment = (GmailSettingsFragment) f;
            }
        }
        PreferenceScreen screen = fragment.getPreferenceScreen();
        assertEquals(2, screen.getPreferenceCount());
        assertEquals("Work", screen.getPreference(1).getTitle());
        assertTrue(screen.getPreference(1).isEnabled());
        screen.onItemClick(null, null, 1, 0);
        assertEquals(new HashSet<>(Arrays.asList("^i", "Work")), prefs.getGmailLabels("a@gmail.com"));
        fragment.setLabelsEnabled(false);
        assertFalse(screen.getPreference(0).isEnabled());
    }

    @Test
    public void switchAsksForGmailsThenTheAccountsPermissions() {
        installGmail();
        GmailSettingsActivity activity = open();
        activity.actionBarSwitch.setChecked(true);
        assertFalse(activity.actionBarSwitch.isChecked());
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(GMAIL + ".permission.READ_CONTENT_PROVIDER");
        activity.onRequestPermissionsResult(100, new String[]{GMAIL + ".permission.READ_CONTENT_PROVIDER"}, new int[]{0});
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Refused: the account chooser stands in.
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{-1});
        assertEquals(1024, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void withoutGmailTheInstallDialogOpens() {
        GmailSettingsActivity activity = open();
        assertEquals(app.getString(R.string.update_gmail_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.actionBarSwitch.isEnabled());
    }
}
