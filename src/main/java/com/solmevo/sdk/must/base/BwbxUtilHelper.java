package com.solmevo.sdk.must.base;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BwbxUtilHelper {

    private static final String TAG = "BwbxUtilHelper";

    /**
     * Reads a static boolean field by name from BwbxUtil through the context's class loader. Any
     * failure, such as a missing class, a missing field or a wrong type, silently yields defValue.
     */
    public static boolean getBoolean(Context context, String name, boolean defValue) {
        boolean retValue = defValue;
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            // Passing false means the class is not initialized here. Its static initializer runs
            // on first field access instead.
            Class<?> bwbxUtilClass = Class.forName("com.solmevo.sdk.main.bwbx.BwbxUtil", false, loader);
            Field field = bwbxUtilClass.getDeclaredField(name);
            retValue = field.getBoolean(null);
        } catch (Exception e) {
        }
        return retValue;
    }

    /**
     * Same lookup as getBoolean, for an int field. Every error returns defValue.
     */
    public static int getInt(Context context, String name, int defValue) {
        int retValue = defValue;
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtilClass = Class.forName("com.solmevo.sdk.main.bwbx.BwbxUtil", false, loader);
            Field field = bwbxUtilClass.getDeclaredField(name);
            retValue = field.getInt(null);
        } catch (Exception e) {
        }
        return retValue;
    }

    /**
     * Uses the field's toString(). A null field value throws inside the try, and defValue is
     * returned.
     */
    public static String getString(Context context, String name, String defValue) {
        String retValue = defValue;
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtilClass = Class.forName("com.solmevo.sdk.main.bwbx.BwbxUtil", false, loader);
            Field field = bwbxUtilClass.getDeclaredField(name);
            retValue = field.get(null).toString();
        } catch (Exception e) {
        }
        return retValue;
    }

    /**
     * Tries init(Context, Application) first. If it is absent or throws, it falls back to
     * init(Context).
     */
    public static void init(Context context, Application app) {
        boolean isNew = true;
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtilClass = Class.forName("com.solmevo.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtilClass.getDeclaredMethod("init", new Class<?>[]{Context.class, Application.class});
            method.setAccessible(true);
            method.invoke(null, new Object[]{context, app});
            // Reached only when the two-argument init returned normally. An exception thrown
            // inside that init also triggers the fallback, so init(Context) may run after a
            // partial two-argument init.
            isNew = false;
        } catch (Exception e) {
        }

        if (isNew) {
            try {
                ClassLoader loader = BaseUtil.getClassLoader(context);
                Class<?> bwbxUtilClass = Class.forName("com.solmevo.sdk.main.bwbx.BwbxUtil", false, loader);
                Method method = bwbxUtilClass.getDeclaredMethod("init", new Class<?>[]{Context.class});
                method.setAccessible(true);
                method.invoke(null, new Object[]{context});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The remaining methods each invoke one static BwbxUtil method by reflection. Failures are
     * printed and not rethrown, so callers cannot tell whether the call happened.
     */
    public static void userRetry(Context context) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtilClass = Class.forName("com.solmevo.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtilClass.getDeclaredMethod("userRetry", new Class<?>[]{});
            method.setAccessible(true);
            method.invoke(null, new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void userClick(Context context, int pArea, int pType) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtilClass = Class.forName("com.solmevo.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtilClass.getDeclaredMethod("userClick", new Class<?>[]{int.class, int.class});
            method.setAccessible(true);
            method.invoke(null, new Object[]{pArea, pType});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void userDownload(Context context) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtilClass = Class.forName("com.solmevo.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtilClass.getDeclaredMethod("userDownload", new Class<?>[]{});
            method.setAccessible(true);
            method.invoke(null, new Object[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void downloadAll(Context context, boolean state) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtilClass = Class.forName("com.solmevo.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtilClass.getDeclaredMethod("downloadAll", new Class<?>[]{boolean.class});
            method.setAccessible(true);
            // The boolean is autoboxed and passed as the single varargs argument.
            method.invoke(null, state);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void userAction(Context context, int action, int source) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtilClass = Class.forName("com.solmevo.sdk.main.bwbx.BwbxUtil", false, loader);
            Method method = bwbxUtilClass.getDeclaredMethod("userAction", new Class<?>[]{int.class, int.class});
            method.setAccessible(true);
            method.invoke(null, new Object[]{action, source});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void downloadFullRes(Context context) {
        try {
            ClassLoader loader = BaseUtil.getClassLoader(context);
            Class<?> bwbxUtilClass = Class.forName("com.solmevo.sdk.main.bwbx.BwbxUtil", false, loader);
            // Unlike the no-argument calls, this one passes the context through.
            Method method = bwbxUtilClass.getDeclaredMethod("downloadFullRes", new Class<?>[]{Context.class});
            method.setAccessible(true);
            method.invoke(null, new Object[]{context});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
