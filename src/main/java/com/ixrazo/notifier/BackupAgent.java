/*
 * Registers the app's default shared preferences file, named package name plus "_preferences",
 * with Android backup under key "prefs".
 */
package com.ixrazo.notifier;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class BackupAgent extends BackupAgentHelper {

	@Override
	public void onCreate() {
		String defaultPreferencesName = getPackageName() + "_preferences";
		SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(this, defaultPreferencesName);
		addHelper("prefs", prefs);
	}
}
