package com.solmevo.sdk.must.androidref.android.app;

import com.solmevo.sdk.must.androidref.ClassRefDef;
import com.solmevo.sdk.must.androidref.MethodInfo;
import com.solmevo.sdk.must.androidref.StaticMethodRefDef;

public class ActivityManagerNativeRef {
    /**
     * The ClassRefDef.init call is taken to fill the annotated static fields below against the
     * named framework class. Each field is left null if it can't be resolved.
     */
    public static Class sClass = ClassRefDef.init(ActivityManagerNativeRef.class, "android.app.ActivityManagerNative");
    /**
     * Looks up the static getDefault() with no parameters. Callers must handle a null reference.
     */
    @MethodInfo(name = "getDefault", value = {})
    public static StaticMethodRefDef<Object> getDefault;
}
