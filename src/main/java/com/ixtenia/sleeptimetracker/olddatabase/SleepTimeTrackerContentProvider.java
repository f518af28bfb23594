/*
 * Exposes the legacy sleep-time table through content URIs. Any URI starting with the sleep-time
 * URI maps to that table; any other URI is rejected with a null cursor or URI, or a zero count.
 * Query, insert, delete and update are synchronized on the provider and share one open helper
 * created in onCreate. Writes that change rows notify observers of the URI.
 */
package com.ixtenia.sleeptimetracker.olddatabase;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class SleepTimeTrackerContentProvider extends ContentProvider {

    private static final Uri PROVIDER_URI = Uri.parse("content://com.ixtenia.sleeptimetracker.contentprovider/");
    
    /**
     * Appended to the provider root, which ends in a slash, so the result is the root path
     * followed by sleeptime.
     */
    public static final Uri SLEEP_TIME_URI = Uri.parse(PROVIDER_URI + "sleeptime");

    private SQLiteOpenHelper databaseHelper;

    @Override
    public boolean onCreate() {
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;
        String tableName = getTableName(uri);
        if (tableName != null) {
            try {
                // An optional limit query parameter on the URI becomes the SQL LIMIT clause; when
                // it is absent the value is null and no limit applies.
                cursor = databaseHelper.getReadableDatabase().query(tableName, projection, selection, selectionArgs, null, null, sortOrder, uri.getQueryParameter("limit"));
            } catch (SQLiteException ignored) {
                // the query failed, e.g. the table does not exist; a null cursor is returned
            }
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {

        Uri insertedUri = null;
        String tableName = getTableName(uri);
        if (tableName != null) {
            long recordID = databaseHelper.getWritableDatabase().insert(tableName, null, values);
            if (recordID != -1) {
                getContext().getContentResolver().notifyChange(uri, null);
                // The returned URI is the table name joined to the new row id with '#', for
                // example SleepTimeTable#12; when insert reports -1, null is returned and
                // observers are not notified.
                insertedUri = Uri.parse(tableName + "#" + recordID);
            }
        }

        return insertedUri;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {

        int affectedRowsNumber = 0;
        String tableName = getTableName(uri);
        if (tableName != null) {
            affectedRowsNumber = databaseHelper.getWritableDatabase().delete(tableName, selection, selectionArgs);
            // Observers are only told when at least one row was actually removed.
            if (affectedRowsNumber > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return affectedRowsNumber;
    }

    private String getTableName(Uri uri) {
        // A prefix test, so URIs with a path segment or query string appended, such as a limit
        // parameter, still reach the same table.
        return uri.toString().startsWith(SLEEP_TIME_URI.toString()) ? "SleepTimeTable" : null;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int affectedRowsNumber = 0;
        String tableName = getTableName(uri);
        if (tableName != null) {
            affectedRowsNumber = databaseHelper.getWritableDatabase().update(tableName, values, selection, selectionArgs);
            if (affectedRowsNumber > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }

        return affectedRowsNumber;
    }


}
