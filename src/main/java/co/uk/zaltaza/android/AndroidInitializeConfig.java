/*
 * Builds the Android startup config: the public constructor works the options out once from the
 * Context and chains to the private one. The private constructor opens the database the options
 * name and gives the same options object to the logger.
 */
package co.uk.zaltaza.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import co.uk.zaltaza.core.RushConfig;
import co.uk.zaltaza.core.RushInitializeConfig;

/**
 * The default Android config: the database file "rush.db" in the app's private storage, with the SQL
 * logged while the app is debuggable.
 */
public class AndroidInitializeConfig extends RushInitializeConfig {

    public AndroidInitializeConfig(Context context) {
        this(context, androidConfig(context));
    }

    private AndroidInitializeConfig(Context context, RushConfig rushConfig) {
        // MODE_PRIVATE keeps the file to this app, and the null cursor factory leaves cursors at
        // the platform default; openOrCreateDatabase creates the file on first use.
        super(new AndroidLogger(rushConfig), context.openOrCreateDatabase(rushConfig.dbName(), Context.MODE_PRIVATE, null));
    }

    private static RushConfig androidConfig(Context context) {
        final boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return new RushConfig() {
            @Override
            public String dbName() {
                return "rush.db";
            }

            @Override
            public boolean log() {
                return debuggable;
            }
        };
    }
}
