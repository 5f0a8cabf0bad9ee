package com.ixrazo.notifier.sources;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import com.ixrazo.notifier.AppUtils;
import com.ixrazo.notifier.NotifierPrefs;

import java.util.Map;
import java.util.Set;

/** Gmail's accounts and labels, from Gmail's public labels provider. */
public class GmailUpdater {
    static final String AUTHORITY = "com.google.android.gm";

    public static String getGmailPackage() {
        return "com.google.android.gm";
    }

    public static boolean isReadPermissionGranted(Context context) {
        return AppUtils.hasPermission(context, "com.google.android.gm.permission.READ_CONTENT_PROVIDER");
    }

    /** The device's Google accounts, by name. */
    public static String[] getAccountNames(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    public static Set<String> getSelectedAccounts(Context context) {
        return new NotifierPrefs(context).getGmailAccounts();
    }

    /** The account's labels: canonical name -> name shown. */
    public static Map<String, String> getLabels(Context context, String account) {
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(account).appendPath("labels").build();
        return AppUtils.queryPairs(context, uri, new String[]{"canonicalName", "name"});
    }
}
