/*
 * Handles the framework's service-creation message in the main process: a service whose class name
 * starts with "com.excelliance." has its original name stored in StubService.sServices under the
 * message's token, and its ServiceInfo name is then changed to StubService.
 */
package com.solmevo.sdk.must;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Message;

import com.solmevo.sdk.must.androidref.android.app.ActivityThreadRef;
import com.solmevo.sdk.must.utils.Xlog;

/**
 * Main-process callback used when a new version seems to be missing. It redirects the SDK's own
 * services to StubService before they are created.
 */
public class MainProcCallback extends LBHCallback {
    private static final String TAG = MainProcCallback.class.getSimpleName();
    private static final boolean DEBUG = true;

    private Context mContext;

    public MainProcCallback(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Null info is never blocked.
     */
    private boolean blockService(ServiceInfo info) {
        return info != null && info.name.startsWith("com.excelliance.");
    }

    @Override
    protected boolean handleCreateService(Message msg) {
        ServiceInfo info = ActivityThreadRef.CreateServiceDataRef.info.get(msg.obj);
        if (info != null) {
            if (blockService(info)) {
                // The mapping is skipped when there is no token, but the service is still renamed.
                Object token = ActivityThreadRef.CreateServiceDataRef.token.get(msg.obj);
                if (token != null) {
                    LBHCallback.StubService.sServices.put(token, info.name);
                }
                if (DEBUG) {
                    Xlog.d(TAG, "change service " + info + " to StubService");
                }
                info.name = LBHCallback.StubService.class.getName();
            }
        }
        return false;
    }

}
