package com.solmevo.sdk.must.androidref.android.os;

import android.os.Handler;

import com.solmevo.sdk.must.androidref.ClassRefDef;
import com.solmevo.sdk.must.androidref.FieldInfo;
import com.solmevo.sdk.must.androidref.FieldRefDef;

public class HandlerRef {
    public static Class sClass = ClassRefDef.init(HandlerRef.class, Handler.class);
    /**
     * Exposes the Handler's private mCallback field for reading or replacing.
     */
    @FieldInfo(name = "mCallback")
    public static FieldRefDef<Handler.Callback> mCallback;
}
