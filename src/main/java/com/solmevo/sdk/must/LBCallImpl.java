/*
 * Sends a method name, a string argument and a Bundle to a component in the caller's own package
 * and returns its Bundle reply, through either a content provider's call or a binder transaction
 * on a bound service. getCallType picks the channel once and caches it: the provider first on API
 * 14+, then the service if it resolves, then the provider on older APIs, else INVALID. The service
 * is bound through hidden ActivityManager APIs reached by reflection, and the calling thread
 * blocks on a ConditionVariable until onServiceConnected stores the binder. The provider client,
 * binder, resolve result and availability are cached under the instance lock, and release drops
 * the client and binder after a provider failure or a service disconnect.
 */
package com.solmevo.sdk.must;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import com.solmevo.sdk.debug.LBSdkCrashHandlerManager;
import com.solmevo.sdk.must.androidref.android.app.ActivityManagerNativeRef;
import com.solmevo.sdk.must.androidref.android.app.ActivityThreadRef;
import com.solmevo.sdk.must.androidref.android.app.IActivityManagerRef;
import com.solmevo.sdk.must.androidref.android.app.LoadedApkRef;
import com.solmevo.sdk.must.androidref.android.content.ContentProviderClientRef;
import com.solmevo.sdk.must.utils.Xlog;

public  class LBCallImpl implements ServiceConnection {
    private static final boolean DEBUG = Debug.DEBUG;
    private static final boolean DEBUG_VV = Debug.DEBUG_VV;
    private static final String TAG = LBCallImpl.class.getSimpleName();
    private static final String CALL_ACTION = "com.excelliance.kxqp.platform.CALL_ACTION";
     private final Context mContext;
     private final String mProvider;
     private final String mService;
     /**
      * Null until the first getCallType, then fixed for the life of the object; release does not
      * reset it, so later calls keep using the same channel.
      */
     private CallType mCallType = null;
     /**
      * Tri-state cache: null means not yet checked; once set it is never cleared.
      */
     private Boolean mAvailable = null;
     private String mCallerProcess = null;


     private boolean mUseUnstableProvider = false;
     private ContentProviderClient mProviderClient = null;


     /**
      * Closed just before each bind and opened by onServiceConnected, so getServiceBinder can wait
      * for the binder to arrive.
      */
     private final ConditionVariable mBindSync = new ConditionVariable();
     private IBinder mServiceBinder = null;
     /**
      * Framework service dispatcher wrapping this connection, built by reflection; reused for
      * later binds and cleared by unbindService.
      */
     private Object mServiceDispatcher = null;
     /**
      * A failed lookup is cached as a ResolveInfo whose serviceInfo is null, so the package
      * manager is queried at most once.
      */
     private ResolveInfo mServiceResolveInfo = null;
    /**
     * Also written first into every service request parcel as the interface token, so it matches
     * the action used to resolve and bind the service.
     */
    private static final String descriptor = CALL_ACTION;

    enum CallType {
        SERVICE, PROVIDER, INVALID
    }

