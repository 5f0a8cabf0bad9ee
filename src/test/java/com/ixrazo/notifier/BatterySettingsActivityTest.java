package com.ixrazo.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BatterySettingsActivityTest {
    private final NotifierPrefs prefs = new NotifierPrefs(RuntimeEnvironment.getApplication());

    private BatterySettingsActivity open() {
        BatterySettingsActivity activity = Robolectric.buildActivity(BatterySettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Preference find(BatterySettingsActivity activity, int keyRes) {
        return activity.findPreference(activity.getString(keyRes));
    }

    /** Clicks a preference as its screen's list does. */
    private void click(BatterySettingsActivity activity, int keyRes) {
        Preference preference = find(activity, keyRes);
        activity.getPreferenceScreen().onItemClick(null, null, preference.getOrder(), 0);
    }

    @Test
    public void switchFollowsTheStoredFlagAndSavesIt() {
        prefs.setBatteryEnabled(true);
        BatterySettingsActivity activity = open();
        ContentValues badge = new ContentValues();
        badge.put("source", "BATTERY");
        activity.getContentResolver().insert(BadgeProvider.contentUri, badge);
        assertTrue(activity.actionBarSwitch.isChecked());
        assertTrue(find(activity, R.string.pref_battery_show_below_key).isEnabled());

        activity.actionBarSwitch.setChecked(false);
        assertFalse(prefs.isBatteryEnabled());
        assertFalse(find(activity, R.string.pref_battery_show_always_key).isEnabled());
        assertFalse(find(activity, R.string.pref_battery_show_below_key).isEnabled());
        assertEquals(-1, BadgeProvider.getBadgeRowId("BATTERY"));
    }

    @Test
    public void summariesShowTheStoredValuesAndFollowTheDialogs() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(key(R.string.pref_battery_show_always_key), "2")
                .putInt(key(R.string.pref_battery_show_below_key), 30).commit();
        prefs.setBatteryEnabled(true);
        BatterySettingsActivity activity = open();
        assertEquals("Percentage and status", find(activity, R.string.pref_battery_show_always_key).getSummary());
        assertEquals("Percentage", find(activity, R.string.pref_battery_show_not_charging_key).getSummary());
        assertEquals("30%", find(activity, R.string.pref_battery_show_below_key).getSummary());

        click(activity, R.string.pref_battery_show_always_key);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        list.getListView().performItemClick(null, 0, 0);
        // The preference posts the dismiss to the dialog's view, which a test window never runs.
        list.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hidden", find(activity, R.string.pref_battery_show_always_key).getSummary());

        click(activity, R.string.pref_battery_show_below_key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findPicker(dialog.getWindow().getDecorView()).setValue(40);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("40%", find(activity, R.string.pref_battery_show_below_key).getSummary());
        assertEquals(40, prefs.getBatteryShowBelow());
    }

    private static String key(int keyRes) {
        return RuntimeEnvironment.getApplication().getString(keyRes);
    }

    private static NumberPicker findPicker(View view) {
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                NumberPicker picker = findPicker(group.getChildAt(i));
                if (picker != null) {
                    return picker;
                }
            }
        }
        return null;
    }

    @Test
    public void switchPreferenceClickListenerReplacesTheToggle() {
        MySwitchPreference preference = new MySwitchPreference(RuntimeEnvironment.getApplication());
        preference.onClick();
        assertTrue(preference.isChecked());

        final boolean[] clicked = {false};
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference p) {
                clicked[0] = true;
                return true;
            }
        });
        preference.onClick();
        assertTrue(clicked[0]);
        assertTrue(preference.isChecked());
    }
}
