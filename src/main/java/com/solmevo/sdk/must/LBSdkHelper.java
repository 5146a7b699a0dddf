/*
 * Sets up the SDK inside each app process when the host Application's attachBaseContext and
 * onCreate run, choosing from the process name and the installed-version state whether to start
 * the plugin manager, install a replacement callback on ActivityThread's mH handler, enable crash
 * reporting, load extra jars through SdkManager and start the background service. One shared
 * instance holds the process name given to init, a cached hook decision and the flag that both
 * attachBaseContext and onCreate return. Calls must come in order: getInstance, then init, then
 * attachBaseContext, then onCreate.
 */
package com.solmevo.sdk.must;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.solmevo.sdk.debug.LBSdkCrashHandlerManager;
import com.solmevo.sdk.debug.PreferencesHelper;
import com.solmevo.sdk.must.androidref.android.app.ActivityThreadRef;
import com.solmevo.sdk.must.androidref.android.os.HandlerRef;
import com.solmevo.sdk.must.base.BaseUtil;
import com.solmevo.sdk.must.base.BwbxUtilHelper;
import com.solmevo.sdk.must.base.CrashHandler;
import com.solmevo.sdk.must.base.GlobalSettingsHelper;
import com.solmevo.sdk.must.base.SdkManager;
import com.solmevo.sdk.must.base.VersionManager;
import com.solmevo.sdk.must.utils.Utils;
import com.solmevo.sdk.must.utils.Xlog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

public class LBSdkHelper {
    private static final String TAG = LBSdkHelper.class.getSimpleName();
    private static final boolean DEBUG = true;

    /**
     * Method ids accepted by callMust.
     */
    private static final int METHOD_DISABLE = 1;
    private static final int METHOD_GETHOSTPACKAGEINFO = 2;

    /**
     * Null means needHook has not decided yet; the first call stores the result for the life of
     * the process.
     */
    private Boolean mNeedHook = null  ;
    private final Context mContext;
    private final PluginManagerWrapper mPluginManagerWrapper;

    private String mProcessName;

    /**
     * Set only on the paths where the host's own attachBaseContext is expected to run; onCreate
     * returns this value unchanged.
     */
    private boolean execOldAttachBaseContext = false;

    private static LBSdkHelper sMe;

    private LBSdkHelper(Context context) {
        mContext = context;
        mPluginManagerWrapper = PluginManagerWrapper.getInstance(mContext);
    }

    /**
     * Only the context from the first call is kept; later calls get the same instance whatever
     * context they pass.
     */
    public static LBSdkHelper getInstance(Context context) {
        synchronized (LBSdkHelper.class) {
            if (sMe == null) {
                sMe = new LBSdkHelper(context);
            }
        }
        return sMe;
    }

    /**
     * Must be called before attachBaseContext, because the later methods call endsWith and
     * contains on this name.
     */
    public void init(String processName) {
        mProcessName = processName;
    }

