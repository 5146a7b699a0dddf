/*
 * Catches uncaught Java exceptions process-wide and, when its native library loads, native crashes
 * too, turning each into an LBSdkCrashInfo that is handed to LBSdkCrashReportService through
 * startService. init must run first: it stores the context and process name that reportCrash reads
 * later. It returns before installing anything when no service for the report action resolves in
 * this package, or when the current process is that service's own process. Native crashes come
 * back through reportNativeCrashInfo and share reportCrash with Java exceptions. The static
 * helpers getSystemProperties and buildReportInfo format a plain-text report of device properties,
 * package data and exception fields.
 */
package com.solmevo.sdk.debug;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class LBSdkCrashHandlerManager implements UncaughtExceptionHandler {

	public static final boolean DEBUG = false ;
	public static final String TAG = "DEBUG   ";
	
	
	/**
	 * The same action string is used to resolve the service in init and to build the report intent
	 * in reportCrash.
	 */
	public static final String LBSDK_CRASH_REPORT_SERVICE_ACTION = "com.solmevo.sdk.debug.action.CRASH_REPORT";
	public static final String HU_CRASH_REPORT_SERVICE_ACTION = "com.excelliance.kxqp.platform.action.CRASH_REPORT";
	public static final String LBSDK_CRASH_REPORT_ARG_PROCESSNAME = "extra.crashreport.arg.processname";
	public static final String HU_CRASH_REPORT_ARG_PKGNAME = "extra.crashreport.arg.pkgname";
	public static final String HU_CRASH_REPORT_ARG_PKGVERSION = "extra.crashreport.arg.pkgversion";
	public static final String LBSDK_CRASH_REPORT_ARG_REPORT = "extra.crashreport.arg.report";
	public static final String HU_CRASH_REPORT_ARG_REPORT = "extra.crashreport.arg.report";
	public static final String HU_CRASH_REPORT_ARG_TOMBSTONE = "extra.crashreport.arg.tombstone";
	public static final String LBSDK_CRASH_REPORT_ARG_TOMBSTONE = "extra.crashreport.arg.tombstone";
	
	/**
	 * The pattern gives a 24-hour year-month-day hour:minute:second stamp in the default locale
	 * and time zone.
	 */
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static Method sSystemPropertiesGet = null;
	/**
	 * Set only when System.loadLibrary succeeds in init. It gates every call to the two native
	 * methods, because calling them without the library would throw UnsatisfiedLinkError.
	 */
	private static boolean sNativeLibraryInstalled = false;		
	
	static {
		// android.os.SystemProperties is a hidden class reached through reflection. If the lookup
		// fails, sSystemPropertiesGet stays null and every property read returns its default.
		try {
			Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method method = systemProperties.getDeclaredMethod("get", String.class, String.class);
            method.setAccessible(true);
            sSystemPropertiesGet = method;
		} catch (Exception e) {
			sSystemPropertiesGet = null;
		}
	}	
	
	private static LBSdkCrashHandlerManager sMe;
	/**
	 * The instance is created lazily under the class lock, so concurrent callers get the same
	 * object; init still has to be called on it.
	 */
	public static LBSdkCrashHandlerManager getInstance(){
        synchronized(LBSdkCrashHandlerManager.class){
			if (sMe == null) {
				sMe = new LBSdkCrashHandlerManager();
			}
			return sMe;
        }
	}	
	
	private Context mContext = null;
	private String mProcessName = null;
	/**
	 * Once set, any later call to uncaughtException returns before reporting. Its finally block
	 * still runs, so that call ends the process at once.
	 */
	private boolean mCrashing = false;
	/**
	 * These hold the handlers found at init time. The instanceof checks in init keep this object
	 * from being installed over itself when init runs twice.
	 */
	private UncaughtExceptionHandler mDefaultHandler = null;
	private UncaughtExceptionHandler mMainHandler = null;	
	
	/**
	 * A null context throws IllegalArgumentException. Every other failure path either returns
	 * quietly or is swallowed.
	 */
	public void init(Context context){
		if (context == null) {
			throw new IllegalArgumentException(String.format("Invalid context %s", context));
		}
		mContext = context ;
		// The result is null when the pid is missing from the running-process list. In that case
		// the native library is skipped, and the later name comparison is made against null.
		mProcessName = getProcessName(context, android.os.Process.myPid());
		
        // Processes whose names end in ":lbcore", ":lbmain" or ":lebian.base" never load the
        // native library, so they report only Java exceptions. For example, "pkg:lbmain" is
        // skipped.
        if (mProcessName != null && !mProcessName.endsWith(":lbcore") 
     		   && !mProcessName.endsWith(":lbmain")
     		   && !mProcessName.endsWith(":lebian.base")){
       		try {
    	 		// Any Throwable, including UnsatisfiedLinkError, is swallowed, and
    	 		// sNativeLibraryInstalled then stays false.
    	 		System.loadLibrary("lbcrashhandler");
    	 		sNativeLibraryInstalled = true;
    		} catch (Throwable e) {
    		}
        }  		
		
	    PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(LBSDK_CRASH_REPORT_SERVICE_ACTION);
        intent.setPackage(mContext.getPackageName());
        // The lookup is limited to this app's own package. If no service there declares the
        // action, init returns early and crashes stay with whatever handler was already installed.
        ResolveInfo info = pm.resolveService(intent, 0);
        
        if(info == null || info.serviceInfo == null) {
        	return;
        }
        
        // The report service's own process is not monitored
        if (TextUtils.equals(info.serviceInfo.processName, mProcessName)) {
        	return;
        }

        if (sNativeLibraryInstalled) {
        	// If neither external nor private storage yields a writable directory, the native
        	// client is not initialised, even though the library is loaded.
        	File tmpDir = getTmpDir(context, "lbsdk_tombstones");
			if (tmpDir != null) {
				nativeDbgClientInit(null,  tmpDir.getAbsolutePath(), null);
			}        	
        }
        
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (!(mDefaultHandler instanceof LBSdkCrashHandlerManager)) {
    		// As default handler, this object receives uncaught exceptions from every thread that
    		// has no handler of its own.
    		Thread.setDefaultUncaughtExceptionHandler(this);
        }
        
        mMainHandler = Thread.currentThread().getUncaughtExceptionHandler();
        if (!(mMainHandler instanceof LBSdkCrashHandlerManager)) {
        	// A handler set on a thread takes precedence over the default, so the calling thread
        	// is covered explicitly. For a thread with no handler set, getUncaughtExceptionHandler
        	// returns its ThreadGroup.
        	Thread.currentThread().setUncaughtExceptionHandler(this);
        }        
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		try { 
			if (mCrashing) {
				return;
			}
			mCrashing = true;
			
			int pid = android.os.Process.myPid();
			StringBuilder sb = new StringBuilder();
			sb.append("FATAL EXCEPTION: ").append(t.getName()).append("\n");
			String processName = getProcessName(mContext, pid);
			if (processName != null) 
				sb.append("Process: ").append(processName).append(", ");
			sb.append("PID: ").append(pid);
			Clog_e(TAG, sb.toString(), e);
			
			reportCrash(new LBSdkCrashInfo(e));
		} catch (Throwable ex) {
			try {
				Clog_e(TAG, "Error reporting crash", ex);
			} catch (Throwable ignored) {
			}
		} finally {
			// The finally block runs after a normal report, a failed report or a reentrant return,
			// so this method ends the process on each path.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		}
	}  	
	
	/**
	 * The app-specific external directory is preferred, and the private directory from getDir is
	 * the fallback. A null result means neither directory exists and is writable, and callers then
	 * skip the native work.
	 */
	public static File getTmpDir(Context context, String dirname){
		File dir = context.getExternalFilesDir(dirname);
		if(dir != null) {
			dir.mkdirs();
		}
		// Fall back to the app's private data dir
		if (dir == null || !dir.exists() 
			|| !dir.canWrite()) {
			dir = context.getDir(dirname, Context.MODE_PRIVATE);
			if(dir != null) {
				dir.mkdirs();
			}			
		}
		
		if (dir == null || !dir.exists() 
			|| !dir.canWrite()) {
			return null;
		}		
		
		return dir;
	}
	
	/**
	 * This is a linear scan. It returns null when the list is null or no entry has a matching pid.
	 */
	public static String getProcessName(Context context, int pid) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> lst = am.getRunningAppProcesses();
		if (lst == null) {
			return null;
		}
		for (RunningAppProcessInfo processInfo : lst) {
			if (processInfo != null && processInfo.pid == pid) {
				return processInfo.processName;
			}
		}
		return null;
	}
	
	/**
	 * Any reflection failure, such as a missing method or an access error, also falls back to
	 * defaultValue, so buildReportInfo prints "unknown".
	 */
	public static String getSystemProperties(String key, String defaultValue) {
		try {
			// A null sSystemPropertiesGet makes invoke throw NullPointerException, which is caught,
			// so the default is returned.
			return (String)sSystemPropertiesGet.invoke(null, key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}	

	/**
	 * Every device property line has the form "key:value", with "unknown" when the property can't
	 * be read. A null packageInfo, null applicationInfo or null exception throws
	 * NullPointerException.
	 */
	public static String buildReportInfo(String processName, PackageInfo packageInfo, LBSdkCrashInfo exception) {
        StringWriter w = new StringWriter();
        PrintWriter pw = new PrintWriter(w, false);
		Date date = new Date();
		
		pw.println("---------------------------------------- SYSTEM INFO -----------------------------------");
		pw.print("\n\n");
		pw.println("CrashTime:" + SIMPLE_DATE_FORMAT.format(date));
		pw.println("dalvik.vm.checkjni:" + getSystemProperties("dalvik.vm.checkjni", "unknown"));
		pw.println("debug.checkjni:" + getSystemProperties("debug.checkjni", "unknown"));
		pw.println("debug.assert:" + getSystemProperties("debug.assert", "unknown"));
		pw.println("debug.jni.logging:" + getSystemProperties("debug.jni.logging", "unknown"));
		pw.println("gsm.version.baseband:" + getSystemProperties("gsm.version.baseband", "unknown"));
		pw.println("ro.bootloader:" + getSystemProperties("ro.bootloader", "unknown"));
		pw.println("ro.board.platform:" + getSystemProperties("ro.board.platform", "unknown"));
		pw.println("ro.boot.hardware:" + getSystemProperties("ro.boot.hardware", "unknown"));
		pw.println("ro.build.display.id:" + getSystemProperties("ro.build.display.id", "unknown"));
		pw.println("ro.build.description:" + getSystemProperties("ro.build.description", "unknown"));
		pw.println("ro.build.fingerprint:" + getSystemProperties("ro.build.fingerprint", "unknown"));
		pw.println("ro.build.host:" + getSystemProperties("ro.build.host", "unknown"));
		pw.println("ro.build.id:" + getSystemProperties("ro.build.id", "unknown"));
		pw.println("ro.build.tags:" + getSystemProperties("ro.build.tags", "unknown"));
		pw.println("ro.build.type:" + getSystemProperties("ro.build.type", "unknown"));
		pw.println("ro.build.user:" + getSystemProperties("ro.build.user", "unknown"));
		pw.println("ro.build.date:" + getSystemProperties("ro.build.date", "unknown"));
		pw.println("ro.build.flavor:" + getSystemProperties("ro.build.flavor", "unknown"));
		pw.println("ro.build.version.codename:" + getSystemProperties("ro.build.version.codename", "unknown"));
		pw.println("ro.build.version.incremental:" + getSystemProperties("ro.build.version.incremental", "unknown"));
		pw.println("ro.build.version.release:" + getSystemProperties("ro.build.version.release", "unknown"));
		pw.println("ro.build.version.sdk:" + getSystemProperties("ro.build.version.sdk", "unknown"));
		pw.println("ro.debuggable:" + getSystemProperties("ro.debuggable", "unknown"));
		pw.println("ro.hardware:" + getSystemProperties("ro.hardware", "unknown"));
		pw.println("ro.kernel.android.checkjni:" + getSystemProperties("ro.kernel.android.checkjni", "unknown"));
		pw.println("ro.product.board:" + getSystemProperties("ro.product.board", "unknown"));
		pw.println("ro.product.brand:" + getSystemProperties("ro.product.brand", "unknown"));
		pw.println("ro.product.cpu.abi:" + getSystemProperties("ro.product.cpu.abi", "unknown"));
		pw.println("ro.product.cpu.abi2:" + getSystemProperties("ro.product.cpu.abi2", "unknown"));
		pw.println("ro.product.cpu.abilist32:" + getSystemProperties("ro.product.cpu.abilist32", "unknown"));
		pw.println("ro.product.cpu.abilist64:" + getSystemProperties("ro.product.cpu.abilist64", "unknown"));
		pw.println("ro.product.device:" + getSystemProperties("ro.product.device", "unknown"));
		pw.println("ro.product.manufacturer:" + getSystemProperties("ro.product.manufacturer", "unknown"));
		pw.println("ro.product.model:" + getSystemProperties("ro.product.model", "unknown"));
		pw.println("ro.product.name:" + getSystemProperties("ro.product.name", "unknown"));
		
		//cyanogenmod or 3rd party roms.
		pw.println("ro.cm.version:" + getSystemProperties("ro.cm.version", "unknown"));
		pw.println("ro.cm.display.version:" + getSystemProperties("ro.cm.display.version", "unknown"));
		pw.println("ro.cm.releasetype:" + getSystemProperties("ro.cm.releasetype", "unknown"));	
		
		pw.print("\n\n");
		pw.println("---------------------------------------- EXCEPTION -----------------------------------");
		pw.print("\n\n");
		pw.println("packageName:" + packageInfo.packageName);
		pw.println("processName:" + processName);
		pw.println("VersionCode:" + packageInfo.versionCode);
		pw.println("VersionName:" + packageInfo.versionName);
		// The flags are printed in hex without leading zeros: flags 3 prints "AppFlags:0x3".
		pw.println("AppFlags:0x" + Integer.toHexString(packageInfo.applicationInfo.flags));
		pw.println("exceptionClassName:" + exception.exceptionClassName);
		pw.println("exceptionMessage:" + exception.exceptionMessage);
		pw.println("throwFileName:" + exception.throwFileName);
		pw.println("throwClassName:" + exception.throwClassName);
		pw.println("throwMethodName:" + exception.throwMethodName);
		pw.println("throwMethodName:" + exception.throwMethodName);
		pw.println("throwLineNumber:" + exception.throwLineNumber);
		pw.println("stackTrace:\n" + exception.stackTrace);
        pw.print("\n");	
		
		return w.toString();
	}
	
	/**
	 * The tombstone path is chosen by crash type. For a native crash it is the path the native
	 * code supplied in throwFileName. For a Java crash with the library loaded, the native code
	 * captures a log into "lbsdk_logs". In any other case it stays null.
	 */
	private void reportCrash(LBSdkCrashInfo report) {
		String tombstone = null ;
		if (report.type == LBSdkCrashInfo.TYPE_NATIVE_EXCEPTION) {
			tombstone = report.throwFileName;
		} else if (report.type == LBSdkCrashInfo.TYPE_JAVA_EXCEPTION
					&& sNativeLibraryInstalled) {
			File tmpDir = getTmpDir(mContext, "lbsdk_logs");
			if (tmpDir != null) {
				tombstone = nativeDbgCaptureLog(android.os.Process.myPid(), "system:main", tmpDir.getAbsolutePath());
			}			
		}
		
		Intent intent = new Intent(LBSDK_CRASH_REPORT_SERVICE_ACTION);
		intent.setPackage(mContext.getPackageName());
		// The explicit component targets the service class directly, so delivery no longer depends
		// on the resolveService result from init.
		intent.setComponent(new ComponentName(mContext, LBSdkCrashReportService.class.getName()));
		// mProcessName comes from init and may be null, unlike the name freshly looked up in
		// uncaughtException.
		intent.putExtra(LBSDK_CRASH_REPORT_ARG_PROCESSNAME, mProcessName);
		intent.putExtra(LBSDK_CRASH_REPORT_ARG_REPORT, report);
		intent.putExtra(LBSDK_CRASH_REPORT_ARG_TOMBSTONE, tombstone);
		mContext.startService(intent);
	}
	
	/**
	 * 封装了Log.e(String, String, Throwable)
	 * */
	private static int Clog_e(String tag, String msg, Throwable tr){
		// The message and the stack trace go out as one log entry, so they stay together in the
		// log.
		String errMsg = msg + "\n" + Log.getStackTraceString(tr);
		return Log.e(tag, errMsg);
	}
	
	// Called from native code
	private void reportNativeCrashInfo(int code, int signal, String tombstone, String message) {
		
		// throwFileName carries the tombstone path, which reportCrash reads back as the tombstone
		// extra. For signal 11, the message becomes "Signal 11".
		LBSdkCrashInfo report = new LBSdkCrashInfo();
		report.type = LBSdkCrashInfo.TYPE_NATIVE_EXCEPTION;
		report.exceptionClassName = "Native crash";
		report.exceptionMessage = String.format("Signal %d", signal);
		report.throwFileName = tombstone;
		report.throwClassName = "unknown";
		report.throwMethodName = "unknown";
		report.stackTrace = message;
		reportCrash(report);
	}
	
	/**
	 * Both methods run in the lbcrashhandler library, and both call sites check
	 * sNativeLibraryInstalled first.
	 */
	private native void nativeDbgClientInit(String dbgd, String logDir, String logPrefix);
	private native String nativeDbgCaptureLog(int pid, String crashProcName, String logDir);
}
