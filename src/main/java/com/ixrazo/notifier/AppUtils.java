package com.ixrazo.notifier;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppUtils {

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /** Another app's rows, in their order: the first asked column -> the second. */
    public static Map<String, String> queryPairs(Context context, Uri uri, String[] columns) {
        Map<String, String> pairs = new LinkedHashMap<>();
        Cursor c = context.getContentResolver().query(uri, columns, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                pairs.put(c.getString(0), c.getString(1));
            }
            c.close();
        }
        return pairs;
    }

    /**
     * Only Holo's action bar, before Lollipop, needed its custom view's padding fixed; the
     * manifest's minimum is Lollipop, so there is nothing to do.
     */
    public static void fixActionBarPadding(Activity activity) {
    }

    /**
     * From Lollipop on the theme's colorAccent tints the overscroll glow; the manifest's minimum
     * is Lollipop, so there is nothing to do.
     */
    public static void tintOverscrollGlow(Context context, int color) {
    }
}
