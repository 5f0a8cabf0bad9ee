/*
 * Calendar notification settings: the screen loads the calendar preferences, shows how many
 * calendars are selected, and ties the action-bar switch to the stored calendar-enabled flag.
 * Turning the switch on requires READ_CALENDAR first. If it is missing, the switch is reset and
 * the permission is requested with code 100, and onRequestPermissionsResult finishes enabling once
 * it is granted. onResume clears the stored flag whenever the permission is gone, so the switch
 * and the preferences' enabled state always follow the saved flag.
 */
package com.ixrazo.notifier;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.support.v4.app.ActivityCompat;
import android.util.Pair;
import android.widget.CompoundButton;

import com.ixrazo.notifier.sources.CalendarAccounts;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalendarSettingsActivity extends BasePreferenceActivity {
    private NotifierPrefs calendarSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        calendarSettings = new NotifierPrefs(this);
    }

    @Override
    protected void setupPreferences() {
        addPreferencesFromResource(R.xml.preferences_calendar);
        setupCalendarSelection();

        Preference lookAheadHours = findPreference(getString(R.string.pref_calendar_look_ahead_hours_key));
        bindSummary(lookAheadHours);
    }

    @Override
    public void onResume() {
        super.onResume();
        // When READ_CALENDAR is missing, for example because it was revoked in system settings,
        // the stored flag is cleared before it is read, so the screen never shows calendar
        // notifications as on without access.
        if (!AppUtils.hasPermission(this, Manifest.permission.READ_CALENDAR)) {
            calendarSettings.setCalendarEnabled(false);
        }
        boolean calendarEnabled = calendarSettings.isCalendarEnabled();
        actionBarSwitch.setChecked(calendarEnabled);
        setPreferencesEnabled(calendarEnabled);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the switch off is refused when onFragmentSelected returns false: the switch is
        // put back on and nothing is saved.
        if (!isChecked && !onFragmentSelected("CALENDAR", R.string.calendar_title)) {
            buttonView.setChecked(true);
            return;
        }
        // Turning the switch on without READ_CALENDAR saves nothing yet; the switch goes back to
        // off until the grant arrives in onRequestPermissionsResult under code 100.
        if (isChecked && !AppUtils.hasPermission(this, Manifest.permission.READ_CALENDAR)) {
            buttonView.setChecked(false);
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR}, 100);
            return;
        }
        super.onCheckedChanged(buttonView, isChecked);
        calendarSettings.setCalendarEnabled(isChecked);
        setPreferencesEnabled(isChecked);
    }

    /**
     * Enables or greys out each top-level preference on the screen, so the calendar options can
     * only be edited while the feature is on.
     */
    public void setPreferencesEnabled(boolean enabled) {
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        int preferenceCount = preferenceScreen.getPreferenceCount();

        for (int i = 0; i < preferenceCount; ++i) {
            Preference pref = preferenceScreen.getPreference(i);
            if (pref != null) {
                pref.setEnabled(enabled);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissions.length == 0 || grantResults.length == 0) {
            return;
        }

        // Only the first result is read because one permission was requested.
        boolean granted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // showRationale is true only for a denial where the system will no longer show its own
        // rationale, which is the case after the user asked not to be asked again; only then does
        // the explanation dialog appear.
        boolean showRationale = grantResults[0] == PackageManager.PERMISSION_DENIED && !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
        if (requestCode == 100) { // Calendar permission request
            if (granted) {
                // A grant enables the feature directly, with the same three steps onCheckedChanged
                // would have taken had the permission already been held.
                calendarSettings.setCalendarEnabled(true);
                actionBarSwitch.setChecked(true);
                setPreferencesEnabled(true);
            } else if (showRationale) {
                showDetailsDialog(R.string.require_calendar_permission);
            }
        }
    }

    private void setupCalendarSelection() {
        // update summary when the value changes
        CalendarSelectionPreference calendarSelection = (CalendarSelectionPreference)findPreference(getString(R.string.pref_calendar_selected_key));
        // Calendars whose Boolean flag is true form the default set handed to getCalendarSelected
        // below.
        final List<Pair<String, Boolean>> calendars = CalendarAccounts.getCalendars(this);
        Set<String> defaultCalendars = new HashSet<String>();
        for (Pair<String, Boolean> a : calendars) {
            if (a.second) {
                defaultCalendars.add(a.first);
            }
        }

        Preference.OnPreferenceChangeListener updateSummary = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int numCalendars = calendars.size();
                int numSelectedCalendars = 0;
                try {
                    // Any value that is not a set leaves the selected count at 0, and a null set
                    // does too.
                    Set<String> selectedCalendars = (Set<String>)newValue;
                    numSelectedCalendars = selectedCalendars != null ? selectedCalendars.size() : 0;
                } catch (ClassCastException e) {

                }
                // With 5 calendars and 2 selected, the plural form is chosen for 5 and filled with
                // 2 and 5.
                preference.setSummary(getResources().getQuantityString(R.plurals.calendar_selected_summary_template, numCalendars, numSelectedCalendars, numCalendars));
                return true;
            }
        };

        calendarSelection.setOnPreferenceChangeListener(updateSummary);

        // The listener is called once by hand so the summary is correct on first display, because
        // Android only calls it when the user changes the value.
        updateSummary.onPreferenceChange(calendarSelection, calendarSettings.getCalendarSelected(defaultCalendars));
    }
}
