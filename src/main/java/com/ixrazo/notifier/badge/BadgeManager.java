package com.ixrazo.notifier.badge;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.ixrazo.notifier.BadgeProvider;
import com.ixrazo.notifier.NotifierApplication;
import com.ixrazo.notifier.NotifierPrefs;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Feeds the badge with the other apps the user chose: each one's active notifications, read
 * through this app's notification listener, become that app's row, with flag 2.
 */
public class BadgeManager {
    private static BadgeManager instance;

    private final Context context;
    private final NotifierPrefs settings;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Set<String> otherApps = new HashSet<>();

    private BadgeManager(Context context) {
        this.context = context;
        this.settings = new NotifierPrefs(context);
    }

    /** One per application. */
    public static synchronized BadgeManager getInstance() {
        Context context = NotifierApplication.getContext();
        if (instance == null || instance.context != context) {
            instance = new BadgeManager(context);
        }
        return instance;
    }

    public synchronized void loadSettings() {
        otherApps = new HashSet<>(settings.getOtherApps());
    }

    /** Whether the user gave this app notification access. */
    public boolean isListenerEnabled() {
        String enabled = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        ComponentName listener = new ComponentName(context, BadgeListenerService.class);
        if (enabled != null) {
            for (String name : enabled.split(":")) {
                if (listener.equals(ComponentName.unflattenFromString(name))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Re-reads the settings and rebuilds the other apps' rows on the main thread. */
    public void scheduleAll() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                refreshBadge();
            }
        });
    }

    /** Writes each chosen app's count of active notifications, while the listener is connected. */
    public void refreshBadge() {
        BadgeListenerService listener = BadgeListenerService.connected;
        if (listener == null) {
            return;
        }
        loadSettings();
        Map<String, Integer> counts = new HashMap<>();
        synchronized (this) {
            for (String packageName : otherApps) {
                counts.put(packageName, 0);
            }
        }
        StatusBarNotification[] active = listener.getActiveNotifications();
        if (active != null) {
            for (StatusBarNotification notification : active) {
                Integer count = counts.get(notification.getPackageName());
                if (count != null) {
                    counts.put(notification.getPackageName(), count + 1);
                }
            }
        }
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(entry.getKey());
            ContentValues values = new ContentValues();
            values.put("source", entry.getKey());
            values.put("pkg", entry.getKey());
            values.put("class", launch != null && launch.getComponent() != null ? launch.getComponent().getClassName() : null);
            values.put("count", entry.getValue());
            values.put("flag", 2);
            context.getContentResolver().insert(BadgeProvider.contentUri, values);
        }
    }
}
