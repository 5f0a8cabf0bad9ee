package com.ixrazo.notifier.sources;

import android.content.Context;
import android.content.pm.ProviderInfo;

public class GmailUpdateReceiver {
    /** Gmail is installed and offers its labels provider, which older Gmail releases lack. */
    public static boolean isGmailUpToDate(Context context) {
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(GmailUpdater.AUTHORITY, 0);
        return provider != null && GmailUpdater.getGmailPackage().equals(provider.packageName);
    }
}
