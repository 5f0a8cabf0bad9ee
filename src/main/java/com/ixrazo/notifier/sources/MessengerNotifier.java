package com.ixrazo.notifier.sources;

/** Messenger, a source of its own. */
public class MessengerNotifier {
    public static String getPackageName() {
        return "com.facebook.orca";
    }
}
