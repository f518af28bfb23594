/*
 * Opens a SQLite file at schema version 1 and defines its single table, which holds an
 * auto-numbered id, a date string and a fractional hours value.
 */
package com.ixtenia.sleeptimetracker.olddatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "SleepTimeTracker.sqlite", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase){
        // Creation reuses the upgrade path from version 0, so the table definition lives in one
        // place; IF NOT EXISTS makes running it again harmless.
        this.onUpgrade(sqLiteDatabase, 0, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        String createSleepTimeTable = "CREATE TABLE IF NOT EXISTS [SleepTimeTable] ([_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,[date] TEXT NOT NULL,[hours] REAL NOT NULL);";
        sqLiteDatabase.execSQL(createSleepTimeTable);
    }

}
