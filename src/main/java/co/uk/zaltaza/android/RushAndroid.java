package co.uk.zaltaza.android;

import android.content.Context;

import co.uk.zaltaza.core.RushCore;
import co.uk.zaltaza.core.RushInitializeConfig;

public class RushAndroid {

    /**
     * Initialize rush with Context
     *
     * @param context The context
     */
    public static void initialize(Context context) {
        // Shortcut that builds the default Android config from the context.
        initialize(new AndroidInitializeConfig(context));
    }

    /**
     * Initialize rush with all possible options
     *
     * @param rushInitializeConfig The rush initialize config
     */
    public static void initialize(RushInitializeConfig rushInitializeConfig) {
        // Both overloads end here, so custom options must come in through the config.
        RushCore.initialize(rushInitializeConfig);
    }

}
