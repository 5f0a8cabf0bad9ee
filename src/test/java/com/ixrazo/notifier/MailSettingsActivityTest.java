package com.ixrazo.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MailSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotifierPrefs prefs = new NotifierPrefs(app);

    /** Another program's provider: answers every query with ROWS in the asked two columns. */
    public static class RowsProvider extends ContentProvider {
        static String[][] rows = {};
        static Uri lastUri;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            lastUri = uri;
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Installs a mail app, its accounts provider and, if asked, its read permission. */
    static void installApp(String packageName, boolean permitted) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(RowsProvider.class, packageName + ".messageprovider");
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(packageName + ".permission.READ_MESSAGES");
        }
    }

    @Before
    public void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        RowsProvider.rows = new String[][]{{"0", "home@example.com"}, {"1", "work@example.com"}};
    }

    private <T extends K9MailSettingsActivity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void missingAppOpensTheInstallDialog() {
        prefs.setK9Accounts(Collections.singleton("1"));
        ActivityController<K9MailSettingsActivity> controller = open(K9MailSettingsActivity.class);
        K9MailSettingsActivity activity = controller.get();
        assertEquals("K-9 Mail is not installed. Install K-9 Mail to show its unread count.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.actionBarSwitch.isEnabled());
        controller.pause();
        assertEquals(Collections.singleton("1"), prefs.getK9Accounts());
    }

    @Test
    public void missingPermissionOpensTheReinstallDialog() {
        installApp("com.fsck.k9", false);
        K9MailSettingsActivity activity = open(K9MailSettingsActivity.class).get();
        assertEquals(app.getString(R.string.reinstall_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(activity.actionBarSwitch.isEnabled());
    }

    @Test
    public void accountsLoadWithTheStoredChoiceAndAreSavedOnPause() {
        installApp("com.fsck.k9", true);
        prefs.setK9MailEnabled(true);
        prefs.setK9Accounts(Collections.singleton("1"));
        ActivityController<K9MailSettingsActivity> controller = open(K9MailSettingsActivity.class);
        K9MailSettingsActivity activity = controller.get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(activity.actionBarSwitch.isChecked());
        assertNull(activity.getActionBar().getSubtitle());

        PreferenceScreen screen = activity.getPreferenceScreen();
        assertEquals(2, screen.getPreferenceCount());
        CheckBoxPreference home = (CheckBoxPreference) screen.findPreference("0");
        assertEquals("home@example.com", home.getTitle());
        assertFalse(home.isChecked());
        assertTrue(((CheckBoxPreference) screen.findPreference("1")).isChecked());

        screen.onItemClick(null, null, 0, 0);
        controller.pause();
        assertEquals(new HashSet<>(Arrays.asList("0", "1")), prefs.getK9Accounts());

        activity.actionBarSwitch.setChecked(false);
        assertFalse(prefs.isK9MailEnabled());
        assertFalse(home.isEnabled());
    }

    @Test
    public void noAccountsShowsAToast() {
        installApp("com.fsck.k9", true);
        RowsProvider.rows = new String[0][];
        open(K9MailSettingsActivity.class);
        assertEquals(app.getString(R.string.no_accounts_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kaitenScreenReadsItsOwnApp() {
        installApp("com.onegravity.k10.pro2", true);
        prefs.setKaitenMailEnabled(true);
        ActivityController<KaitenMailSettingsActivity> controller = open(KaitenMailSettingsActivity.class);
        assertEquals("com.onegravity.k10.pro2.messageprovider", RowsProvider.lastUri.getAuthority());
        controller.get().getPreferenceScreen().onItemClick(null, null, 1, 0);
        controller.pause();
        assertEquals(Collections.singleton("1"), prefs.getKaitenAccounts());
        assertTrue(prefs.getK9Accounts().isEmpty());

        open(KaitenMailFreeSettingsActivity.class);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Kaiten Mail Free"));
    }
}
