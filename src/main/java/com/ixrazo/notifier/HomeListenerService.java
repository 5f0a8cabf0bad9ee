/*
 * Receives wearable data-layer messages and turns each "/battery" payload, parsed as JSON, into
 * one battery notification under the fixed id 1, with optional extra pages for usage and details.
 * A payload with an empty status cancels that notification, and so does any peer disconnecting.
 * The notification's action starts HandlerService with its POWER_USAGE_SUMMARY action, which sends
 * a "/battery" message to a connected node.
 */
package com.ixrazo.notifier;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeListenerService extends WearableListenerService {
    /**
     * Tracks which notification ids this process has posted. Being static, it is shared by service
     * instances in the same process; it starts empty after a restart, so cancel doesn't rest on it.
     */
    private static Set notificationIds = new HashSet();

    /**
     * Every field is read with an optX call, so absent keys fall back to defaults instead of
     * throwing.
     */
    private void showBatteryNotification(JSONObject batteryInfo) {
        Intent action;
        int iconId;

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        int level = batteryInfo.optInt("level", 0);
        int scale = batteryInfo.optInt("scale", 100);
        // Integer arithmetic truncates: level 37 with scale 50 gives 3700 / 50 = 74. A missing
        // level gives 0%, and a missing scale is taken as 100.
        int percentage = (level * 100) / scale;

        String percentageString = String.valueOf(percentage) + "%";
        String status = batteryInfo.optString("status");

        // An empty or absent status clears the notification instead of posting one, and no other
        // key is read.
        if (TextUtils.isEmpty(status)) {
            notificationIds.remove(1);
            notificationManager.cancel(1);
        } else {
            StringBuilder text = new StringBuilder();
            String modelString = batteryInfo.optString("model");
            if (!TextUtils.isEmpty(modelString)) {
                // The model, when present, sits on its own line above the status.
                text.append(modelString).append("\n");
            }

            text.append(status);

            // A missing "plugged" key counts as not charging.
            boolean charging = batteryInfo.optBoolean("plugged", false);

            // The icon bands test the percentage. The "plugged" flag picks the charging variant
            // within each band.
            if (percentage <= 4) {
                if (charging) {
                    iconId = R.drawable.ic_notify_battery_charge_0;
                } else {
                    iconId = R.drawable.ic_notify_battery_0;
                }
            } else if (percentage <= 15) {
                if (charging) {
                    iconId = R.drawable.ic_notify_battery_charge_15;
                } else {
                    iconId = R.drawable.ic_notify_battery_15;
                }
            } else if (percentage <= 35) {
                if (charging) {
                    iconId = R.drawable.ic_notify_battery_charge_28;
                } else {
                    iconId = R.drawable.ic_notify_battery_28;
                }
            } else if (percentage <= 49) {
                if (charging) {
                    iconId = R.drawable.ic_notify_battery_charge_43;
                } else {
                    iconId = R.drawable.ic_notify_battery_43;
                }
            } else if (percentage <= 60) {
                if (charging) {
                    iconId = R.drawable.ic_notify_battery_charge_57;
                } else {
                    iconId = R.drawable.ic_notify_battery_57;
                }
            } else if (percentage <= 75) {
                // For 74% while plugged, the tests for 4, 15, 35, 49 and 60 fail and this band
                // picks its charging icon; anything above 90 falls to the final branch.
                if (charging) {
                    iconId = R.drawable.ic_notify_battery_charge_71;
                } else {
                    iconId = R.drawable.ic_notify_battery_71;
                }
            } else if (percentage <= 90) {
                if (charging) {
                    iconId = R.drawable.ic_notify_battery_charge_85;
                } else {
                    iconId = R.drawable.ic_notify_battery_85;
                }
            } else {
                if (charging) {
                    iconId = R.drawable.ic_notify_battery_charge_100;
                } else {
                    iconId = R.drawable.ic_notify_battery_100;
                }
            }

            // A missing priority gives 0, the default priority; a missing "ongoing" gives false,
            // so the notification stays dismissible.
            int priority = batteryInfo.optInt("priority");
            boolean ongoing = batteryInfo.optBoolean("ongoing");

            action = new Intent(this, HandlerService.class);
            action.setAction("android.intent.action.POWER_USAGE_SUMMARY");
            // Request code 0 with FLAG_CANCEL_CURRENT means each post cancels the previous pending
            // intent and replaces it rather than reusing it.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, action, PendingIntent.FLAG_CANCEL_CURRENT);

            // setLocalOnly keeps this notification from being bridged to other devices.
            Notification.Builder notificationBuilder = new Notification.Builder(this)
                    .setContentTitle(getString(R.string.battery_level, percentageString))
                    .setContentText(text.toString())
                    .setSmallIcon(iconId)
                    .setLocalOnly(true)
                    .setPriority(priority)
                    .setOngoing(ongoing)
                    .addAction(R.drawable.ic_full_openonphone, getString(R.string.open_on_phone), pendingIntent);

            // optString returns an empty string for missing keys, so each detail line below is
            // added only when the sender included that field.
            String health = batteryInfo.optString("health");
            String temperature = batteryInfo.optString("temperature");
            String voltage = batteryInfo.optString("voltage");
            String technology = batteryInfo.optString("technology");
            String battUsage = batteryInfo.optString("duration");

            List<String> details = new ArrayList<>();
            if (!TextUtils.isEmpty(health)) {
                details.add(getString(R.string.battery_health, health));
            }

            if (!TextUtils.isEmpty(temperature)) {
                details.add(getString(R.string.battery_temperature, temperature));
            }

            if (!TextUtils.isEmpty(voltage)) {
                details.add(getString(R.string.battery_voltage, voltage));
            }
            if (!TextUtils.isEmpty(technology)) {
                details.add(getString(R.string.battery_technology, technology));
            }

            Notification.WearableExtender wearableExtender = new Notification.WearableExtender();
            wearableExtender.setBackground(BitmapFactory.decodeResource(this.getResources(), R.drawable.bg_battery));

            // Pages follow the main card in the order added: the usage page when "duration" is
            // present, then the details page.
            if (!TextUtils.isEmpty(battUsage)) {
                Notification batteryUsageNotification = new Notification.Builder(this)
                        .setContentText(battUsage)
                        .build();
                wearableExtender.addPage(batteryUsageNotification);
            }

            if (details.size() > 0) {
                // With health and voltage present, for example, the page holds two lines joined by
                // a newline under the battery_details title.
                String detailsText = TextUtils.join("\n", details);
                Notification.BigTextStyle detailsStyle = new Notification.BigTextStyle();
                detailsStyle.setBigContentTitle(getString(R.string.battery_details)).bigText(detailsText);

                Notification detailsPage = new Notification.Builder(this)
                        .setStyle(detailsStyle)
                        .build();
                wearableExtender.addPage(detailsPage);
            }

            // extend applies the background and pages to the builder before it is built.
            Notification notification = wearableExtender.extend(notificationBuilder).build();

            // Reusing id 1 replaces any earlier battery notification rather than stacking a new
            // one.
            notificationManager.notify(1, notification);
            notificationIds.add(1);
        }
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        // The payload bytes are decoded with the platform default charset.
        String eventMessage = new String(messageEvent.getData());

        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(eventMessage);
        } catch (JSONException ex) {
            Log.w("ApexNotifier", "Error reading JSON message: " + ex.getMessage());
        }

        if (jsonData != null) {
            // JSON is parsed for every path, but only "/battery" messages reach the notification.
            if ("/battery".equals(messageEvent.getPath())) {
                showBatteryNotification(jsonData);
            }
        }
    }

    @Override
    public void onPeerConnected(Node peer) {
        Log.d("ApexNotifier", "onPeerConnected");
    }

    @Override
    public void onPeerDisconnected(Node peer) {
        Log.d("ApexNotifier", "onPeerDisconnected");

        // Cancels the same id 1 that showBatteryNotification posts, whether or not this process
        // posted it.
        notificationIds.remove(1);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }
}
