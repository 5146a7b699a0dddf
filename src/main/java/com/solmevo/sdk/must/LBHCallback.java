/*
 * A Handler.Callback whose message codes match those of the framework's ActivityThread handler.
 * handleMessage logs each message and sends three of the codes to overridable hooks, which return
 * false by default so the handler still processes the message. StubService stands in for services
 * that a subclass redirects: on creation it restores the recorded original class name, keyed by
 * the service token in sServices, and then stops itself.
 */
package com.solmevo.sdk.must;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.solmevo.sdk.must.androidref.android.app.ServiceRef;
import com.solmevo.sdk.must.utils.Xlog;

import java.util.WeakHashMap;

class LBHCallback implements Handler.Callback {
    private static final boolean DEBUG = Debug.DEBUG;
    private static final String TAG = LBHCallback.class.getSimpleName();
    protected static final int LAUNCH_ACTIVITY = 100;
    protected static final int CREATE_SERVICE = 114;
    protected static final int BIND_SERVICE = 121;
    protected static final int SERVICE_ARGS = 115;
    protected static final int RELAUNCH_ACTIVITY = 126;

    private Context mContext;

    public LBHCallback(Context context) {
        mContext = context;
    }



    /**
     * Gives readable labels for logs only; unknown codes come back as their number.
     */
    private String codeToString(int code) {
        switch (code) {
            case BIND_SERVICE:
                return "SVC-BIND_SERVICE";
            case CREATE_SERVICE:
                return "SVC-CREATE_SERVICE";
            case SERVICE_ARGS:
                return "SVC-SERVICE_ARGS";
            case LAUNCH_ACTIVITY:
                return "ACT-LAUNCH_ACTIVITY";
            case RELAUNCH_ACTIVITY:
                return "ACT-RELAUNCH_ACTIVITY";
        }
        return Integer.toString(code);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (DEBUG) {
            Xlog.d(TAG, "handleMessage: msg %s : %s", codeToString(msg.what), msg);
        }
        switch (msg.what) {
            case LAUNCH_ACTIVITY:
                return handleLaunchActivity(msg);
            case RELAUNCH_ACTIVITY:
                return handleReLaunchActivity(msg);
            case CREATE_SERVICE:
                return handleCreateService(msg);
        }
        return false;
    }

    /**
     * Default hooks decline, so the framework handles the message unchanged.
     */
    protected boolean handleCreateService(Message msg) {
        return false;
    }

    protected boolean handleLaunchActivity(Message msg) {
        return false;
    }

    protected boolean handleReLaunchActivity(Message msg) {
        return false;
    }

    /**
     *
     * 中转站
     */
    public final static class StubService extends Service {
        private static final String TAG = "StubService";
        /**
         * Maps a service token to the original service class name. Entries are added when a
         * service is redirected here and are removed in onCreate; weak keys let entries for
         * discarded tokens drop out.
         */
        static final WeakHashMap<Object, String> sServices = new WeakHashMap<Object, String>();

        public StubService() {
            super();
            if (DEBUG) {
                Xlog.d(TAG, "StubService()");
            }
        }

        @Override
        public void onCreate() {
            if (DEBUG) {
                Xlog.d(TAG, "StubService: onCreate()");
            }

            // 替换回原来的名字
            Object token = ServiceRef.mToken.get(this);
            // Without a recorded entry for this token, the class name stays as StubService's.
            if (token != null) {
                String origin = sServices.remove(token);
                if (origin != null) {
                    Xlog.d(TAG, TAG + ": found orig name = " + origin);
                    ServiceRef.mClassName.set(this, origin);
                }
            }

            // Stops the substituted service as soon as it is created, so it does no work.
            stopSelf();
        }

        @Override
        public int onStartCommand(Intent intent, int flag, int startId) {
            if (DEBUG) {
                Xlog.d(TAG, TAG + ": onStartCommand intent = " + intent);
            }
            // Tells the system not to restart the service if its process is killed.
            return Service.START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            if (DEBUG) {
                Xlog.d(TAG, TAG + ": onBind intent = " + intent);
            }
            // Binding clients receive no interface from the substitute.
            return null;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (DEBUG) {
                Xlog.d(TAG, TAG + ": onDestroy()");
            }
        }
    }

}
