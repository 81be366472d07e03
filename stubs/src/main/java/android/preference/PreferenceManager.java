/*
 * Maps Android's default preferences onto a java.util.prefs user node named by the package path;
 * reads go straight to the node, and edits are buffered until commit.
 */
package android.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Desktop stand-in for Android's PreferenceManager: the default preferences of a Context are the
 * java.util.prefs user node named after its package, so they persist from one run to the next.
 * Values are kept as text; an edit is written when it is committed or applied.
 */
public class PreferenceManager {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return new NodePreferences(Preferences.userRoot().node(context.getPackageName().replace('.', '/')));
    }

    static class NodePreferences implements SharedPreferences {

        private final Preferences node;

        NodePreferences(Preferences node) {
            this.node = node;
        }

        @Override
        public String getString(String key, String defValue) {
            return node.get(key, defValue);
        }

        @Override
        public int getInt(String key, int defValue) {
            return node.getInt(key, defValue);
        }

        @Override
        public boolean getBoolean(String key, boolean defValue) {
            return node.getBoolean(key, defValue);
        }

        @Override
        public Editor edit() {
            return new Editor() {
                // null value: remove the key
                private final Map<String, String> changes = new LinkedHashMap<>();

                @Override
                public Editor putString(String key, String value) {
                    changes.put(key, value);
                    return this;
                }

                @Override
                public Editor putBoolean(String key, boolean value) {
                    changes.put(key, Boolean.toString(value));
                    return this;
                }

                @Override
                public Editor remove(String key) {
                    changes.put(key, null);
                    return this;
                }

                @Override
                public boolean commit() {
                    for (Map.Entry<String, String> e : changes.entrySet()) {
                        if (e.getValue() == null) {
                            node.remove(e.getKey());
                        } else {
                            node.put(e.getKey(), e.getValue());
                        }
                    }
                    try {
                        node.flush();
                        return true;
                    } catch (BackingStoreException e) {
                        return false;
                    }
                }

                @Override
                public void apply() {
                    // Unlike Android, where apply writes to disk asynchronously, this stub commits
                    // and flushes synchronously.
                    commit();
                }
            };
        }
    }
}
