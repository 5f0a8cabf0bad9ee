package com.ixrazo.notifier.sources;

/** Google Voice, a source of its own. */
public class GoogleVoiceNotifier {
    public static String getPackageName() {
        return "com.google.android.apps.googlevoice";
    }
}
