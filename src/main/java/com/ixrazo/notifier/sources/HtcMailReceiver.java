package com.ixrazo.notifier.sources;

/** HTC Mail, a source of its own. */
public class HtcMailReceiver {
    public static String getPackageName() {
        return "com.htc.android.mail";
    }
}
