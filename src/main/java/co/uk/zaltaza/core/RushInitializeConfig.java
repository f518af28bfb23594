package co.uk.zaltaza.core;

import android.database.sqlite.SQLiteDatabase;

/**
 * All that RushCore.initialize needs: the options, the logger and the open database.
 */
public class RushInitializeConfig {

    private final RushConfig rushConfig;
    private final Logger logger;
    private final SQLiteDatabase database;

    public RushInitializeConfig(RushConfig rushConfig, Logger logger, SQLiteDatabase database) {
        this.rushConfig = rushConfig;
        this.logger = logger;
        this.database = database;
    }

    public RushConfig getRushConfig() {
        return rushConfig;
    }

    public Logger getLogger() {
        return logger;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }
}
