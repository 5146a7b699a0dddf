package com.solmevo.sdk.must;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.solmevo.sdk.must.base.BaseUtil;

import java.lang.reflect.Method;

/**
 * Forwards each call by reflection to the static method of the same name of the VM runtime's
 * plugin manager (lbvmrt.jar), with the Context first. Any failure is printed and gives null, or
 * -1 for the int results.
 */
public class PluginManagerWrapper {
    private static final String TAG = "PluginManagerWrapper";
    private static final String PLUGIN_MANAGER = "com.solmevo.sdk.vm.PluginManager";

    private static PluginManagerWrapper sMe;
    private final Context mContext;

    private PluginManagerWrapper(Context context) {
        mContext = context;
    }

    /**
     * The first context passed is kept for the life of the process; later calls get the same
     * instance whatever context they pass.
     */
    public static PluginManagerWrapper getInstance(Context context) {
        synchronized (PluginManagerWrapper.class) {
            if (sMe == null) {
                sMe = new PluginManagerWrapper(context);
            }
        }
        return sMe;
    }

    public void attachBaseContext(Application app, Context base) {
        invoke("attachBaseContext", new Class<?>[]{Application.class, Context.class}, app, base);
    }

    public void onCreate(Application app) {
        invoke("onCreate", new Class<?>[]{Application.class}, app);
    }

    public PackageInfo getHostPackageInfo(int flags) {
        return (PackageInfo) invoke("getHostPackageInfo", new Class<?>[]{int.class}, flags);
    }

    public void startActivity(int userId, Intent intent) {
        invoke("startActivity", new Class<?>[]{int.class, Intent.class}, userId, intent);
    }

    public int enablePackage(int userId, String pkg, int flags) {
        Object ret = invoke("enablePackage", new Class<?>[]{int.class, String.class, int.class}, userId, pkg, flags);
        // -1 covers every failure: the class or method not found, or the call throwing.
        return ret != null ? (Integer) ret : -1;
    }

    public int installPackage(int userId, String path, int flags) {
        Object ret = invoke("installPackage", new Class<?>[]{int.class, String.class, int.class}, userId, path, flags);
        return ret != null ? (Integer) ret : -1;
    }

    public PackageInfo getPackageInfo(int userId, String pkg, int flags) {
        return (PackageInfo) invoke("getPackageInfo", new Class<?>[]{int.class, String.class, int.class}, userId, pkg, flags);
    }

    public void updatePackageCapFlag(int userId, String pkg, int flag, boolean set) {
        invoke("updatePackageCapFlag", new Class<?>[]{int.class, String.class, int.class, boolean.class}, userId, pkg, flag, set);
    }

    public void setOverlayResource(int userId, String pkg, String path) {
        invoke("setOverlayResource", new Class<?>[]{int.class, String.class, String.class}, userId, pkg, path);
    }

    /**
     * Puts Context in front of both the parameter types and the arguments, so a declared static
     * name(Context, ...) must exist. Example: installPackage(0, path, 0) looks up
     * installPackage(Context, int, String, int). Primitive arguments arrive boxed and
     * Method.invoke unboxes them.
     */
    private Object invoke(String name, Class<?>[] types, Object... args) {
        try {
            // The class is looked up again on every call and loaded without initializing; its
            // static initializer runs at the first invoke.
            Class<?> clazz = Class.forName(PLUGIN_MANAGER, false, BaseUtil.getClassLoader(mContext));
            Class<?>[] allTypes = new Class<?>[types.length + 1];
            Object[] allArgs = new Object[args.length + 1];
            allTypes[0] = Context.class;
            allArgs[0] = mContext;
            System.arraycopy(types, 0, allTypes, 1, types.length);
            System.arraycopy(args, 0, allArgs, 1, args.length);
            Method method = clazz.getDeclaredMethod(name, allTypes);
            method.setAccessible(true);
            return method.invoke(null, allArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
