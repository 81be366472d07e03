package android.content;

/**
 * Desktop stand-in for Android's SharedPreferences: only the members the library calls.
 * android.preference.PreferenceManager hands out the implementation.
 */
public interface SharedPreferences {

    String getString(String key, String defValue);

    int getInt(String key, int defValue);

    boolean getBoolean(String key, boolean defValue);

    Editor edit();

    interface Editor {

        Editor putString(String key, String value);

        Editor putBoolean(String key, boolean value);

        Editor remove(String key);

        boolean commit();

        void apply();
    }
}
