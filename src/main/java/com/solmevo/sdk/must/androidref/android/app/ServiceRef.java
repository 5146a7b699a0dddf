package com.solmevo.sdk.must.androidref.android.app;

import android.app.Service;
import android.os.IBinder;

import com.solmevo.sdk.must.androidref.ClassRefDef;
import com.solmevo.sdk.must.androidref.FieldInfo;
import com.solmevo.sdk.must.androidref.FieldRefDef;

public class ServiceRef {
    /**
     * Bound by Class object rather than by name. Maps the private mToken and mClassName fields of
     * Service.
     */
    public static Class sClass = ClassRefDef.init(ServiceRef.class, Service.class);
    @FieldInfo(name = "mToken")
    public static FieldRefDef<IBinder> mToken;
    @FieldInfo(name = "mClassName")
    public static FieldRefDef<String> mClassName;
}
