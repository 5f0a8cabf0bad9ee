package com.ixrazo.notifier;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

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
