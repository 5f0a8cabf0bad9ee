package com.ixrazo.notifier.badge;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * The notification access through which the other apps' notifications reach the badge.
 */
public class BadgeListenerService extends NotificationListenerService {
    static volatile BadgeListenerService connected;

    @Override
    public void onListenerConnected() {
        connected = this;
        BadgeManager.getInstance().refreshBadge();
    }

    @Override
    public void onListenerDisconnected() {
        connected = null;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        BadgeManager.getInstance().refreshBadge();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        BadgeManager.getInstance().refreshBadge();
    }
}
