/*
 * Carries the logger and the open database into RushCore.initialize, which copies both into the
 * new instance. StoreTest builds one directly from its own database and logger.
 */
package co.uk.zaltaza.core;

import android.database.sqlite.SQLiteDatabase;

/**
 * All that RushCore.initialize needs: the logger and the open database. The options reach the store
 * through these two.
 */
public class RushInitializeConfig {

    private final Logger logger;
    private final SQLiteDatabase database;

    public RushInitializeConfig(Logger logger, SQLiteDatabase database) {
        this.logger = logger;
        this.database = database;
    }

    public Logger getLogger() {
        return logger;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
}
