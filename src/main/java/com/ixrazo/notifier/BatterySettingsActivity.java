/*
 * Settings screen for the battery indicator, built from preferences_battery. Two list preferences
 * show their chosen entry as summary and a number picker shows its value with a percent sign. The
 * action-bar switch mirrors the saved enabled flag on each resume; toggling it saves the flag and
 * enables or disables the preferences, but switching off only goes through if onFragmentSelected
 * allows it.
 */
package com.ixrazo.notifier;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.CompoundButton;

public class BatterySettingsActivity extends BasePreferenceActivity {

    private NotifierPrefs settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new NotifierPrefs(this);
    }

    @Override
    protected void setupPreferences() {
        addPreferencesFromResource(R.xml.preferences_battery);

        Preference prefShowAlways = findPreference(getString(R.string.pref_battery_show_always_key));
        bindListPreference(prefShowAlways);

        Preference prefShowNotCharging = findPreference(getString(R.string.pref_battery_show_not_charging_key));
        bindListPreference(prefShowNotCharging);

        Preference prefShowBelow = findPreference(getString(R.string.pref_battery_show_below_key));
        // For a value of 15 the summary reads "15%", both at setup from the saved setting and
        // after each change.
        if (prefShowBelow instanceof NumberPickerPreference) {
            prefShowBelow.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    preference.setSummary(value.toString() + "%");
                    return true;
                }
            });
            prefShowBelow.setSummary(settings.getBatteryShowBelow() + "%");
        }
    }

    /**
     * Only ListPreferences get a listener; other preference types are left as they are.
     */
    private void bindListPreference(Preference preference) {
        if (preference instanceof ListPreference) {
            preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    updateSummary((ListPreference)preference, value);
                    return true;
                }
            });
            // The starting summary uses the stored string; when nothing is stored, "" matches no
            // entry and the XML summary stays.
            updateSummary((ListPreference)preference,
                          PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                                           .getString(preference.getKey(), ""));
        }
    }

    private void updateSummary(ListPreference preference, Object value) {
        CharSequence[] entries = preference.getEntries();
        // findIndexOfValue gives -1 for an unknown value, which leaves the summary unchanged.
        int index = preference.findIndexOfValue(value.toString());
        if (index >= 0 && index < entries.length) {
            preference.setSummary(entries[index]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean enabled = settings.isBatteryEnabled();
        actionBarSwitch.setChecked(enabled);
        setPreferencesEnabled(enabled);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // If switching off is refused, setting the switch back to true calls this method again
        // with true, which then saves enabled and enables the preferences.
        if (!isChecked && !onFragmentSelected("BATTERY", R.string.battery_title)) {
            /* Not allowed to switch off, so turn the switch back on */
            compoundButton.setChecked(true);
            return;
        }

        super.onCheckedChanged(compoundButton, isChecked);
        settings.setBatteryEnabled(isChecked);
        setPreferencesEnabled(isChecked);
    }

    /**
     * Enables or disables each top-level preference of the screen in turn.
     */
    public void setPreferencesEnabled(boolean enable) {
        PreferenceScreen screen = getPreferenceScreen();
        int size = screen.getPreferenceCount();
        for (int i = 0; i < size; i++) {
            Preference preference = screen.getPreference(i);
            if (preference != null) {
                preference.setEnabled(enable);
            }
        }
    }
}
