package com.ixrazo.notifier;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

/**
 * The badge table and the URIs its readers are notified with: they carry the row's source, pkg,
 * class and count as query parameters.
 */
public class BadgeUris {
    private static final String[] NOTIFIED_COLUMNS = {"source", "pkg", "class", "count"};

    public static void createBadgeTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE badge (_id INTEGER PRIMARY KEY AUTOINCREMENT, source TEXT UNIQUE NOT NULL, "
                + "pkg TEXT, class TEXT, flag INTEGER NOT NULL DEFAULT 0, count INTEGER NOT NULL DEFAULT 0)");
    }

    /** For an insert into the table URI: the new row's item URI. */
    public static Uri buildUriFromValues(Uri uri, SQLiteDatabase db, long rowId, ContentValues values) {
        return buildUriFromValuesWithSource(ContentUris.withAppendedId(uri, rowId), db, rowId, values,
                values.getAsString("source"));
    }

    /** For an update of an item URI; each value comes from the values, else from the row. */
    public static Uri buildUriFromValuesWithSource(Uri uri, SQLiteDatabase db, long rowId, ContentValues values, String source) {
        Uri.Builder builder = uri.buildUpon().clearQuery();
        Cursor row = db.query("badge", NOTIFIED_COLUMNS, "_id = ?", new String[]{String.valueOf(rowId)}, null, null, null);
        try {
            boolean found = row.moveToFirst();
            for (int i = 0; i < NOTIFIED_COLUMNS.length; i++) {
                String column = NOTIFIED_COLUMNS[i];
                String value = i == 0 && source != null ? source
                        : values.containsKey(column) ? values.getAsString(column)
                        : found ? row.getString(i) : null;
                if (value != null) {
                    builder.appendQueryParameter(column, value);
                }
            }
        } finally {
            row.close();
        }
        return builder.build();
    }

    /** For a deleted source: the table URI with the extras' values. */
    public static Uri buildUriFromBundle(Uri uri, Bundle extras) {
        Uri.Builder builder = uri.buildUpon();
        for (String column : NOTIFIED_COLUMNS) {
            Object value = extras.get(column);
            if (value != null) {
                builder.appendQueryParameter(column, value.toString());
            }
        }
        return builder.build();
    }
}
