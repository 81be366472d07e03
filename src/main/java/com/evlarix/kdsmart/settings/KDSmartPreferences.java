/*
 * Reads and writes app settings held in the default SharedPreferences of a Context. Each
 * PreferenceType describes one setting by value class, key, settingsName and default, and
 * constructing one appends it to a static registry; the Pref constants create every type the first
 * time Pref is initialized. PreferenceType.getValue and saveValue work on the key and store every
 * value as a String, falling back to the default on missing or unparsable text. A
 * KDSmartPreferences instance wraps one SharedPreferences and offers typed getters and setters,
 * mostly under settingsName, plus per-database active trial ids and import and export chooser
 * directories.
 */
package com.evlarix.kdsmart.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evlarix.kdsmart.db.KDSmartDatabase;
import com.evlarix.kdsmart.scoring.OrganismType;
import com.evlarix.kdsmart.scoring.PlotsPerGroup;
import com.evlarix.util.VisitOrder2D;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class KDSmartPreferences {

    private static final String TAG = "KDSmartPreferences";

    private static final String STATE_ACTIVE_TRIAL_ID = "ActiveTrialId";
    private static final String STATE_DEVELOPER_MODE = "DeveloperMode";

    /**
     * Passed as forImport to the file chooser directory methods to pick the import or export
     * entry.
     */
    public static final boolean FOR_IMPORT = true;
    public static final boolean FOR_EXPORT = false;

    private static final String STATE_FILE_CHOOSER_DIRPATH_IMPORT = "FileChooserDirPath";
    private static final String STATE_FILE_CHOOSER_DIRPATH_EXPORT = "FileChooserDirPath-Export";

    public static final String PREF_DATABASE_CLASS = "databaseClass";

    public static final String PREF_BLUETOOTH_DEVICE = "bluetoothDevice";

    /**
     * Passed as unsetBeforeReturning to getDatabaseResetRequested.
     */
    public static final boolean DONT_RESET_BEFORE_RETURNING = false;
    public static final boolean RESET_BEFORE_RETURNING = true;

    private static final int DEFAULT_MAX_CHOICE_ITEMS = 20;
    private static final int DEFAULT_MAX_INTEGER_PICKER_ITEM_COUNT = 101;

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Describes one typed setting. getValue and saveValue use key, while the getters of
     * KDSmartPreferences read settingsName.
     */
    public static class PreferenceType<T> {

        private static final String TAG_PREFTYPE = "PreferenceType";

        /**
         * Every PreferenceType constructed is appended here, in the order the Pref fields are
         * initialized; convertAllIntegerPrefsToString walks this list.
         */
        private static final List<PreferenceType> ALL = new ArrayList<>();

        public final Class<T> valueClass;

        public final String key;
        public final String settingsName;
        private final T defaultValue;

        /**
         * Reads the entry under key as a String and converts it by valueClass. For an Integer
         * type, a stored "15" gives 15 and a stored "abc" or no entry gives the default. Enum text
         * must match a constant name exactly. A valueClass outside Integer, Boolean, Enum and
         * String is logged and gives null.
         */
        @SuppressWarnings("unchecked")
        public static <T> T getValue(SharedPreferences prefs, PreferenceType<T> pType) {
            T result = null;
            String s = prefs.getString(pType.key, null);
            if (Integer.class == pType.valueClass) {
                if (null == s) {
                    result = pType.defaultValue;
                }
                else {
                    try {
                        result = (T) Integer.valueOf(s);
                    } catch (NumberFormatException e) {
                        result = pType.defaultValue;
                    }
                }

            } else if (Boolean.class == pType.valueClass) {
                if (s == null) {
                    result = pType.defaultValue;
                } else {
                    // Boolean.valueOf gives true only for "true" in any letter case, so other
                    // stored text reads as false rather than as the default.
                    Boolean b = Boolean.valueOf(s);
                    result = (T) b;
                }
            } else if (Enum.class.isAssignableFrom(pType.valueClass)) {

                if (s == null) {
                    result = pType.defaultValue;
                } else {
                    try {
                        Class<? extends Enum> vc = (Class<? extends Enum>) pType.valueClass;
                        @SuppressWarnings("rawtypes")
                        Enum eValue = Enum.valueOf(vc, s);
                        result = (T) eValue;
                    } catch (IllegalArgumentException e) {
                        result = pType.defaultValue;
                    }
                }
            } else if (String.class == pType.valueClass) {
                result = (s == null) ? pType.defaultValue : (T) s;
            }
            else {
                Log.e(TAG_PREFTYPE, "getValue(): unsupported valueClass: "+pType.valueClass.getName());
            }
            return result;
        }

        /**
         * Private, so only code in KDSmartPreferences can create types, and each one registers
         * itself in ALL.
         */
        private PreferenceType(Class<T> valueClass, String key, String settingsName,
                T defaultValue) {
            this.valueClass = valueClass;
            this.key = key;
            this.settingsName = settingsName;
            this.defaultValue = defaultValue;

            ALL.add(this);
        }

        /**
         * Writes preferenceValue as a String under key using the same dispatch as getValue, with
         * the default written when the input is null or cannot be parsed. For example, "12x" saved
         * to MAX_CHOICE_ITEMS logs the error and stores "20". String types need a non-null
         * preferenceValue, because toString is called on it directly.
         */
        @SuppressWarnings("unchecked")
        public void saveValue(SharedPreferences prefs, CharSequence preferenceValue) {

            SharedPreferences.Editor editor = prefs.edit();

            if (Integer.class == valueClass) {
                // Unboxing the default means Integer and Boolean types need a non-null default.
                int value = (Integer) defaultValue;
                if (preferenceValue != null) {
                    try {
                        value = Integer.parseInt(preferenceValue.toString());
                    } catch (NumberFormatException e) {
                        Log.e(TAG_PREFTYPE, String.format("saveValue(%s) is not a valid %s",
                                preferenceValue.toString(), valueClass.getName()), e);
                    }
                }
                editor.putString(key, Integer.toString(value));

            } else if (Boolean.class == valueClass) {
                // A null input keeps the default; any other text goes through
                // Boolean.parseBoolean, so text that is not "true" stores "false".
                boolean value = (Boolean) defaultValue;

                if (preferenceValue != null) {
                    value = Boolean.parseBoolean(preferenceValue.toString());
                }
                editor.putString(key, Boolean.toString(value));
            } else if (Enum.class.isAssignableFrom(valueClass)) {

                // An Enum type stores the constant's name. A null input or an unknown name stores
                // the default's name.
                Enum anEnum = (Enum) defaultValue;
                try {
                    if (preferenceValue != null) {
                        anEnum = Enum.valueOf((Class<? extends Enum>) valueClass, preferenceValue.toString());
                    }
                } catch (IllegalArgumentException e) {
                    // Use the defaultValue
                    Log.e(TAG_PREFTYPE, String.format("saveValue(%s) is not a valid %s",
                            preferenceValue.toString(), valueClass.getName()), e);
                }
                editor.putString(key, anEnum.name());
            } else if (String.class == valueClass) {
                editor.putString(key, preferenceValue.toString());
            } else {
                Log.e(TAG_PREFTYPE, String.format("saveValue(%s) unsupported valueClass: %s",
                        preferenceValue.toString(), valueClass.getName()));
            }

            // apply updates the in-memory values at once and writes to disk in the background,
            // unlike the commit calls used by most setters below.
            editor.apply();

        }

    }

    /**
     * Declaring a type here is enough to register it. The first read of any of these fields
     * initializes Pref and fills ALL.
     */
    public static class Pref {

        public static final PreferenceType<Boolean> MODE_LOCKDOWN = new PreferenceType<>(Boolean.class,
                "LockdownMode",
                "lockdownMode",
                false);

        public static final PreferenceType<String> LOCKDOWN_PASSCODE = new PreferenceType<>(
                String.class,
                "LockdownPasscode",
                "pref_lockdown_passcode",
                "");

        public static final PreferenceType<Boolean> WHITE_BACKGROUND_WHEN_SCORING = new PreferenceType<>(
                Boolean.class,
                "WhiteScoringBackground",
                "pref_checkbox_white_scoring_background",
                true);

        public static final PreferenceType<Boolean> DEFAULT_LOCK_SCORED_TRAITS = new PreferenceType<>(
                Boolean.class,
                "LockScoredTraits",
                "pref_checkbox_default_lock_scored_traits",
                true);

        public static final PreferenceType<Boolean> NOTIFY_ON_INVALID_INPUT = new PreferenceType<>(Boolean.class,
                "NotifyOnInvalidInput",
                "pref_notify_on_invalid_input",
                Boolean.TRUE);

        public static final PreferenceType<Boolean> GENERATE_DEMO_TRAIT_VALUES = new PreferenceType<>(
                Boolean.class,
                "GenerateDemoTraitValues",
                "pref_demo_trait_values",
                false);

        public static final PreferenceType<Boolean> RESET_DEMO_DATABASE_REQUEST = new PreferenceType<>(
                Boolean.class,
                "ResetDemoDatabaseRequest",
                "pref_reset_demo_database",
                false);

        public static final PreferenceType<Boolean> LEFT_HANDED_LAYOUT = new PreferenceType<>(
                Boolean.class,
                "LeftHandedMode",
                "pref_checkbox_default_left_handed_layout",
                false);

        public static final PreferenceType<OrganismType> ORGANISM_TYPE = new PreferenceType<>(
                OrganismType.class,
                "OrganismType",
                "pref_organism_type",
                OrganismType.GENERIC);

        public static final PreferenceType<String> NAME_FOR_PLOT = new PreferenceType<>(
                String.class,
                "NameForPlot",
                "pref_name_for_plot",
                "Plot");

        public static final PreferenceType<String> NAME_FOR_COLUMN_X = new PreferenceType<>(
                String.class,
                "NameForColumnX",
                "pref_name_for_column",
                "Column");

        public static final PreferenceType<String> NAME_FOR_ROW_Y = new PreferenceType<>(
                String.class,
                "NameForRowY",
                "pref_name_for_row",
                "Row");

        public static final PreferenceType<VisitOrder2D> DEFAULT_VISIT_ORDER = new PreferenceType<>(
                VisitOrder2D.class,
                "VisitOrder",
                "pref_list_visit_order",
                VisitOrder2D.LL_UP_SERPENTINE);

        public static final PreferenceType<PlotsPerGroup> DEFAULT_PLOTS_PER_GROUP = new PreferenceType<>(
                PlotsPerGroup.class,
                "PlotsPerGroup",
                "pref_list_plots_per_group",
                PlotsPerGroup.ONE);

        public static final PreferenceType<String> TRAIT_VALUE_DISPLAY_DATE_FORMAT = new PreferenceType<>(
                String.class,
                "TraitDateDisplayFormat",
                "pref_list_display_date_format",
                "yyyy/MMM/dd");

        /**
         * The default of 20 matches the fallback used by getMaxChoiceItems;
         * MAX_INTEGER_PICKER_ITEMS uses 101 the same way.
         */
        public static final PreferenceType<Integer> MAX_CHOICE_ITEMS = new PreferenceType<>(
                Integer.class,
                "MaxChoiceItems",
                "pref_integer_max_choice_items",
                DEFAULT_MAX_CHOICE_ITEMS);

        public static final PreferenceType<Integer> MAX_INTEGER_PICKER_ITEMS = new PreferenceType<>(
                Integer.class,
                "MaxIntegerPickerItems",
                "pref_integer_max_integer_picker_items",
                DEFAULT_MAX_INTEGER_PICKER_ITEM_COUNT);
    }

    private final SharedPreferences prefs;

    public KDSmartPreferences(Context context) {
        prefs = getSharedPreferences(context);
    }


    /**
     * Re-saves every Integer preference type so that its value is stored as a String.
     */
    public void convertAllIntegerPrefsToString() {
        // Each Integer type is re-saved through saveValue. A value read as missing or unparsable
        // is re-saved as the default string. If an entry is not a String, getString throws
        // ClassCastException; that is logged and the entry is left unchanged.
        // Reading a Pref constant makes sure Pref is initialized, so ALL holds its types.
        PreferenceType<Integer> loaded = Pref.MAX_CHOICE_ITEMS;
        for (PreferenceType prefType : PreferenceType.ALL) {

            if (prefType.valueClass == Integer.class) {
                try {
                    // getValue falls back to the non-null defaults of both Integer types, so value
                    // is not null here.
                    Integer value = (Integer) PreferenceType.getValue(prefs, prefType);
                    prefType.saveValue(prefs, value.toString());

                } catch (ClassCastException e) {
                    Log.w(TAG, "convertAllIntegerPrefsToString: "+prefType.settingsName, e);
                }
            }
        }
    }

    /**
     * Accepts the value stored either as an int or as a String. getInt throws ClassCastException
     * when the entry is a String; the String is then parsed, so "7" gives 7 and "x" or a missing
     * entry gives defValue.
     */
    private int getIntPreference(String key, int defValue) {
        int result = defValue;
        try {
            result = prefs.getInt(key, defValue);
        } catch (ClassCastException e) {
            String sValue = prefs.getString(key, null);
            if (sValue == null) {
                result = defValue;
            } else {
                try {
                    result = Integer.parseInt(sValue);
                } catch (NumberFormatException nfe) {
                    result = defValue;
                }
            }
        }
        return result;
    }

    private void setIntPreference(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        // Written as a String, which getIntPreference reads back through its ClassCastException
        // branch.
        editor.putString(key, Integer.toString(value)); // Store as String (not int)
        // commit writes synchronously, so the value is on disk before the method returns.
        editor.commit();
    }

    private String getStringPreference(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * A null value removes the entry, so later reads return whatever default the caller passes.
     */
    private void setStringPreference(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    /**
     * The passcode is trimmed, and an empty or blank value counts as none: "  " gives null and "
     * 1234 " gives "1234".
     */
    public String getLockdownPasscode() {
        String result = getStringPreference(Pref.LOCKDOWN_PASSCODE.settingsName, null);
        if (result != null) {
            result = result.trim();
            if (result.isEmpty()) {
                result = null;
            }
        }
        return result;
    }

    public void setLockdownPasscode(String passcode) {
        setStringPreference(Pref.LOCKDOWN_PASSCODE.settingsName, passcode);
    }

    /**
     * Stores an empty string, which getLockdownPasscode reports as null, the same as a passcode
     * that was never set.
     */
    public void clearLockdownPasscode() {
        setStringPreference(Pref.LOCKDOWN_PASSCODE.settingsName, "");
    }

    /**
     * The key is the database implementation's class name plus ".ActiveTrialId", so each database
     * class keeps its own active trial.
     */
    private String getActiveTrialIdPreferenceName(KDSmartDatabase db) {
        return db.getClass().getName() + "." + STATE_ACTIVE_TRIAL_ID;
    }

    /**
     * Returns -1 when there is no database and 0 when no trial id is stored for its class.
     */
    public int getActiveTrialId(KDSmartDatabase database) {
        if (database == null) {
            return -1;
        }
        return getIntPreference(getActiveTrialIdPreferenceName(database), 0);
    }

    /**
     *
     * @param db nothing is saved when null
     * @param trialId null for no trial selected
     */
    public void saveActiveTrialId(KDSmartDatabase db, Integer trialId) {
        // A null trialId removes the entry, so getActiveTrialId returns 0 afterwards.
        if (db != null) {
            String key = getActiveTrialIdPreferenceName(db);
            if (trialId == null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(key);
                editor.apply();
            } else {
                setIntPreference(key, trialId);
            }
        }
    }

    public String getDatabaseClassName() {
        return getStringPreference(PREF_DATABASE_CLASS, null);
    }

    public String getBluetoothDeviceName() {
        return getStringPreference(PREF_BLUETOOTH_DEVICE, null);
    }

    public void saveDatabaseClassName(String databaseClassName) {
        setStringPreference(PREF_DATABASE_CLASS, databaseClassName);
    }

    /**
     * FOR_IMPORT (true) selects the import entry, FOR_EXPORT (false) the export entry;
     * defaultValue is returned when nothing is stored.
     */
    public String getLastFileChooserDirectoryPath(boolean forImport, String defaultValue) {
        return getStringPreference(forImport ?
                STATE_FILE_CHOOSER_DIRPATH_IMPORT :
                STATE_FILE_CHOOSER_DIRPATH_EXPORT,
                defaultValue);
    }

    public void saveLastFileChooserDirectoryPath(boolean forImport, String path) {
        setStringPreference(forImport ?
                STATE_FILE_CHOOSER_DIRPATH_IMPORT :
                STATE_FILE_CHOOSER_DIRPATH_EXPORT,
                path);
    }

    /**
     * Parses the stored name by hand; a missing entry or an unknown name gives the Pref default,
     * GENERIC.
     */
    public OrganismType getDefaultOrganismType() {
        OrganismType result = null;
        String otString = prefs.getString(Pref.ORGANISM_TYPE.settingsName, null);
        if (otString != null) {
            try {
                result = OrganismType.valueOf(otString);
            } catch (IllegalArgumentException e) {
                // use default below
            }
        }
        if (result == null) {
            result = Pref.ORGANISM_TYPE.defaultValue;
        }

        return result;
    }

    public String getDefaultNameForPlot() {
        return getStringPrefValue(Pref.NAME_FOR_PLOT);
    }

    public String getDefaultNameForColumn() {
        return getStringPrefValue(Pref.NAME_FOR_COLUMN_X);
    }

    public String getDefaultNameForRow() {
        return getStringPrefValue(Pref.NAME_FOR_ROW_Y);
    }

    /**
     * The trim is used only for the blank test: "   " gives the default, while " Plot A " is
     * returned with its spaces.
     */
    private String getStringPrefValue(PreferenceType<String> preferenceType) {
        String result = prefs.getString(preferenceType.settingsName, preferenceType.defaultValue);
        if (result == null || result.trim().isEmpty()) {
            result = preferenceType.defaultValue;
        }
        return result;
    }

    /**
     * As for the organism type, a missing or unknown stored name gives the Pref default,
     * LL_UP_SERPENTINE.
     */
    public VisitOrder2D getDefaultVisitOrder() {
        VisitOrder2D result = null;
        String voString = prefs.getString(Pref.DEFAULT_VISIT_ORDER.settingsName, null);
        if (voString != null) {
            try {
                result = VisitOrder2D.valueOf(voString);
            } catch (IllegalArgumentException e) {
            }
        }
        if (result == null) {
            result = Pref.DEFAULT_VISIT_ORDER.defaultValue;
        }
        return result;
    }

    /**
     * The fallback true matches the Pref default for this setting, as does the fallback in
     * getDefaultLockScoredTraits.
     */
    public boolean getUseWhiteScoringBackground() {
        return prefs.getBoolean(Pref.WHITE_BACKGROUND_WHEN_SCORING.settingsName, true);
    }

    public boolean getDefaultLockScoredTraits() {
        return prefs.getBoolean(Pref.DEFAULT_LOCK_SCORED_TRAITS.settingsName, true);
    }

    /**
     * Any stored text that is not a PlotsPerGroup name falls back to ONE.
     */
    public PlotsPerGroup getDefaultPlotsPerGroup() {
        PlotsPerGroup result = null;

        String ppgString = prefs.getString(Pref.DEFAULT_PLOTS_PER_GROUP.settingsName, PlotsPerGroup.ONE.name());
        if (ppgString != null) {
            try {
                result = PlotsPerGroup.valueOf(ppgString);
            } catch (IllegalArgumentException e) {
            }
        }
        if (result == null) {
            result = PlotsPerGroup.ONE;
        }
        return result;
    }

    public boolean isLockdownModeActive() {
        return prefs.getBoolean(Pref.MODE_LOCKDOWN.settingsName, false);
    }

    public void setLockdownModeActive(boolean b) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(Pref.MODE_LOCKDOWN.settingsName, b);
        edit.commit();
    }

    public boolean isDeveloperMode() {
        return prefs.getBoolean(STATE_DEVELOPER_MODE, false);
    }

    public boolean getGenerateTraitValues() {
        boolean result = prefs.getBoolean(Pref.GENERATE_DEMO_TRAIT_VALUES.settingsName, false);
        return result;
    }

    /**
     * With RESET_BEFORE_RETURNING a true flag is cleared before returning, so a reset request is
     * reported only once; with DONT_RESET_BEFORE_RETURNING it stays set.
     */
    public boolean getDatabaseResetRequested(boolean unsetBeforeReturning) {
        boolean result =  prefs.getBoolean(Pref.RESET_DEMO_DATABASE_REQUEST.settingsName, false);
        if (result) {
            if (unsetBeforeReturning) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(Pref.RESET_DEMO_DATABASE_REQUEST.settingsName, false);
                edit.commit();
            }
        }

        return result;
    }

    /**
     * A null argument is stored as false, as in setLeftHandedLayout.
     */
    public void setDeveloperMode(Boolean developerMode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(STATE_DEVELOPER_MODE, developerMode != null && developerMode);
        editor.commit();
    }

    public void setLeftHandedLayout(Boolean leftHandedLayout) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(Pref.LEFT_HANDED_LAYOUT.settingsName,
                leftHandedLayout != null && leftHandedLayout);
        editor.commit();
    }

    public boolean getNotifyOnInvalidInput() {
        return prefs.getBoolean(Pref.NOTIFY_ON_INVALID_INPUT.settingsName,
                Pref.NOTIFY_ON_INVALID_INPUT.defaultValue);
    }

    public boolean isLeftHandedLayout() {
        return prefs.getBoolean(Pref.LEFT_HANDED_LAYOUT.settingsName, false);
    }

    /**
     * The fallback pattern passes through SimpleDateFormat.toLocalizedPattern, so its pattern
     * letters follow the default locale; a stored format is returned unchanged.
     */
    public String getDateFormatString() {
        SimpleDateFormat df = new SimpleDateFormat(Pref.TRAIT_VALUE_DISPLAY_DATE_FORMAT.defaultValue);
        return prefs.getString(Pref.TRAIT_VALUE_DISPLAY_DATE_FORMAT.settingsName, df.toLocalizedPattern());
    }

    /**
     * The setting is read as a String. Unparsable text is logged and 101 is returned, with the
     * entry left as it is. A ClassCastException means the entry has another type; it is
     * overwritten with the string "101" and 101 is returned.
     */
    public int getMaxIntegerPickerItemCount() {
        int result = DEFAULT_MAX_INTEGER_PICKER_ITEM_COUNT;
        try {
            String s = prefs.getString(
                    Pref.MAX_INTEGER_PICKER_ITEMS.settingsName,
                    Pref.MAX_INTEGER_PICKER_ITEMS.defaultValue.toString());

            result = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            Log.w(TAG, "getMaxIntegerPickerItemCount using default of "+DEFAULT_MAX_INTEGER_PICKER_ITEM_COUNT, e);
        } catch (ClassCastException e) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(Pref.MAX_INTEGER_PICKER_ITEMS.settingsName, Integer.toString(result));
            editor.commit();
            Log.w(TAG, "getMaxIntegerPickerItemCount: establishing value for "+
                    Pref.MAX_INTEGER_PICKER_ITEMS.settingsName+" as "+result);
        }
        return result;
    }

    /**
     * Works like getMaxIntegerPickerItemCount with a default of 20: unparsable text returns 20 and
     * leaves the entry unchanged, while an entry of another type is replaced by "20".
     */
    public int getMaxChoiceItems() {
        int result = DEFAULT_MAX_CHOICE_ITEMS;
        try {
            String s = prefs.getString(Pref.MAX_CHOICE_ITEMS.settingsName, Integer.toString(DEFAULT_MAX_CHOICE_ITEMS));

            result = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            Log.w(TAG, "getMaxChoiceItems using default of "+DEFAULT_MAX_CHOICE_ITEMS, e);
        } catch (ClassCastException e) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(Pref.MAX_CHOICE_ITEMS.settingsName, Integer.toString(result));
            editor.commit();
            Log.w(TAG, "getMaxChoiceItems: establishing value for "+
                    Pref.MAX_CHOICE_ITEMS.settingsName+" as "+result);
        }
        return result;
    }
}
