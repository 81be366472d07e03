package com.evlarix.kdsmart;

import android.content.Context;

import com.evlarix.kdsmart.settings.KDSmartPreferences;

/**
 * The desktop version of the app's application object: a Context for the library code (strings,
 * default preferences), made on first use so that a plain JVM program needs no setup.
 */
public class KDSmartApplication extends Context {

    private static KDSmartApplication instance;

    private KDSmartPreferences preferences;

    public static synchronized KDSmartApplication getInstance() {
        if (instance == null) {
            instance = new KDSmartApplication();
        }
        return instance;
    }

    public synchronized KDSmartPreferences getPreferences() {
        if (preferences == null) {
            preferences = new KDSmartPreferences(this);
        }
        return preferences;
    }

    public boolean isDeveloperMode() {
        return getPreferences().isDeveloperMode();
    }
}
