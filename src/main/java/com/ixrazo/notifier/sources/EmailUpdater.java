package com.ixrazo.notifier.sources;

/** The stock email apps, a source of their own. */
public class EmailUpdater {
    public static String[] getPackageNames() {
        return new String[]{"com.android.email", "com.google.android.email", "com.samsung.android.email.provider"};
    }
}
