package com.solmevo.sdk.must.androidref.android.content;

import android.os.Bundle;

import com.solmevo.sdk.must.androidref.ClassRefDef;
import com.solmevo.sdk.must.androidref.MethodInfo;
import com.solmevo.sdk.must.androidref.MethodRefDef;

import java.lang.reflect.Method;

public class IContentProviderRef {
    public static Class sClass = ClassRefDef.init(IContentProviderRef.class, "android.content.IContentProvider");
    @MethodInfo(name = "call", value = {String.class, String.class, Bundle.class})
    public static MethodRefDef<Bundle> call;

    static {
        // Direct lookup of call(String, String, Bundle) when the annotation lookup left it null.
        // On failure, call remains null.
        if (call == null) {
            try {
                Class<?> iContentProviderClazz = Class.forName("android.content.IContentProvider");
                Method method = iContentProviderClazz.getDeclaredMethod("call", String.class, String.class, Bundle.class);
                method.setAccessible(true);
                call = new MethodRefDef<Bundle>(method);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
