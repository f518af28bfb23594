/*
 * Moves sleep records out of the legacy content provider into SleepTime objects. A count query
 * decides the route: with no rows the splash activity is told at once. Otherwise a non-cancelable
 * progress dialog is shown, and once it is visible a background thread reads each row, saves it as
 * a new record, deletes the source row and advances the bar. When the loop ends, the dialog is
 * dismissed and the activity is notified on the UI thread.
 */
package com.ixtenia.sleeptimetracker.olddatabase;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ixtenia.sleeptimetracker.R;
import com.ixtenia.sleeptimetracker.SleepTimeTracker;
import com.ixtenia.sleeptimetracker.activity.SplashActivity;
import com.ixtenia.sleeptimetracker.model.SleepTime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * It takes all the records from the old SleepTimeBD and migrate them in the new one.
 *
 */
public class SleepTimeBDMigration {

    /**
     * Reads stored dates in the form year-month-dayTHH:mm:ss; the pattern has no zone field, so
     * the formatter's default time zone applies.
     */
    private static final SimpleDateFormat ISO8601FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    private static final String[] ALL_SLEEP_TIME_COLUMNS = {"_id", "date", "hours"};

    public static void migrateRecordsToNewDatabase(final SplashActivity activity) {

        int recordsCount = getRecordsCount();

        // An empty table, or a count query that returns no cursor, gives 0 here and skips the
        // dialog entirely.
        if (recordsCount == 0) {
            activity.onMigrationFinished();
        } else {
            // The progress maximum is the row count and each migrated row adds one;
            // cancelable(false) keeps the user from dismissing the dialog mid-import.
            new MaterialDialog.Builder(activity)
                    .title(R.string.loading_databases_title)
                    .progress(false, recordsCount, true)
                    .cancelable(false)
                    .showListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // Starting the import from the show listener means the worker only
                            // begins updating progress once the dialog is on screen.
                            recordsImportingLoop((MaterialDialog) dialogInterface, activity);
                        }
                    })
                    .show();
        }
    }

    private static void recordsImportingLoop(final MaterialDialog dialog, final SplashActivity activity) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a separate thread because the whole table is read, copied and deleted
                // row by row.
                Cursor cursor = getContentResolver().query(SleepTimeTrackerContentProvider.SLEEP_TIME_URI, ALL_SLEEP_TIME_COLUMNS, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // The loop continues only while rows remain and neither the dialog has been
                    // cancelled nor the worker thread interrupted.
                    do {
                        try {
                            createRecordAndMigrate(cursor);
                            // Each source row is deleted right after its copy is saved, so rows
                            // already copied are not read again by a later run.
                            deleteSleepTime(Integer.parseInt(getColumnValue(cursor, "_id")));
                            dialog.incrementProgress(1);
                        } catch (ParseException | CursorIndexOutOfBoundsException e) {
                            // A date that will not parse or an out-of-range cursor read stops the
                            // loop early; rows copied so far stay migrated and the rest remain in
                            // the old table.
                            break;
                        }
                    } while (cursor.moveToNext() && !dialog.isCancelled() && !Thread.currentThread().isInterrupted());

                    cursor.close();
                    updateActivityViewAndCloseDialog(activity, dialog);
                }
            }
        }) .start();
    }

    private static void updateActivityViewAndCloseDialog(final SplashActivity activity, final MaterialDialog dialog) {
        // Called from the worker thread, so the dialog and the activity callback are handed to the
        // UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                activity.onMigrationFinished();
            }
        });
    }

    private static int getRecordsCount() {

        int count = 0;
        // Asks the provider for a single COUNT(*) column, which the provider passes straight into
        // its SQLite query as the projection.
        Cursor cursor = getContentResolver().query(SleepTimeTrackerContentProvider.SLEEP_TIME_URI, new String[] {"COUNT(*)"}, null, null, null);

        if(cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
            cursor.close();
        }

        return count;
    }

    private static void createRecordAndMigrate(Cursor cursor) throws ParseException {
        // Hours are fractional: 7.75 becomes 7 h 45 min, rounded to the nearest minute.
        int minutes = Math.round(Float.parseFloat(getColumnValue(cursor, "hours")) * 60f);

        SleepTime record = new SleepTime(ISO8601FORMAT.parse(getColumnValue(cursor, "date")),
                minutes / 60,
                minutes % 60,
                "");

        record.save();
    }

    private static String getColumnValue(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    private static ContentResolver getContentResolver() {
        return SleepTimeTracker.getAppContext().getContentResolver();
    }

    private static boolean deleteSleepTime(Integer id){
        int affectedRowsNumber = getContentResolver().delete(SleepTimeTrackerContentProvider.SLEEP_TIME_URI, "_id=?", new String[]{String.valueOf(id)});
        // True only when exactly one row with that id was removed.
        return (affectedRowsNumber == 1);
    }

}
