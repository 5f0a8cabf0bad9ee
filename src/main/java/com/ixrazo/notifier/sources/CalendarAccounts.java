package com.ixrazo.notifier.sources;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.util.Pair;

import com.ixrazo.notifier.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CalendarAccounts {
    /**
     * (calendar id, chosen by default) for each calendar that syncs events; the calendars that
     * the calendar app shows are chosen by default. Empty without the calendar permission.
     */
    public static List<Pair<String, Boolean>> getCalendars(Context context) {
        List<Pair<String, Boolean>> calendars = new ArrayList<>();
        if (!AppUtils.hasPermission(context, Manifest.permission.READ_CALENDAR)) {
            return calendars;
        }
        Cursor c = context.getContentResolver().query(Calendars.CONTENT_URI,
                new String[]{Calendars._ID, Calendars.VISIBLE}, Calendars.SYNC_EVENTS + "=1", null, null);
        if (c != null) {
            while (c.moveToNext()) {
                calendars.add(new Pair<>(c.getString(0), c.getInt(1) == 1));
            }
            c.close();
        }
        return calendars;
    }
}
