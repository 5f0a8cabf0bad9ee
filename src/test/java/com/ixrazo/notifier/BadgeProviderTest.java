package com.ixrazo.notifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.ixrazo.notifier.badge.BadgeListenerService;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/** A launcher reads the badge rows; the app writes them through BadgeProvider. */
@RunWith(RobolectricTestRunner.class)
public class BadgeProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private Uri insert(String source, int flag, int count) {
        ContentValues values = new ContentValues();
        values.put("source", source);
        values.put("pkg", "com.example." + source.toLowerCase());
        values.put("class", "Main");
        values.put("flag", flag);
        values.put("count", count);
        return resolver.insert(BadgeProvider.contentUri, values);
    }

    private int count(String source) {
        Cursor c = resolver.query(BadgeProvider.contentUri, new String[]{"count"}, "source = ?", new String[]{source}, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    private Uri lastNotified() {
        return lastNotifiedBefore(0);
    }

    private Uri lastNotifiedBefore(int later) {
        List<ShadowContentResolver.NotifiedUri> notified = shadowOf(resolver).getNotifiedUris();
        return notified.get(notified.size() - 1 - later).uri;
    }

    @Test
    public void insertReplacesASourcesRowAndNotifiesItsItemUri() {
        insert("CALENDAR", 0, 2);
        Uri item = insert("CALENDAR", 0, 5);
        insert("GMAIL", 0, 1);

        Cursor c = resolver.query(BadgeProvider.contentUri, null, null, null, null);
        assertEquals(2, c.getCount());
        assertEquals(BadgeProvider.contentUri, c.getNotificationUri());
        c.close();
        c = resolver.query(item, new String[]{"source", "count"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("CALENDAR", c.getString(0));
        assertEquals(5, c.getInt(1));
        c.close();
        assertEquals(5, count("CALENDAR"));
        assertEquals(ContentUris.parseId(item), BadgeProvider.getBadgeRowId("CALENDAR"));

        Uri notified = lastNotifiedBefore(1);
        assertEquals(ContentUris.parseId(item), ContentUris.parseId(notified));
        assertEquals("CALENDAR", notified.getQueryParameter("source"));
        assertEquals("com.example.calendar", notified.getQueryParameter("pkg"));
        assertEquals("5", notified.getQueryParameter("count"));
    }

    @Test
    public void updateByItemUriNotifiesWithTheRowsOtherValues() {
        Uri item = insert("GMAIL", 0, 1);
        ContentValues values = new ContentValues();
        values.put("source", "GMAIL");
        values.put("count", 9);

        assertEquals(1, resolver.update(item, values, "_id = ?", new String[]{item.getLastPathSegment()}));
        assertEquals(9, count("GMAIL"));
        Uri notified = lastNotified();
        assertEquals("9", notified.getQueryParameter("count"));
        assertEquals("com.example.gmail", notified.getQueryParameter("pkg"));
        assertEquals("Main", notified.getQueryParameter("class"));

        values.put("source", "GMAIL");
        values.put("count", 3);
        assertEquals(1, resolver.update(BadgeProvider.contentUri, values, "source = ?", new String[]{"GMAIL"}));
        assertEquals(3, count("GMAIL"));
        assertEquals("3", lastNotified().getQueryParameter("count"));
    }

    @Test
    public void writesFromAnotherProcessAreRefused() {
        insert("BATTERY", 0, 1);
        ShadowBinder.setCallingPid(android.os.Process.myPid() + 1);
        try {
            assertNull(insert("K9_MAIL", 0, 1));
            assertEquals(0, resolver.delete(BadgeProvider.contentUri, null, null));
        } finally {
            ShadowBinder.reset();
        }
        assertEquals(-1, count("K9_MAIL"));
        assertEquals(1, count("BATTERY"));
    }

    @Test
    public void deleteDataAndUpdateDataDropTheirRows() {
        insert("CALENDAR", 0, 3);
        insert("BATTERY", 0, 1);
        insert("com.example.chat", 2, 4);

        Bundle extras = new Bundle();
        extras.putString("source", "BATTERY");
        resolver.call(BadgeProvider.contentUri, "deleteData", "BATTERY", extras);
        assertEquals(-1, count("BATTERY"));
        assertEquals(-1, BadgeProvider.getBadgeRowId("BATTERY"));
        Uri notified = lastNotified();
        assertEquals(BadgeProvider.contentUri.getPath(), notified.getPath());
        assertEquals("BATTERY", notified.getQueryParameter("source"));

        assertNull(resolver.call(BadgeProvider.contentUri, "keepLive", null, null));
        Bundle result = resolver.call(BadgeProvider.contentUri, "updateData", null, null);
        assertTrue(result.getBoolean("key_sync"));
        assertEquals(-1, count("com.example.chat"));
        assertEquals(3, count("CALENDAR"));
    }

    @Test
    public void aChosenAppsActiveNotificationsBecomeItsCount() {
        new NotifierPrefs(RuntimeEnvironment.getApplication()).setOtherApps(Collections.singleton("com.example.chat"));
        BadgeListenerService listener = Robolectric.buildService(BadgeListenerService.class).create().get();
        Notification notification = new Notification();
        shadowOf(listener).addActiveNotification("com.example.chat", 1, notification);
        shadowOf(listener).addActiveNotification("com.example.chat", 2, notification);
        shadowOf(listener).addActiveNotification("com.example.other", 3, notification);

        listener.onListenerConnected();

        assertEquals(2, count("com.example.chat"));
        assertEquals(-1, count("com.example.other"));
        Cursor c = resolver.query(BadgeProvider.contentUri, new String[]{"flag"}, "source = ?", new String[]{"com.example.chat"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(2, c.getInt(0));
        c.close();
        listener.onListenerDisconnected();
    }
}
