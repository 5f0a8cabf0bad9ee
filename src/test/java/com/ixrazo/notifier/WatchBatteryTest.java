/*
 * Robolectric tests of the watch side: HomeListenerService turning /battery messages into
 * notification id 1 and removing it again, and HandlerService reporting a failed open-on-phone
 * request with a confirmation screen. Messages are built by hand with JSON bytes as their payload,
 * and the notification manager's shadow is read to see what was posted or cancelled.
 */
package com.ixrazo.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.wearable.activity.ConfirmationActivity;

import com.google.android.gms.wearable.MessageEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class WatchBatteryTest {
    /**
     * The tests expect notifications posted through the service's own system service to appear in
     * this shadow.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

    /** A message as the wearable layer hands it on. */
    private static MessageEvent message(final String path, final String json) {
        return new MessageEvent() {
            @Override public int getRequestId() { return 1; }
            @Override public String getPath() { return path; }
            // getBytes uses the platform charset, but these payloads are ASCII, so every charset
            // gives the same bytes.
            @Override public byte[] getData() { return json.getBytes(); }
            @Override public String getSourceNodeId() { return "phone"; }
        };
    }

    @Test
    public void batteryMessagePostsTheNotificationAndItsRemovalsCancelIt() {
        HomeListenerService service = Robolectric.buildService(HomeListenerService.class).create().get();
        service.onMessageReceived(message("/battery", "{\"level\":55,\"scale\":100,\"status\":\"Charging\","
                + "\"plugged\":true,\"model\":\"Phone\",\"health\":\"Good\",\"voltage\":\"4.1 V\",\"duration\":\"5 h left\"}"));
        Notification notification = notifications.getNotification(1);
        // The expected icons, charge_57 for 55% while charging and plain 15 for 10% while
        // discharging, pin down which drawable the service picks for a level and state.
        assertEquals(R.drawable.ic_notify_battery_charge_57, notification.getSmallIcon().getResId());
        assertEquals("Battery 55%", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Phone\nCharging", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Open on phone", notification.actions[0].title.toString());
        assertEquals(2, new Notification.WearableExtender(notification).getPages().size());

        // The same level with an empty status is expected to cancel the notification, not to
        // update it.
        service.onMessageReceived(message("/battery", "{\"level\":55,\"status\":\"\"}"));
        assertNull(notifications.getNotification(1));

        service.onMessageReceived(message("/battery", "{\"level\":10,\"status\":\"Discharging\"}"));
        assertEquals(R.drawable.ic_notify_battery_15, notifications.getNotification(1).getSmallIcon().getResId());
        // The peer leaving cancels the notification; null is passed as the node, so this path must
        // not read it.
        service.onPeerDisconnected(null);
        assertNull(notifications.getNotification(1));

        // Malformed JSON and an unknown path must both be ignored without throwing and without
        // posting, so the count stays at zero.
        service.onMessageReceived(message("/battery", "{level: broken"));
        service.onMessageReceived(message("/other", "{\"level\":10,\"status\":\"Full\"}"));
        assertEquals(0, notifications.size());

        // Posted before the process was restarted: the peer leaving still removes it.
        ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
        service.onPeerDisconnected(null);
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void openOnPhoneWithoutPlayServicesShowsTheFailure() throws InterruptedException {
        final HandlerService service = Robolectric.buildService(HandlerService.class).create().get();
        final Intent action = new Intent("android.intent.action.POWER_USAGE_SUMMARY");
        // onHandleIntent runs on its own thread, as it would in an IntentService, and join makes
        // its started activities visible before the asserts.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onHandleIntent(action);
                service.onHandleIntent(new Intent(action).putExtra("silent", true));
            }
        });
        worker.start();
        worker.join();

        Intent confirmation = shadowOf(service).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        assertEquals(ConfirmationActivity.FAILURE_ANIMATION, confirmation.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
        assertEquals("Couldn't reach the phone", confirmation.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
        // The silent copy of the intent is expected to start no screen, so only one confirmation
        // was queued.
        assertNull(shadowOf(service).getNextStartedActivity());
    }
}
