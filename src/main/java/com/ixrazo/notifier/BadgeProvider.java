/*
 * Serves one SQLite table, badge, through a whole-table URI and a single-row URI by _id, and keeps
 * a static source-to-row-id map so getBadgeRowId answers without a query. Each write notifies
 * observers on a URI that BadgeUris builds from the changed values. The map is guarded by
 * synchronizing on itself, is rebuilt from the table in onCreate and after the updateData call,
 * and is updated in place by insert and deleteData.
 */
package com.ixrazo.notifier;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import com.ixrazo.notifier.badge.BadgeManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores badge rows in SQLite and caches each source's row id in memory. Writes are accepted only
 * from this process; queries are open to any caller the manifest lets in.
 */
public class BadgeProvider extends ContentProvider  {
    public static final Uri contentUri;
    /**
     * Code 1 matches the whole badge table and code 2 matches one row as badge/<number>; query,
     * getType and update branch on these codes.
     */
    private static final UriMatcher uriMatcher;
    /**
     * Lists the only column names a query may use; with strict mode on, any other column in a
     * projection is rejected.
     */
    private static final Map<String, String> projectionMap;
    /**
     * Static so every caller of getBadgeRowId sees one map; all access is inside a block
     * synchronized on this map.
     */
    private static final Map<String, Long> sourceRowIds;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        contentUri = Uri.parse("content://com.ixrazo.notifier.counter/badge");
        projectionMap = new HashMap<>();
        sourceRowIds = new HashMap<>();
        uriMatcher.addURI("com.ixrazo.notifier.counter", "badge", 1);
        uriMatcher.addURI("com.ixrazo.notifier.counter", "badge/#", 2);
        projectionMap.put("_id", "_id");
        projectionMap.put("source", "source");
        projectionMap.put("pkg", "pkg");
        projectionMap.put("class", "class");
        projectionMap.put("flag", "flag");
        projectionMap.put("count", "count");
    }

    private DatabaseHelper dbHelper;
    private Context context;
    private ContentResolver resolver;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        assert (context != null);
        this.context = context.getApplicationContext();
        this.dbHelper = new DatabaseHelper(this.context);
        resolver = this.context.getContentResolver();
        // Fills the row-id map from existing rows before any lookup, since the map is not saved.
        reloadCache();
        BadgeManager.getInstance().loadSettings();
        return true;
    }

    private void reloadCache() {
        // The lock is held through the whole read so a lookup never sees the map half rebuilt; if
        // two rows share a source, the later one read wins.
        synchronized (sourceRowIds) {
            sourceRowIds.clear();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String[] projection = {"_id", "source"};
            Cursor c = db.query("badge", projection, null, null, null, null, null);
            if (c != null) {
                long rowId;
                String source;
                while (c.moveToNext()) {
                    rowId = c.getLong(0);
                    source = c.getString(1);
                    sourceRowIds.put(source, rowId);
                }
                c.close();
            }
        }
    }

    /**
     * Returns -1 when the source has no cached row, for example before its first insert or after
     * deleteData removed it.
     */
    public static long getBadgeRowId(String source) {
        synchronized (sourceRowIds) {
            Long rowId = sourceRowIds.get(source);
            if (rowId == null) {
                return -1;
            } else {
                return rowId.intValue();
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (uriMatcher.match(uri)) {
            case 1:
            case 2:
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("badge");
                qb.setProjectionMap(projectionMap);
                qb.setStrict(true);
                // For an item URI such as badge/7, "_id = ?" with argument "7" is ANDed onto the
                // caller's selection and arguments.
                if (uriMatcher.match(uri) == 2) {
                    selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
                    selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()});
                }
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                // Ties the cursor to the queried URI so holders of the cursor hear about changes
                // notified on that URI.
                c.setNotificationUri(this.context.getContentResolver(), uri);
                return c;
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/badge";
            case 2:
                return "vnd.android.cursor.item/badge";
            default:
                // Unknown URIs throw here, whereas query answers them with null.
                throw new IllegalArgumentException("bad uri:" + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (Binder.getCallingPid() != Process.myPid()) {
            return null;
        }

        if (values == null) {
            return null;
        }

        // Rows without a source are refused, because the cache is keyed by source.
        String source = values.getAsString("source");
        if (source == null) {
            return null;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // replace inserts the row, or on a constraint conflict removes the conflicting row and
        // inserts anew; it returns the new row id, or -1 on error.
        long rowId = db.replace("badge", null, values);
        if (rowId < 0) {
            return null;
        } else {
            synchronized (sourceRowIds) {
                // The cache now points the source at the new row id, which may differ from a row
                // replaced under it.
                sourceRowIds.put(source, rowId);
            }
            Uri badgeUri = BadgeUris.buildUriFromValues(uri, db, rowId, values);
            resolver.notifyChange(badgeUri, null);
            return badgeUri;
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        switch (method) {
            case "keepLive":
                // Does no provider work and returns null; the call itself still makes the system
                // start and create this provider.
                NotifierApplication.isDebuggable();
                break;

            case "deleteData":
                if (Binder.getCallingPid() != Process.myPid() || arg == null || extras == null) {
                    /* Only allow calls from this process */
                    break;
                }
                // Deletes every row whose source equals arg; because delete repeats the
                // same-process check, this removal and the cache update run only for in-process
                // callers.
                delete(contentUri, "source = ? ", new String[]{arg});
                removeFromCache(arg);
                // The notified URI is built from extras, since the deleted row's values are no
                // longer in the table.
                Uri badgeUri = BadgeUris.buildUriFromBundle(contentUri, extras);
                resolver.notifyChange(badgeUri, null);
                break;

            case "updateData":
                // Removes rows whose flag has bit value 2 set: flag 3 gives 3&2=2 and is removed,
                // flag 1 gives 0 and stays; the CAST makes the bound text argument compare as an
                // integer.
                dbHelper.getWritableDatabase().delete("badge", "(flag & ?)=CAST(? AS INTEGER)", new String[]{String.valueOf(2), String.valueOf(2)});
                // Rows were removed behind the cache, so it is rebuilt before scheduleAll runs.
                reloadCache();
                BadgeManager.getInstance().scheduleAll();
                Bundle result = new Bundle();
                result.putBoolean("key_sync", true);
                return result;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (Binder.getCallingPid() != Process.myPid()) {
            /* Only allow calls from this process */
            return 0;
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        return db.delete("badge", selection, selectionArgs);
    }

    private static boolean removeFromCache(String source) {
        if (source != null) {
            synchronized (sourceRowIds) {
                sourceRowIds.remove(source);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (Binder.getCallingPid() != Process.myPid()) {
            /* Only allow calls from this process */
            return 0;
        }

        if (values == null) {
            return 0;
        }

        String source = values.getAsString("source");
        // The source is taken out of values so it is not written to the table, yet still passed on
        // to build the notified URI.
        values.remove("source");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rows = db.update("badge", values, selection, selectionArgs);
        // Only an item URI names a row; the whole-table URI notifies with the values alone.
        long rowId = uriMatcher.match(uri) == 2 ? ContentUris.parseId(uri) : -1;
        // Observers are notified only when at least one row changed.
        if (rows > 0) {
            Uri badgeUri = BadgeUris.buildUriFromValuesWithSource(uri, db, rowId, values, source);
            resolver.notifyChange(badgeUri, null);
        }
        return rows;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Opens or creates the database file "badge" at schema version 1.
            super(context, "badge", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table layout itself comes from BadgeUris.createBadgeTable.
            BadgeUris.createBadgeTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
