package com.solmevo.sdk.must.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.solmevo.sdk.debug.PreferencesHelper;

import java.io.File;

/**
 * A process-wide singleton that wraps the previous default handler and records crash counts per
 * loaded package and version.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final boolean DEBUG = true;
    private static final String TAG = "GitCrashHandler";
    private static final String FILE_NAME_SUFFIX = ".log";

    /**
     * Created eagerly, so the constructor's log line fires on class load, not on init.
     */
    private static CrashHandler sInstance = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
    private String mPath = null;
    private String filename = null;
    private String errorBuff = null;
    private String procName = null;
    private Context mContext = null;
    private static boolean alreadyHandled = false;
    public static int crashCount;

    private CrashHandler() {
        if (DEBUG) {
            Log.d(TAG, "CrashHandler");
        }
    }

    public static CrashHandler getInstance() {
        return sInstance;
    }

    public void init(Context context, String name) {
        // Keeps the prior default handler before replacing it with this one.
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        mContext = context;
        procName = name;
        String apk = getApkInfo();
        // Only in the main process, and only when a new-version package resolves: the count stored
        // by the last crash is loaded into crashCount. The entry is then deleted, so each stored
        // count is read once.
        if (name != null && name.equals(mContext.getApplicationInfo().processName) && apk != null) {
            crashCount = PreferencesHelper.getInt(mContext, "lebian_module_crash", apk, 0);
            if (DEBUG) {
                Log.d(TAG, "remove " + crashCount);
            }
            PreferencesHelper.remove(mContext, "lebian_module_crash", apk);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // A static flag, so only the first uncaught exception in the process is processed. Later
        // ones return immediately.
        if (alreadyHandled) {
            if (DEBUG) {
                Log.d(TAG, "uncaughtException already handled");
            }
            return;
        }
        alreadyHandled = true;
        try {
            // Counts on top of any value restored in init. For example, a stored 2 plus this crash
            // makes 3.
            crashCount++;
            if (DEBUG) {
                Log.d(TAG, "procName=" + procName + ", crashCount=" + crashCount);
            }
            ex.printStackTrace();
            // Any process other than the main one is killed at once, with no count saved and no
            // report sent.
            if (procName != null && !procName.equals(mContext.getApplicationInfo().processName)) {
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            }
            VersionManager.getInstance().setContext(mContext);
            String gamePath = VersionManager.getInstance().getNewVersionPath();
            if (DEBUG) {
                // Here new File(gamePath) is built before the null check, so a null path throws.
                // That lands in the outer catch, which kills the process.
                Log.d(TAG, "gamePath:" + gamePath + ", exists:" + new File(gamePath).exists());
            }
            if (gamePath != null && new File(gamePath).exists()) {
                String apk = getApkInfo();
                if (apk != null) {
                    // The count is stored under the "package/versionName" key, so the next
                    // main-process init can read it back.
                    PreferencesHelper.putInt(mContext, "lebian_module_crash", apk, crashCount);
                }
                // The crash report goes only when the SDK is present. It is a state-2 intent
                // wrapped in a service intent aimed at BGService, with the target
                // "ReceiverService".
                if (SdkManager.getInstance(mContext).sdkExists()) {
                    Intent intent = new Intent("com.solmevo.open.action.appstate");
                    intent.putExtra("apk", gamePath);
                    intent.putExtra("state", 2);
                    intent.putExtra("crashCount", crashCount);
                    intent.putExtra("pid", android.os.Process.myPid());

                    Intent service = new Intent("com.solmevo.sdk.action.BGService");
                    service.setPackage(mContext.getPackageName());
                    service.setComponent(new ComponentName(mContext, "com.solmevo.sdk.main.BGService"));
                    service.putExtra("target", "ReceiverService");
                    service.putExtra("intent", intent);
                    service.putExtra("extra.lbsdk.hostintent", true);
                    // A failure to start the service is only logged.
                    try {
                        BaseUtil.startService(service, mContext);
                    } catch (Exception e) {
                        if (DEBUG) {
                            Log.d(TAG, "startService:" + e);
                        }
                    }
                }
                // The crash then goes on to the saved handler, or the process is killed.
                if (mDefaultCrashHandler != null) {
                    mDefaultCrashHandler.uncaughtException(thread, ex);
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } else {
                // With no new-version package on disk, the process is killed directly.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        } catch (Exception e) {
            e.printStackTrace();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Returns "packageName/versionName" for the new-version package at the path VersionManager
     * reports. It returns null when there is no path, the package can't be parsed, or it has no
     * application info.
     */
    private String getApkInfo() {
        VersionManager.getInstance().setContext(mContext);
        String gamePath = VersionManager.getInstance().getNewVersionPath();
        if (gamePath != null) {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo info = null;
            try {
                info = pm.getPackageArchiveInfo(gamePath, PackageManager.GET_ACTIVITIES);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (info != null) {
                ApplicationInfo appInfo = info.applicationInfo;
                // Points the parsed application info at the archive path, on API 8 and above.
                if (Build.VERSION.SDK_INT >= 8) {
                    if (appInfo != null) {
                        appInfo.sourceDir = gamePath;
                        appInfo.publicSourceDir = gamePath;
                    }
                }
                if (appInfo != null) {
                    return appInfo.packageName + "/" + info.versionName;
                }
            }
        }
        return null;
    }
}
