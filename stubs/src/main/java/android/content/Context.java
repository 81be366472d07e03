package android.content;

import com.evlarix.kdsmart.R_strings;

/**
 * Desktop stand-in for Android's Context: string resources come from the plain-Java table
 * com.evlarix.kdsmart.R_strings, and the package name names the node that holds the default
 * preferences (see android.preference.PreferenceManager).
 */
public class Context {

    public String getString(int resId) {
        String result = R_strings.STRING.get(resId);
        if (result == null) {
            throw new IllegalArgumentException("No string resource 0x" + Integer.toHexString(resId));
        }
        return result;
    }

    public String getPackageName() {
        return "com.evlarix.kdsmart";
    }
}