    /**
     * @param provider pass null to disable provider call
     * @param service pass null to disable service call
     * 两种通信方式都能设置。
     * 设置方式：
     *      1.provider 通过manifest配置 并 在对应provider重写call方法
     *      2.service 通过intentFilter 并 通过onTransact处理返回值
     */
    public LBCallImpl(Context context, String provider, String service) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        mContext = context;
        mProvider = provider;
        mService = service;
    }

    /**
     * Only affects the next acquisition of a client, i.e. before the first provider use or after
     * release, and only on API 16+.
     */
    public void useUnstableProvider(boolean unstable) {
        mUseUnstableProvider = unstable;
    }

    /**
     * Example: on API 21 with a provider name whose client cannot be acquired and a service that
     * resolves, the first branch leaves the type null, and the service branch then picks SERVICE.
     * The first call can block about 1.2 s while getProviderClient retries.
     */
    private CallType getCallType() {
        synchronized (this) {
            if (mCallType == null) {
                // This check also acquires and caches the provider client, which call later
                // reuses.
                if (Build.VERSION.SDK_INT >= 14 && getProviderClient() != null) {
                    mCallType = CallType.PROVIDER;
                }
                if (mCallType == null) {
                    if (resolveServiceLocked() != null) {
                        mCallType = CallType.SERVICE;
                    } else if (Build.VERSION.SDK_INT < 14 && getProviderClient() != null) {
                        mCallType = CallType.PROVIDER;
                    } else {
                        mCallType = CallType.INVALID;
                    }
                }
            }
        }
        return mCallType;
    }

    /**
     * Resolves an explicit component in the caller's own package with CALL_ACTION. Callers hold
     * the instance lock; an empty service name returns null without touching the cache.
     */
    private ServiceInfo resolveServiceLocked() {
        if (TextUtils.isEmpty(mService)) {
            return null;
        }
        if (mServiceResolveInfo == null) {
            Intent service = new Intent(CALL_ACTION);
            service.setComponent(new ComponentName(mContext.getPackageName(), mService));
            ResolveInfo ri = mContext.getPackageManager().resolveService(service, 0);
            if (ri != null) {
                mServiceResolveInfo = ri;
            } else {
                mServiceResolveInfo = new ResolveInfo();
                mServiceResolveInfo.serviceInfo = null;
            }
        }
        return mServiceResolveInfo.serviceInfo;
    }

    public boolean isAvailable() {
        synchronized (this) {
            return isAvailableLocked();
        }
    }

    /**
     * 判断当前service是否存在
     * 判断PROVIDER存不存在
     */
    private boolean isAvailableLocked() {
        // PROVIDER counts as available without further checks. SERVICE counts only when it
        // resolves and runs in a process other than the caller's, because getServiceBinder blocks
        // until onServiceConnected; INVALID is never available.
        if (mAvailable == null) {
            boolean available = true;
            if (getCallType() == CallType.SERVICE) {
                if (TextUtils.isEmpty(mCallerProcess)) {
                    try {
                        // The process name is read by reflection first; on failure it is looked up
                        // from the current pid.
                        mCallerProcess = ActivityThreadRef.getProcessName();
                    } catch (Exception e) {
                        mCallerProcess = LBSdkCrashHandlerManager.getProcessName(mContext, android.os.Process.myPid());
                    }
                }
                ServiceInfo si = resolveServiceLocked();
                if (si == null || TextUtils.equals(mCallerProcess, si.processName)) {
                    available = false;
                }
            } else if (getCallType() == CallType.INVALID) {
                available = false;
            }
            mAvailable = available;
        }
        return mAvailable;
    }

    /**
     * Returns null at once when no provider name was given. The lock is reentrant, so this is safe
     * to call inside getCallType's lock.
     */
    private ContentProviderClient getProviderClient() {
        if (mProvider == null) {
            return null;
        }
        Xlog.v(TAG, "getProviderClient: provider %s, client %s", mProvider, mProviderClient);
        synchronized (this) {
            if (mProviderClient == null) {
                Uri content = Uri.parse("content://" + mProvider);
                // Trace: count goes 5, 4, 3, 2, 1, 0, -1, so up to six acquisition attempts with a
                // 200 ms sleep after each failure. If every attempt fails, mProviderClient stays
                // null and the next call repeats the whole loop.
                int count = 5;
                while (true) {
                    ContentProviderClient client = null;
                    if (mUseUnstableProvider && Build.VERSION.SDK_INT >= 16) {
                        client = mContext.getContentResolver().acquireUnstableContentProviderClient(content);
                    } else {
                        client = mContext.getContentResolver().acquireContentProviderClient(content);
                    }
                    if (client == null) {
                        Xlog.w(TAG, "acquireContentProviderClient failed, retry = %s", count);
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                    }
                    count--;
                    if (client != null || count < 0) {
                        mProviderClient = client;
                        break;
                    }
                }
            }
        }
        return mProviderClient;
    }

    /**
     * 通过ActivityManager直接绑定service
     */
    private boolean bindService(Intent service, ServiceConnection conn, int flags) {
        // Binds through IActivityManager instead of Context.bindService, passing the dispatcher's
        // IServiceConnection so the framework delivers callbacks to conn. A null or negative
        // result throws SecurityException, which the catch below turns into a logged false; zero
        // also gives false, and any positive result gives true.
        try {
            if (mServiceDispatcher == null) {
                // API 8 and below keep the dispatcher class in a different framework class, so
                // both the constructor and getIServiceConnection are chosen by SDK level.
                if (Build.VERSION.SDK_INT <= 8) {
                    mServiceDispatcher = ActivityThreadRef.PackageInfoRef.ServiceDispatcherRef.ctor.newInstance(conn, mContext, null, flags);
                } else {
                    mServiceDispatcher = LoadedApkRef.ServiceDispatcherRef.ctor.newInstance(conn, mContext, null, flags);
                }
            }
            Object am = ActivityManagerNativeRef.getDefault.invoke(null);
            Object caller = ActivityThreadRef.getApplicationThread();
            Object sc = null;
            if (Build.VERSION.SDK_INT <= 8) {
                sc = ActivityThreadRef.PackageInfoRef.ServiceDispatcherRef.getIServiceConnection.invoke(mServiceDispatcher, null);
            } else {
                sc = LoadedApkRef.ServiceDispatcherRef.getIServiceConnection.invoke(mServiceDispatcher, null);
            }
            Xlog.d(TAG, "bindService: service %s, sd %s, am %s, caller %s, iconn %s", service, mServiceDispatcher, am, caller, sc);
            Integer res = IActivityManagerRef.bindService(am, caller, null, service, null, sc, flags, mContext.getPackageName());
            if (res == null || res < 0) {
                throw new SecurityException("Not allowed to bind to service " + service + ", res " + res);
            }
            return res != 0;
        } catch (Exception e) {
            Xlog.e(TAG, "bindService error !", e);
        }
        return false;
    }

    /**
     * conn is only logged; the cached dispatcher's IServiceConnection is what gets unbound, and
     * nothing happens if no bind has created one.
     */
    private void unbindService(ServiceConnection conn) {
        try {
            Xlog.d(TAG, "unbindService: conn %s", conn);
            if (mServiceDispatcher != null) {
                Object sc = null;
                if (Build.VERSION.SDK_INT <= 8) {
                    sc = ActivityThreadRef.PackageInfoRef.ServiceDispatcherRef.getIServiceConnection.invoke(mServiceDispatcher, null);
                } else {
                    sc = LoadedApkRef.ServiceDispatcherRef.getIServiceConnection.invoke(mServiceDispatcher, null);
                }
                IActivityManagerRef.unbindService.invoke(ActivityManagerNativeRef.getDefault.invoke(null), sc);
                mServiceDispatcher = null;
            }
        } catch (Exception e) {
            Xlog.e(TAG, "unbindService error !", e);
        }
    }

    /**
     * The instance lock is held while waiting, so other threads using this object wait for the
     * same bind. block() has no timeout, so the caller waits until onServiceConnected runs.
     */
    private IBinder getServiceBinder() {
        Intent service = new Intent(CALL_ACTION);
        service.setComponent(new ComponentName(mContext.getPackageName(), mService));
        Xlog.v(TAG, "getServiceBinder: service %s, intent %s, binder %s", mService, service, mServiceBinder);
        synchronized (this) {
            if (mServiceBinder == null) {
                if (isAvailableLocked()) {
                    // Closing before the bind keeps an open left from an earlier connection from
                    // letting block() return before the new binder is stored.
                    mBindSync.close();
                    boolean bound = bindService(service, this, Context.BIND_AUTO_CREATE);
                    if (!bound) {
                        Xlog.w(TAG, "bindService to %s failed!", service);
                        return null;
                    }
                    mBindSync.block();
                } else {
                    return null;
                }
            }
        }
        return mServiceBinder;
    }

    /**
     * Leaves mCallType and mAvailable cached, so the next call re-acquires a client or rebinds
     * through the same channel.
     */
    public void release() {
        synchronized (this) {
            if (mProviderClient != null) {
                mProviderClient.release();
                mProviderClient = null;
            }
            if (mServiceBinder != null) {
                unbindService(this);
                mServiceBinder = null;
            }
        }
    }

    /**
     * 做传值 和获取返回值的功能
     */
    public Bundle call(String method, String arg, Bundle extra) throws Exception {
        // Falls through to the final exception when the type is INVALID or when no client or
        // binder can be obtained.
        if (getCallType() == CallType.PROVIDER) {
            ContentProviderClient client = getProviderClient();
            if (client != null) {
                try {
                    // On failure the client is released so the next call acquires a fresh one; the
                    // exception is then rethrown unchanged.
                    return ContentProviderClientRef.call(client, method, arg, extra);
                } catch (Exception e) {
                    Xlog.e(TAG, "Provider call failure !", e);
                    release();
                    throw e;
                }
            }
        } else if (getCallType() == CallType.SERVICE) {
            IBinder service = getServiceBinder();
            if (service != null) {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Request layout: interface token, method, arg, then the extra Bundle
                    // (possibly null), all sent as FIRST_CALL_TRANSACTION with flags 0, i.e. a
                    // synchronous call.
                    data.writeInterfaceToken(descriptor);
                    data.writeString(method);
                    data.writeString(arg);
                    data.writeBundle(extra);
                    service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply before the
                    // Bundle is read.
                    reply.readException();
                    return reply.readBundle();
                } catch (RemoteException e) {
                    // Wraps the checked RemoteException in an unchecked one; the finally block
                    // still recycles both parcels.
                    throw new AndroidRuntimeException(e);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }
        }
        throw new AndroidRuntimeException("Call is not supported !!");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Xlog.d(TAG, "onServiceConnected: name %s, service %s", name, service);
        // The binder is stored before the condition opens, so the thread waking in
        // getServiceBinder reads the new value.
        mServiceBinder = service;
        mBindSync.open();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Xlog.d(TAG, "onServiceDisconnected: name %s", name);
        // Besides dropping the binder, this also releases any provider client; the next service
        // call rebinds.
        release();
    }

}
