package com.solmevo.sdk.vm;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the plugin manager of the downloaded VM runtime (lbvmrt.jar), an engine that is
 * not rebuilt here. It keeps what it is told in memory, so the calls of PluginManagerWrapper can
 * be seen.
 */
public class PluginManager {
    /** Package name to the APK path that installPackage recorded. */
    public static final Map<String, String> packages = new HashMap<String, String>();
    public static final Map<String, Integer> capFlags = new HashMap<String, Integer>();
    public static final Map<String, String> overlays = new HashMap<String, String>();
    public static Application attached;
    public static Application created;

    public static void attachBaseContext(Context context, Application app, Context base) {
        attached = app;
    }

    public static void onCreate(Context context, Application app) {
        created = app;
    }

    public static PackageInfo getHostPackageInfo(Context context, int flags) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
    }

    public static void startActivity(Context context, int userId, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static int installPackage(Context context, int userId, String path, int flags) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(path, 0);
        if (info == null) {
            return -1;
        }
        packages.put(info.packageName, path);
        return 1;
    }

    public static int enablePackage(Context context, int userId, String pkg, int flags) {
        return packages.containsKey(pkg) ? 1 : -1;
    }

    public static PackageInfo getPackageInfo(Context context, int userId, String pkg, int flags) {
        String path = packages.get(pkg);
        return path == null ? null : context.getPackageManager().getPackageArchiveInfo(path, flags);
    }

    public static void updatePackageCapFlag(Context context, int userId, String pkg, int flag, boolean set) {
        int old = capFlags.containsKey(pkg) ? capFlags.get(pkg) : 0;
        capFlags.put(pkg, set ? old | flag : old & ~flag);
    }

    public static void setOverlayResource(Context context, int userId, String pkg, String path) {
        if (path == null) {
            overlays.remove(pkg);
        } else {
            overlays.put(pkg, path);
        }
    }
}
