package com.solmevo.sdk.must.androidref.android.app;

import android.content.Intent;
import android.os.IBinder;

import com.solmevo.sdk.must.androidref.ClassRefDef;
import com.solmevo.sdk.must.androidref.MethodInfo2;
import com.solmevo.sdk.must.androidref.MethodRefDef;
import com.solmevo.sdk.must.androidref.TypeItem;

public class IActivityManagerRef {
    public static Class sClass = ClassRefDef.init(IActivityManagerRef.class, "android.app.IActivityManager");
    /**
     * Three bindService signatures are declared. They differ only in the trailing parameters:
     * (int), (int, int) and (int, String, int).
     */
    @MethodInfo2(name = "bindService", value = {@TypeItem(strings = "android.app.IApplicationThread", type = 1), @TypeItem(classes = {IBinder.class, Intent.class, String.class}), @TypeItem(strings = "android.app.IServiceConnection", type = 1), @TypeItem(classes = int.class)})
    private static MethodRefDef<Integer> bindService8;
    @MethodInfo2(name = "bindService", value = {@TypeItem(strings = "android.app.IApplicationThread", type = 1), @TypeItem(classes = {IBinder.class, Intent.class, String.class}), @TypeItem(strings = "android.app.IServiceConnection", type = 1), @TypeItem(classes = {int.class, int.class})})
    private static MethodRefDef<Integer> bindService16;
    @MethodInfo2(name = "bindService", value = {@TypeItem(strings = "android.app.IApplicationThread", type = 1), @TypeItem(classes = {IBinder.class, Intent.class, String.class}), @TypeItem(strings = "android.app.IServiceConnection", type = 1), @TypeItem(classes = {int.class, String.class, int.class})})
    private static MethodRefDef<Integer> bindService23;
    /**
     * Takes only the connection object.
     */
    @MethodInfo2(name = "unbindService", value = {@TypeItem(strings = "android.app.IServiceConnection", type = 1)})
    public static MethodRefDef<Object> unbindService;

    /**
     * Tries each resolved signature in declaration order and uses the first non-null one. If none
     * resolved, it returns -1.
     */
    public static Integer bindService(Object am, Object app, IBinder token, Intent service, String resolvedType, Object conn, int flags, String message) {
        if (bindService8 != null) {
            return bindService8.invoke(am, new Object[]{app, token, service, resolvedType, conn, flags});
        }
        if (bindService16 != null) {
            // The extra trailing int is passed as 0.
            return bindService16.invoke(am, new Object[]{app, token, service, resolvedType, conn, flags, 0});
        }
        if (bindService23 != null) {
            // Both message and a trailing 0 are appended after flags. In the other signatures
            // message is ignored.
            return bindService23.invoke(am, new Object[]{app, token, service, resolvedType, conn, flags, message, 0});
        }
        return -1;
    }
}
