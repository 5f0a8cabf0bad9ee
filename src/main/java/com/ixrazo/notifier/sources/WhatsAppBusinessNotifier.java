package com.ixrazo.notifier.sources;

/** WhatsApp Business, a source of its own. */
public class WhatsAppBusinessNotifier {
    public static String getPackageName() {
        return "com.whatsapp.w4b";
    }
}
