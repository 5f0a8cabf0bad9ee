package com.ixrazo.notifier;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Holds the application context for code that has none of its own. It is set in
 * attachBaseContext, because Android creates the content providers before onCreate.
 */
public class NotifierApplication extends Application {
    private static NotifierApplication instance;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    public static boolean isDebuggable() {
        return (instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