    /**
     * Returns true only when running on a VM, or in a process that needs no hook, is not an SDK
     * process and has no pending new version, for example the main process of a freshly installed
     * build.
     */
    public synchronized boolean attachBaseContext(Application app, Context base) {
        SdkManager manager = SdkManager.getInstance(mContext);
        manager.init(mProcessName);
        boolean isVm = Utils.runningOnVm(base);
        if (!isVm) {
            if(DEBUG) {
                Xlog.i(TAG, "attachBaseContext: needHook %s", needHook());
            }
            if (needHook()) {
                // The ":lbcore" process always gets crash reporting; other hooked processes use
                // CrashHandler instead.
                if (mProcessName.endsWith(":lbcore")) {
                    initCrashReport(true);
                } else {
                    CrashHandler.getInstance().init(mContext, mProcessName);
                }
                manager.load("lbvmrt.jar", mProcessName);
                mPluginManagerWrapper.attachBaseContext(app, base);
            } else {
                if (isLBProcess()) {
                    if (!mProcessName.endsWith(":lebian.bugreport")) {
                        initCrashReport(true);
                    }
                    // The Samsung callback is installed only on API 24 or later and only in the
                    // ":lbmain" process.
                    boolean isSamsung = Build.VERSION.SDK_INT >= 24
                        && Build.MANUFACTURER.equalsIgnoreCase("samsung");
                    if (mProcessName.endsWith(":lbmain")
                        && isSamsung) {
                        installHCallback(new SamSungCallback(mContext, false));
                    }
                } else {
                    boolean needRestart = hasNewVersion();
                    if (needRestart) { //之前安装了新版本, 需要HOOK掉H的callback并返回true
                        installHCallback(new LBMainHCallback(mContext));
                    } else {
                        ApplicationInfo info = mContext.getApplicationInfo();
                        if (mProcessName.equals(info.processName)) {
                            //移除不属于修复版的插件ProxyProvider, 目前所有版本都需要移除
                            removeProxyProviders(mContext, true);
                            Context context = mContext;
                            String dataPath = context.getApplicationInfo().dataDir;
                            File rootDir = new File(dataPath, "gameplugins");
                            String lastExtractInfo = null;
                            boolean isMissingNewVersion = false;
                            // hasNewVersion was false on this path, so an existing gameplugins
                            // directory is treated as a sign that a downloaded version is missing.
                            if(rootDir.exists()) {
                                if(DEBUG) {
                                    Xlog.d(TAG, "missing new version?");
                                }
                                isMissingNewVersion = true;
                                lastExtractInfo = PreferencesHelper.getString(context,
                                    "lebian_module_extractinfo", "next", null);

                                VersionManager verMgr = VersionManager.getInstance();
                                verMgr.setContext(context);
                                // If the saved extract info cannot be parsed, the plugin directory
                                // is deleted so that nothing from it is used.
                                if (verMgr.parseLocalConfig(lastExtractInfo) == null) {
                                    BaseUtil.deleteDir(rootDir);
                                }
                            }
                            boolean isSamsung = Build.VERSION.SDK_INT >= 24
                                && Build.MANUFACTURER.equalsIgnoreCase("samsung");
                            // On Samsung API 24+ devices the Samsung callback is chosen and
                            // receives the missing-version flag; on other devices MainProcCallback
                            // is installed only when a version is missing.
                            if(isSamsung) {
                                installHCallback(new SamSungCallback(context, isMissingNewVersion));
                            } else if (isMissingNewVersion) {
                                installHCallback(new MainProcCallback(context));
                            }
                        }
                        execOldAttachBaseContext = true;
                    }
                    initCrashReport(false);
                }
            }
        } else {
            execOldAttachBaseContext = true;
        }

        ApplicationInfo info = mContext.getApplicationInfo();
        // Since && binds before ||, this reads as (Bwbx and (main process with a VM or no new
        // version, or a gameplugin process with a new version)) or (not a VM and (a ":lebian"
        // process other than ".base" or ".bugreport", or ":lbmain")). For example, "pkg:lebian.ui"
        // on a real device qualifies whatever the Bwbx state.
        boolean isNeedLoadMainjar = BaseUtil.isBwbx(mContext) && (
            (mProcessName.equals(info.processName)
                && (isVm || !hasNewVersion()))
                || (mProcessName.contains(":platform.gameplugin") && hasNewVersion()))
            || !isVm && (mProcessName.contains(":lebian")
            && !mProcessName.endsWith(":lebian.base") && !mProcessName.endsWith(":lebian.bugreport") || mProcessName.endsWith(":lbmain"));
        if(isNeedLoadMainjar) {
            try {
                if (DEBUG) {
                    Xlog.d(TAG, "load mainjar");
                }
                manager.load("assetsonly.jar", mProcessName);
                // Loading this class right after the jar checks that the jar can be reached; a
                // failure is only printed, and the UI jar is still tried.
                Class.forName("com.solmevo.sdk.main.PromptActivityParcel");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (DEBUG) {
                    Xlog.d(TAG, "load uijar");
                }
                manager.load("lbui.jar", mProcessName);
                Class.forName("com.solmevo.open.PromptActivity");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The UI is started only in the main process of a Bwbx package, either on a real device
        // with no pending new version or on a VM with a small package.
        boolean needLoadUi = BaseUtil.isBwbx(mContext) && mProcessName != null
            && mProcessName.equals(info.processName)
            && ((!isVm && !hasNewVersion()) || (isVm && BaseUtil.isSmallPkg(mContext)));
        String topName = BaseUtil.getTopActivity(mContext);
        if(DEBUG) {
            Xlog.d(TAG, "top:" + topName);
        }
        if (needLoadUi) {
            try {
                // Passing false loads BwbxUI without running its static initialisers; the
                // no-argument init is then called on a new instance.
                Class prcls = Class.forName("com.solmevo.open.BwbxUI", false,
                    mContext.getClassLoader());
                Object obj = prcls.getConstructor(Context.class).newInstance(mContext);
                Method initMeth = prcls.getDeclaredMethod("init", new Class<?>[]{});
                initMeth.setAccessible(true);
                initMeth.invoke(obj, new Object[]{});
            } catch (Exception e){
                e.printStackTrace();
            }
            BwbxUtilHelper.init(mContext, app);
        }

        if (!isVm && mProcessName != null && mProcessName.equals(info.processName)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("startGame", true);
            // startQuery is added only if AUTO_CHECK_NEWVER_ONSTART is on, and that setting
            // defaults to true.
            if (GlobalSettingsHelper.getGlobalBoolean(mContext, "AUTO_CHECK_NEWVER_ONSTART", true)) {
                bundle.putBoolean("startQuery", true);
            }
            manager.startBg(bundle);
            boolean needCancel = GlobalSettingsHelper.getGlobalBoolean(mContext, "TWLOAD_API_CONTROL", false);
            // When TWLOAD_API_CONTROL is off (the default), a cancel request goes to BGService
            // first, followed by a new request with dlsType 2 and downloadingCheck set.
            if (!needCancel && manager.sdkExists()
                && BaseUtil.isBwbx(mContext) && BaseUtil.isSmallPkg(mContext)) {
                //cancel
                try {
                    Intent intent = new Intent("com.solmevo.open.action.bwbxdla");
                    intent.setPackage(mContext.getPackageName());
                    ComponentName componentName = new ComponentName(mContext, "com.solmevo.sdk.main.BGService");
                    intent.setComponent(componentName);
                    intent.putExtra("cancel", true);
                    BaseUtil.startService(intent, mContext);
                    //start
                    Intent startIntent = new Intent("com.solmevo.open.action.bwbxdla");
                    startIntent.setPackage(mContext.getPackageName());
                    ComponentName startComponentName = new ComponentName(mContext, "com.solmevo.sdk.main.BGService");
                    startIntent.setComponent(startComponentName);
                    startIntent.putExtra("dlsType", 2);
                    startIntent.putExtra("downloadingCheck", true);
                    BaseUtil.startService(startIntent, mContext);
                } catch (Exception e) {
                    if (DEBUG) {
                        Xlog.d(TAG, "startService e=" + e);
                    }
                }
            }
        }

        Xlog.d(TAG, "attachBaseContext() end, execOldAttachBaseContext %s", execOldAttachBaseContext);
        return execOldAttachBaseContext;
    }

    /**
     * Starts the plugin manager only in hooked processes that are not on a VM, and returns the
     * flag computed earlier in attachBaseContext.
     */
    public boolean onCreate(Application application) {
        Xlog.d(TAG, "onCreate() start, runningOnVm %s", Utils.runningOnVm(application));

        boolean isVm = Utils.runningOnVm(application);
        if (!isVm) {
            if (needHook()) {
                mPluginManagerWrapper.onCreate(application);
            }
        }
        Xlog.d(TAG, "onCreate() end");
        return execOldAttachBaseContext;
    }

    private void disable(Context context) {
        removeProxyProviders(context, true);
        BaseUtil.getInstance(context).handleComponents(0);
    }

    /**
     * For METHOD_DISABLE args[0] must be a Context; for METHOD_GETHOSTPACKAGEINFO args[1] must be
     * an Integer of flags, e.g. callMust(2, null, 0) returns getHostPackageInfo(0). Any other id,
     * and the disable call, return null.
     */
    public Object callMust(int methodId, Object... args) {
        PackageInfo result = null;
        switch (methodId) {
            case METHOD_DISABLE:
                disable((Context) args[0]);
                break;
            case METHOD_GETHOSTPACKAGEINFO:
                Integer flags = (Integer) args[1];
                result = mPluginManagerWrapper.getHostPackageInfo(flags);
                break;
        }
        return result;
    }

    /**
     * Hooking is needed in ":lbcore" and ":platform.gameplugin" processes, and in the main process
     * once a new version exists. The first call in that main-process case also rewrites the
     * non-SDK providers, and because the result is cached this happens only once.
     */
    private boolean needHook() {
        if (mNeedHook == null) {
            boolean needHook = mProcessName.endsWith(":lbcore") || mProcessName.contains(":platform.gameplugin");
            if (!needHook) {
                ApplicationInfo info = mContext.getApplicationInfo();
                if (mProcessName.equals(info.processName)) {
                    if (hasNewVersion()) {
                        removeProxyProviders(mContext, false);
                        needHook = true;
                    }
                }
            }
            mNeedHook = needHook;
        }
        return mNeedHook;
    }

    private boolean isLBProcess() {
        return mProcessName.contains(":lebian") || mProcessName.endsWith(":lbmain");
    }

    private boolean hasNewVersion() {
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(mContext);
        return vm.hasNewVersion();
    }
    /**
     * Replaces the mCallback of ActivityThread's mH handler, which lets the callback see the
     * framework's lifecycle messages before the handler does; any failure is only printed.
     */
    private void installHCallback(Handler.Callback callback) {
        try {
            if(DEBUG) {
                Xlog.d(TAG, "installHCallback()");
            }
            Object at = ActivityThreadRef.currentActivityThread();
            if (at != null) {
                Object mH = ActivityThreadRef.mH.get(at);
                if(mH != null) {
                    HandlerRef.mCallback.set(mH, callback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化crash上报
     */
    private void initCrashReport(boolean forLbcore) {
        try {
            // For ":lbcore" reporting is forced on; otherwise ENABLE_CRASH_REPORT decides, with
            // true as its default.
            boolean enableCrashReport = forLbcore
                || GlobalSettingsHelper.getGlobalBoolean(mContext, "ENABLE_CRASH_REPORT", true);
            if (enableCrashReport) {
                LBSdkCrashHandlerManager.getInstance().init(mContext);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ActivityThread:handleBindApplication which need this entries
     */
    protected static void removeProxyProviders(final Context base, boolean isGamePlugin) {
        // The bound application's provider list is not shortened. Each matching ProviderInfo
        // instead has its application package renamed, either providers under the game-plugin
        // proxy prefix or every provider outside the SDK namespaces apart from the support
        // FileProvider.
        Object at = ActivityThreadRef.currentActivityThread();
        if(at != null) {
            Object mBoundApplication = ActivityThreadRef.mBoundApplication.get(at);
            if(mBoundApplication != null) {
                Object providers =
                    ActivityThreadRef.AppBindDataRef.providers.get(mBoundApplication);
                if(providers instanceof List) {
                    for(ProviderInfo info : (List<ProviderInfo>) providers) {
                        if(isGamePlugin) {
                            if (info.name.startsWith("com.excelliance.kxqp.platform.proxy.gameplugin")) {
                                Xlog.d(TAG, "removeProxyProviders: remove %s:%s", info,
                                    info.authority);
                                info.applicationInfo.packageName = "com.lbsdk.removed.x.y.z";
                            }
                        } else if (!info.name.startsWith("com.excelliance")
                            && !info.name.startsWith("com.solmevo")
                            && !info.name.equals("android.support.v4.content.FileProvider")) {
                            Xlog.d(TAG, "removeProxyProviders: remove %s:%s", info,
                                info.authority);
                            info.applicationInfo.packageName = "com.lbsdk.removed.x.y.z";
                        }
                    }
                }
            }
        }
    }
}
