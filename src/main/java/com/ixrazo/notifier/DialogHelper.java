package com.ixrazo.notifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class DialogHelper {

    public static void showInstallDialog(Activity activity, int titleRes, int messageRes, String packageName) {
        showInstallDialog(activity, activity.getString(titleRes), activity.getString(messageRes), packageName);
    }

    /** The install button opens the app's store page. */
    public static void showInstallDialog(final Activity activity, String title, String message, final String packageName) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.install, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A permission that another app declares is granted only to apps installed after it, so this
     * app has to be installed again.
     */
    public static void showReinstallDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.reinstall_title)
                .setMessage(R.string.reinstall_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
