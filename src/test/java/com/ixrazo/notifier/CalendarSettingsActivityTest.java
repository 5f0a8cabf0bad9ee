package com.ixrazo.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;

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
public class CalendarSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotifierPrefs prefs = new NotifierPrefs(app);

    /** The device's calendar provider, another program: two syncing calendars, one shown. */
    public static class CalendarProvider extends MailSettingsActivityTest.RowsProvider {
        private static final Object[][] ROWS = {
                {"_id", "1", "2"}, {"visible", 1, 0},
                {"calendar_displayName", "Work", "Holidays"}, {"account_name", "me@example.com", "me@example.com"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            assertEquals("sync_events=1", selection);
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int row = 1; row <= 2; row++) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    for (Object[] column : ROWS) {
                        if (column[0].equals(projection[i])) {
                            values[i] = column[row];
                        }
                    }
                }
                cursor.addRow(values);
            }
            return cursor;
        }
    }

    private CalendarSettingsActivity open() {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        CalendarSettingsActivity activity = Robolectric.buildActivity(CalendarSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void choiceDialogListsTheCalendarsAndSavesOnOk() throws InterruptedException {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        prefs.setCalendarEnabled(true);
        CalendarSettingsActivity activity = open();
        CalendarSelectionPreference selection = (CalendarSelectionPreference) activity.findPreference(
                activity.getString(R.string.pref_calendar_selected_key));
        assertEquals("1 of 2 calendars", selection.getSummary());
        assertEquals("24 hours", activity.findPreference(activity.getString(R.string.pref_calendar_look_ahead_hours_key)).getSummary());

        activity.getPreferenceScreen().onItemClick(null, null, selection.getOrder(), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        // The calendars arrive from a worker thread.
        for (int i = 0; i < 100 && rows.getCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, rows.getCount());
        rows.getView(1, null, dialog.getListView()).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new HashSet<>(Arrays.asList("1", "2")), prefs.getCalendarSelected(Collections.<String>emptySet()));
        assertEquals("2 of 2 calendars", selection.getSummary());
    }

    @Test
    public void switchAsksForThePermissionBeforeTurningOn() {
        CalendarSettingsActivity activity = open();
        assertEquals("0 of 0 calendars", activity.findPreference(activity.getString(R.string.pref_calendar_selected_key)).getSummary());
        activity.actionBarSwitch.setChecked(true);
        assertFalse(activity.actionBarSwitch.isChecked());
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] permission = {Manifest.permission.READ_CALENDAR};
        activity.onRequestPermissionsResult(100, permission, new int[]{-1});
        assertEquals(activity.getString(R.string.require_calendar_permission),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(prefs.isCalendarEnabled());

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        activity.onRequestPermissionsResult(100, permission, new int[]{0});
        assertTrue(activity.actionBarSwitch.isChecked());
        assertTrue(prefs.isCalendarEnabled());
        assertTrue(activity.getPreferenceScreen().getPreference(0).isEnabled());
    }
}
