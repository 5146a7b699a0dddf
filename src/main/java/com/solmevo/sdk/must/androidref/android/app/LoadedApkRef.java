package com.solmevo.sdk.must.androidref.android.app;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;

import com.solmevo.sdk.must.androidref.ClassRefDef;
import com.solmevo.sdk.must.androidref.CtorRefDef;
import com.solmevo.sdk.must.androidref.MethodInfo;
import com.solmevo.sdk.must.androidref.MethodRefDef;

public class LoadedApkRef {

    public static Class sClass = ClassRefDef.init(LoadedApkRef.class, "android.app.LoadedApk");

    /**
     * Same constructor and getIServiceConnection mapping as
     * ActivityThreadRef.PackageInfoRef.ServiceDispatcherRef, but bound to the LoadedApk nested
     * class name.
     */
    public static class ServiceDispatcherRef {
        public static Class sClass = ClassRefDef.init(ServiceDispatcherRef.class, "android.app.LoadedApk$ServiceDispatcher");
        /**
         * The empty name denotes the constructor with (ServiceConnection, Context, Handler, int).
         */
        @MethodInfo(name = "", value = {ServiceConnection.class, Context.class, Handler.class, int.class})
        public static CtorRefDef<Object> ctor;
        @MethodInfo(name = "getIServiceConnection", value = {})
        public static MethodRefDef<Object> getIServiceConnection;
    }
}
