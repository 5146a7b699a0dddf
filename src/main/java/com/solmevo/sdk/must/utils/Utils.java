package com.solmevo.sdk.must.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

public class Utils {

    /**
     * The VM hands the new version a context whose APK is the downloaded one, not the APK the
     * PackageManager has installed for the package. A failed lookup counts as not on the VM.
     */
    public static boolean runningOnVm(Context context) {
        try {
            ApplicationInfo installed = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), 0);
            // Equal APK paths mean the installed APK is running, so not on the VM.
            // TextUtils.equals counts two nulls as equal.
            return !TextUtils.equals(context.getApplicationInfo().sourceDir, installed.sourceDir);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
