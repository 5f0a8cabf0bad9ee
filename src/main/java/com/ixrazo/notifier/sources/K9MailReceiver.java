package com.ixrazo.notifier.sources;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ixrazo.notifier.AppUtils;
import com.ixrazo.notifier.NotifierPrefs;

import java.util.Map;
import java.util.Set;

/**
 * K-9 Mail's accounts. Its forks keep its read permission and accounts provider under their own
 * package name, and share the package-taking methods here.
 */
public class K9MailReceiver {
    private static final String PACKAGE = "com.fsck.k9";

    public static String getPackageName() {
        return PACKAGE;
    }

    public static boolean isInstalled(Context context) {
        return isInstalled(context, PACKAGE);
    }

    public static boolean hasPermission(Context context) {
        return hasPermission(context, PACKAGE);
    }

    public static Map<String, String> getAccounts(Context context) {
        return getAccounts(context, PACKAGE);
    }

    public static Set<String> getAccountIds(Context context) {
        return new NotifierPrefs(context).getK9Accounts();
    }

    static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    static boolean hasPermission(Context context, String packageName) {
        return AppUtils.hasPermission(context, packageName + ".permission.READ_MESSAGES");
    }

    /** Account number -> account name, from the mail app's message provider. */
    static Map<String, String> getAccounts(Context context, String packageName) {
        Uri uri = Uri.parse("content://" + packageName + ".messageprovider/accounts/");
        return AppUtils.queryPairs(context, uri, new String[]{"accountNumber", "accountName"});
    }
}
