/*
 * Reads static boolean or int fields by name from a GlobalSettings class, loaded through
 * BaseUtil's class loader for the context, and returns the caller's default when the read fails.
 */
package com.solmevo.sdk.must.base;

import android.content.Context;

import java.lang.reflect.Field;

public class GlobalSettingsHelper {
    private static final String TAG = "GlobalSettingsHelper";

    public static boolean getGlobalBoolean(Context ctx, String key, boolean def) {
        boolean ret = def;
        try {
            // forName with initialize=false only loads the class. The static field read below is
            // what initializes it. getDeclaredField ignores inherited fields, and a field of the
            // wrong type makes getBoolean throw.
            Class<?> globalSettingsClazz = Class.forName("com.solmevo.open.GlobalSettings", false, BaseUtil.getClassLoader(ctx));
            Field v = globalSettingsClazz.getDeclaredField(key);
            ret = v.getBoolean(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static int getGlobalInt(Context ctx, String key, int def) {
        int ret = def;
        try {
            Class<?> globalSettingsClazz = Class.forName("com.solmevo.open.GlobalSettings", false, BaseUtil.getClassLoader(ctx));
            Field v = globalSettingsClazz.getDeclaredField(key);
            ret = v.getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }
}
