package com.solmevo.sdk.must.androidref.android.app;

import android.app.Instrumentation;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.solmevo.sdk.must.androidref.ClassRefDef;
import com.solmevo.sdk.must.androidref.CtorRefDef;
import com.solmevo.sdk.must.androidref.FieldInfo;
import com.solmevo.sdk.must.androidref.FieldRefDef;
import com.solmevo.sdk.must.androidref.MethodInfo;
import com.solmevo.sdk.must.androidref.MethodRefDef;
import com.solmevo.sdk.must.androidref.StaticMethodRefDef;

import java.util.List;

public class ActivityThreadRef {
    public static Class sClass = ClassRefDef.init(ActivityThreadRef.class, "android.app.ActivityThread");

    @FieldInfo(name = "mInstrumentation")
    public static FieldRefDef<Instrumentation> mInstrumentation;
    @FieldInfo(name = "mBoundApplication")
    public static FieldRefDef<Object> mBoundApplication;
    @FieldInfo(name = "mH")
    public static FieldRefDef<Handler> mH;

    @MethodInfo(name = "currentActivityThread", value = {})
    private static StaticMethodRefDef<Object> currentActivityThread;
    @MethodInfo(name = "getApplicationThread", value = {})
    public static MethodRefDef<Object> getApplicationThread;
    @MethodInfo(name = "getProcessName", value = {})
    public static MethodRefDef<String> getProcessName;

    private static Object sActivityThread;

    /**
     * Fallback for when the direct call returns null: runs the lookup on the main looper and waits
     * briefly for the result.
     */
    private static Object currentActivityThread2() {
        Handler handler = new Handler(Looper.getMainLooper());
        final Object lock = new Object();
        // The posted task always notifies in finally, so a thrown lookup still wakes the waiter.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    sActivityThread = currentActivityThread.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    synchronized (lock) {
                        lock.notify();
                    }
                }
            }
        });
        // Waiting on the main thread itself would block the very looper that must run the task, so
        // the wait happens only off the main looper. On the main thread this returns whatever is
        // already set, possibly null.
        if (sActivityThread == null && Looper.getMainLooper() != Looper.myLooper()) {
            synchronized (lock) {
                try {
                    // Waits at most 300 ms. On timeout or interrupt this returns the field as it
                    // stands, which may still be null.
                    lock.wait(300);
                } catch (InterruptedException e) {
                }
            }
        }
        return sActivityThread;
    }

    /**
     * Synchronized so that concurrent first callers resolve and cache the instance once. A
     * non-null result is cached for the life of the process.
     */
    public static synchronized Object currentActivityThread() {
        if (sActivityThread == null) {
            sActivityThread = currentActivityThread.invoke(null);
            if (sActivityThread == null) {
                sActivityThread = currentActivityThread2();
            }
        }
        return sActivityThread;
    }

    /**
     * Resolves the current thread object first, since getApplicationThread is an instance method.
     */
    public static Object getApplicationThread() {
        Object activityThread = currentActivityThread();
        return getApplicationThread.invoke(activityThread, null);
    }

    /**
     * Same resolution as getApplicationThread, but invokes getProcessName on the cached instance.
     */
    public static String getProcessName() {
        Object activityThread = currentActivityThread();
        return getProcessName.invoke(activityThread, null);
    }

    public static class PackageInfoRef {
        public static class ServiceDispatcherRef {
            public static Class sClass = ClassRefDef.init(ServiceDispatcherRef.class, "android.app.ActivityThread$PackageInfo$ServiceDispatcher");
            /**
             * The empty name marks a constructor lookup taking (ServiceConnection, Context,
             * Handler, int).
             */
            @MethodInfo(name = "", value = {ServiceConnection.class, Context.class, Handler.class, int.class})
            public static CtorRefDef<Object> ctor;
            @MethodInfo(name = "getIServiceConnection", value = {})
            public static MethodRefDef<Object> getIServiceConnection;
        }
    }

    /**
     * Only the providers list of the bound-application data is mapped here.
     */
    public static class AppBindDataRef {
        public static Class sClass = ClassRefDef.init(AppBindDataRef.class, "android.app.ActivityThread$AppBindData");
        @FieldInfo(name = "providers")
        public static FieldRefDef<List> providers;
    }

    /**
     * Maps the token and ServiceInfo carried by a service-creation message.
     */
    public static class CreateServiceDataRef {
        public static Class sClass = ClassRefDef.init(CreateServiceDataRef.class, "android.app.ActivityThread$CreateServiceData");
        @FieldInfo(name = "token")
        public static FieldRefDef<IBinder> token;
        @FieldInfo(name = "info")
        public static FieldRefDef<ServiceInfo> info;
    }
}
