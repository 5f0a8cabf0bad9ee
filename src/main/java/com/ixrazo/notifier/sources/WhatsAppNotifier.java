package com.ixrazo.notifier.sources;

/** WhatsApp, a source of its own. */
public class WhatsAppNotifier {
    public static String getPackageName() {
        return "com.whatsapp";
    }
}
