package com.ixrazo.notifier.sources;

import android.content.Context;

import com.ixrazo.notifier.NotifierPrefs;

import java.util.Map;
import java.util.Set;

/** Kaiten Mail Free, a fork of K-9 Mail. */
public class KaitenFreeMailReceiver {
    private static final String PACKAGE = "com.onegravity.k10.free";

    public static String getPackageName() {
        return PACKAGE;
    }

    public static boolean isInstalled(Context context) {
        return K9MailReceiver.isInstalled(context, PACKAGE);
    }

    public static boolean hasPermission(Context context) {
        return K9MailReceiver.hasPermission(context, PACKAGE);
    }

    public static Map<String, String> getAccounts(Context context) {
        return K9MailReceiver.getAccounts(context, PACKAGE);
    }

    public static Set<String> getAccountIds(Context context) {
        return new NotifierPrefs(context).getKaitenFreeAccounts();
    }
}
