/*
 * Sends SQL and error text to the Android log under one tag. SQL goes at debug level only while
 * the config's log flag is on; errors go at error level regardless of the flag. Null messages are
 * dropped in both cases.
 */
package co.uk.zaltaza.android;

import android.util.Log;

import co.uk.zaltaza.core.Logger;
import co.uk.zaltaza.core.RushConfig;

public class AndroidLogger implements Logger {

    private final RushConfig rushConfig;

    public AndroidLogger(RushConfig rushConfig){
        this.rushConfig = rushConfig;
    }

    @Override
    public void logSql(String sql) {
        if(rushConfig.log()) {
            if (sql != null) {
                Log.d("ZaltaZa", sql);
            }

        }
    }

    @Override
    public void logError(String error) {
        // Always log errors
        if(error != null) {
            Log.e("ZaltaZa", error);
        }
    }
}
