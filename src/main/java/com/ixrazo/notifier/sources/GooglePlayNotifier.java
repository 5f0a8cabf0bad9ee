package com.ixrazo.notifier.sources;

/** Google Play, a source of its own. */
public class GooglePlayNotifier {
    public static String getPackageName() {
        return "com.android.vending";
    }
}
