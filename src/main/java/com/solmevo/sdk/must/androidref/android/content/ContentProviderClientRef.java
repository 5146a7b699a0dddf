package com.solmevo.sdk.must.androidref.android.content;

import android.content.ContentProviderClient;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.solmevo.sdk.must.androidref.ClassRefDef;
import com.solmevo.sdk.must.androidref.FieldInfo;
import com.solmevo.sdk.must.androidref.FieldRefDef;

import java.lang.reflect.Field;

public class ContentProviderClientRef {
    public static Class sClass = ClassRefDef.init(ContentProviderClientRef.class, ContentProviderClient.class);
    @FieldInfo(name = "mContentProvider")
    public static FieldRefDef<Object> mContentProvider;

    static {
        // If the annotation-driven lookup left the field null, the field is resolved directly.
        // When that also fails, it stays null and the error is only printed.
        if (mContentProvider == null) {
            try {
                Field field = ContentProviderClient.class.getDeclaredField("mContentProvider");
                field.setAccessible(true);
                mContentProvider = new FieldRefDef<Object>(field);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static Bundle call(ContentProviderClient clientInstance, String method, String arg, Bundle extras) throws RemoteException {
        // From API 17 the public call() is used. Below that, the call goes through the wrapped
        // provider object by reflection.
        if (Build.VERSION.SDK_INT >= 17) {
            return clientInstance.call(method, arg, extras);
        } else {
            // Returns null when the underlying provider object is absent. It would throw a
            // NullPointerException if mContentProvider itself could not be resolved.
            Object iContentProvider = mContentProvider.get(clientInstance);
            if (iContentProvider != null) {
                return IContentProviderRef.call.invoke(iContentProvider, new Object[]{method, arg, extras});
            }
            return null;
        }
    }
}
