package com.ixrazo.notifier.sources;

/** Hangouts, a source of its own. */
public class HangoutsNotifier {
    public static String getPackageName() {
        return "com.google.android.talk";
    }
}
