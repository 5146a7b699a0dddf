package com.solmevo.sdk.preferences;

import android.content.Context;

import com.solmevo.sdk.must.base.BaseUtil;

import java.util.Map;

/**
 * The store behind com.solmevo.sdk.debug.PreferencesHelper, which reaches these methods by
 * reflection: one SharedPreferences file per module name.
 */
public class PreferencesHelper {

    /**
     * A new helper on every call; this class keeps no state of its own, and the module name picks
     * the file.
     */
    private static BaseUtil.SpHelper sp(Context context, String module) {
        return new BaseUtil.SpHelper(context, module);
    }

    public static void putBoolean(Context context, String module, String key, boolean value) {
        sp(context, module).put(key, value);
    }

    public static void putInt(Context context, String module, String key, int value) {
        sp(context, module).put(key, value);
    }

    public static void putLong(Context context, String module, String key, long value) {
        sp(context, module).put(key, value);
    }

    public static void putString(Context context, String module, String key, String value) {
        sp(context, module).put(key, value);
    }

    public static boolean getBoolean(Context context, String module, String key, boolean defValue) {
        // The result is cast to the asked type, so if the key holds a value of another type the
        // cast throws ClassCastException.
        return (Boolean) sp(context, module).get(key, defValue);
    }

    public static int getInt(Context context, String module, String key, int defValue) {
        return (Integer) sp(context, module).get(key, defValue);
    }

    public static long getLong(Context context, String module, String key, long defValue) {
        return (Long) sp(context, module).get(key, defValue);
    }

    public static String getString(Context context, String module, String key, String defValue) {
        return (String) sp(context, module).get(key, defValue);
    }

    public static Map<String, ?> getAll(Context context, String module) {
        return sp(context, module).getAll();
    }

    public static void remove(Context context, String module, String key) {
        sp(context, module).remove(key);
    }

    public static void clear(Context context, String module) {
        sp(context, module).clear();
    }
}
