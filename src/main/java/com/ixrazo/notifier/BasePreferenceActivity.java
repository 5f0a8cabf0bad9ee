package com.ixrazo.notifier;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.ixrazo.notifier.badge.BadgeManager;

/**
 * A source's settings screen: the source's on/off switch sits in the action bar.
 */
public abstract class BasePreferenceActivity extends PreferenceActivity implements CompoundButton.OnCheckedChangeListener {
    protected Switch actionBarSwitch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBarSwitch = new Switch(this);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            AppUtils.fixActionBarPadding(this);
            actionBar.setCustomView(actionBarSwitch, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END));
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        AppUtils.tintOverscrollGlow(this, getResources().getColor(R.color.accent));
        actionBarSwitch.setOnCheckedChangeListener(this);
    }

    /**
     * Subclasses set their NotifierPrefs after super.onCreate, so the preferences are set up once
     * onCreate is over.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupPreferences();
    }

    protected abstract void setupPreferences();

    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Subclasses save their flag after calling this; the badge re-reads the settings later on the
     * main thread.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        BadgeManager.getInstance().scheduleAll();
    }

    /**
     * Called before a source is switched off; false keeps it on. No source refuses: its badge is
     * removed.
     */
    protected boolean onFragmentSelected(String source, int titleRes) {
        Bundle extras = new Bundle();
        extras.putString("source", source);
        extras.putInt("count", 0);
        getContentResolver().call(BadgeProvider.contentUri, "deleteData", source, extras);
        return true;
    }

    /**
     * Says why a permission is needed, with a way to this app's page in the system settings, where
     * a permission that may no longer be asked for can be granted.
     */
    protected void showDetailsDialog(int messageRes) {
        new AlertDialog.Builder(this)
                .setMessage(messageRes)
                .setPositiveButton(R.string.app_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** A list preference's summary shows its selected entry, also after a change. */
    protected void bindSummary(Preference preference) {
        preference.setSummary("%s");
    }

    /** Shows that the screen is loading; hideProgress clears it. */
    protected void showProgress() {
        setLoadingSubtitle(getString(R.string.loading));
    }

    protected void hideProgress() {
        setLoadingSubtitle(null);
    }

    private void setLoadingSubtitle(CharSequence subtitle) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }
}
