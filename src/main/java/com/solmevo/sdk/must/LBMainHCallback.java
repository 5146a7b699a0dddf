/*
 * Specialises the handler hooks. On CREATE_SERVICE it renames any service whose class lacks a
 * fixed package prefix to StubService, after recording the original name under the service token.
 * On LAUNCH_ACTIVITY it hands one specific activity class to the plugin manager and consumes the
 * message. Every other case returns false, so the framework carries on with the data as it now
 * stands.
 */
package com.solmevo.sdk.must;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Message;

import com.solmevo.sdk.must.androidref.android.app.ActivityThreadRef;
import com.solmevo.sdk.must.utils.Xlog;

import java.lang.reflect.Field;

class LBMainHCallback extends LBHCallback {
    private static final boolean DEBUG = Debug.DEBUG;
    private static final String TAG = LBMainHCallback.class.getSimpleName();
    private Context mContext;

    public LBMainHCallback(Context context) {
        super(context);
        mContext = context;
    }


    @Override
    protected boolean handleCreateService(Message msg) {
        // The ServiceInfo in the message is changed in place; returning false lets the framework
        // go on and instantiate StubService instead of the original class.
        Object data = msg.obj;
        ServiceInfo si = ActivityThreadRef.CreateServiceDataRef.info.get(data);
        if (si != null) {
            if (blockService(si)) {
                Object token = ActivityThreadRef.CreateServiceDataRef.token.get(data);
                if (token != null) {
                    StubService.sServices.put(token, si.name); //将插件的实现service的名字记录下来 用于后续的恢复
                }
                Xlog.d(TAG, "change service " + si + " to StubService");
                si.name = StubService.class.getName();
            }
        }
        return false;
    }

    @Override
    protected boolean handleLaunchActivity(Message msg) {
        // Reads the record's intent field by reflection; an intent without a component throws, and
        // that exception is logged and treated as not handled.
        try {
            Object r = msg.obj;
            Field f = r.getClass().getDeclaredField("intent");
            f.setAccessible(true);
            Intent intent = (Intent) f.get(r);
            Xlog.d(TAG, "handleLaunchActivity intent: " + intent);
            if ("com.igexin.sdk.GActivity".equals(intent.getComponent().getClassName())){
                // Returning true keeps the framework from launching this activity itself once the
                // plugin manager has been asked to start it.
                PluginManagerWrapper.getInstance(mContext).startActivity(0,intent);
                return true;
            }
        } catch (Exception e) {
            Xlog.d(TAG, "handleLaunchActivity caught exception:", e);
        }
        return false;
    }

    private boolean blockService(ServiceInfo si) {
        // A null info counts as blocked; otherwise any class name not starting with the prefix is
        // blocked, so a service named org.example.Foo would be redirected.
        return si == null || !si.name.startsWith("com.excelliance.");
    }
}
