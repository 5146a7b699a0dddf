/*
 * Reads version codes from the installed or an extracted APK, unpacks archives and background
 * images, finds, stops and kills this app's own processes and services, switches manifest
 * components on and off, and wraps SharedPreferences. Instance methods use the context captured by
 * the first getInstance call, while static helpers take a context on each call.
 * getRunningVersionCode and handleComponents both read the "lebian_module_extractinfo"/"current"
 * preference and pass it to VersionManager.parseLocalConfig to find a saved APK path. Hidden
 * platform classes and a GameUtil class are reached by reflection, and failures there are caught,
 * so callers get defaults such as 0, "", null or false instead of exceptions.
 */
package com.solmevo.sdk.must.base;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.solmevo.sdk.debug.PreferencesHelper;
import com.solmevo.sdk.must.utils.Xlog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BaseUtil {
	public final static String TAG = "BaseUtil";
	/**
	 * Lazily created singleton; it keeps the context of the first caller for the life of the
	 * class, and contexts passed later are ignored.
	 */
	private static BaseUtil instance;
	private Context mContext;
    
    private BaseUtil(Context ctx) {
    	mContext = ctx;
	}

	/**
	 * Synchronized so two threads cannot each build an instance; only the first ctx is stored.
	 */
	public synchronized static BaseUtil getInstance(Context ctx) {
		if(instance == null) {
			instance = new BaseUtil(ctx);
		}
		return instance;
	}

	/**
	 * Uses getObbDir on API 11 and above; if that yields nothing, builds the path by hand from
	 * mounted external storage. Example: package com.example gives
	 * "<external>/Android/obb/com.example". Returns "" when neither source is available.
	 */
	public static String getObbPath(Context context) {
        String obbfileDir = "";
        if (Build.VERSION.SDK_INT >= 11 && context.getObbDir()!=null) {
            obbfileDir = context.getObbDir().getPath();
        }
        if (obbfileDir==null || obbfileDir.length()<=0) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                StringBuffer sb = new StringBuffer(Environment.getExternalStorageDirectory().getPath());
                sb.append("/Android/obb/").append(context.getPackageName());
                obbfileDir = sb.toString();
            }
        }
        return obbfileDir;
    }
    
    public String getRunningVersionCode() {
    	return getRunningVersionCode(false);
    }

	public String getRunningVersionCode(boolean ignoreMetaData) {
		return getRunningVersionCode(ignoreMetaData, false);
	}

    /**
     * Uses the extracted APK whose savePath is recorded in preferences, otherwise the installed
     * APK. The int result is turned into a string, so "0" means no version could be read.
     */
    public String getRunningVersionCode(boolean ignoreMetaData, boolean getFromAssets) {
    	String versionCode = "";
    	GameDetail detail = VersionManager.getInstance().parseLocalConfig(PreferencesHelper.getString(mContext, "lebian_module_extractinfo", "current", null));
    	if (detail!=null && detail.savePath!=null)  {
    		versionCode = String.valueOf(getVerCodeFromApk(detail.savePath, ignoreMetaData, getFromAssets));
    	} else {
            versionCode = String.valueOf(getVerCodeFromApk(mContext.getPackageResourcePath(), ignoreMetaData, getFromAssets));
        }
        return versionCode;
    }
    
    public int getVerCodeFromApk(String path) {
        return getVerCodeFromApk(path, false);
    }

	public int getVerCodeFromApk(String path, boolean ignoreMetaData) {
		return getVerCodeFromApk(path, ignoreMetaData, false);
	}

    /**
     * Tries up to three sources in order, each only while the result is still 0 or less: the asset
     * file when getFromAssets is set, then the "LEBIAN_VERCODE" meta-data unless ignoreMetaData is
     * set, then the manifest versionCode. Example: an asset holding "120" returns 120 without
     * asking PackageManager; with no asset and meta-data 0, the manifest value is returned.
     */
    public int getVerCodeFromApk(String path, boolean ignoreMetaData, boolean getFromAssets) {
		int versionCode = 0;

		if (getFromAssets) {
			InputStream inputStream = null;
			BufferedReader br = null;
			InputStreamReader isr = null;
			ZipFile zipFile = null;
			try {
				// The installed APK is read through AssetManager, where the path is relative to
				// assets. Any other archive is opened as a zip, where the same file sits under
				// "assets/".
				if (path.equals(mContext.getPackageResourcePath())) {
					inputStream = mContext.getAssets().open("lebian/LEBIAN_VERCODE.MF");
					isr = new InputStreamReader(inputStream, "UTF-8");
					br = new BufferedReader(isr);
					// Only the first line is parsed. An empty file gives a null line, and
					// surrounding spaces also make Integer.valueOf throw NumberFormatException,
					// which is caught below.
					String line = br.readLine();
					versionCode = Integer.valueOf(line);
				} else {
					zipFile = new ZipFile(path);
					ZipEntry entry = zipFile.getEntry("assets/lebian/LEBIAN_VERCODE.MF");
					if (entry != null) {
						inputStream = zipFile.getInputStream(entry);
						br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
						String line = br.readLine();
						versionCode = Integer.valueOf(line);
					}
				}
			} catch (IOException | NumberFormatException e) {
				// Any read or parse failure resets the value to 0 so that the PackageManager
				// fallbacks below still run.
				versionCode = 0;
			} finally {
				// Each resource is closed on its own and close errors are ignored, so one failed
				// close does not stop the others.
				if (br!=null) {
					try {
						br.close();
					} catch (IOException e) {
					}
				}
				if (isr!=null) {
					try {
						isr.close();
					} catch (IOException e) {
					}
				}
				if (inputStream!=null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
				if (zipFile!=null) {
					try {
						zipFile.close();
					} catch (IOException e) {
					}
				}
			}
		}

        try {
            // Also reached directly when getFromAssets is false, because versionCode starts at 0.
            if (versionCode <= 0) {
				// getPackageArchiveInfo returns null for a file it cannot parse; the next
				// dereference then throws, the catch below swallows it, and the method returns 0.
				PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(path,
						PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);

				if (!ignoreMetaData) {
					Bundle metaData = info.applicationInfo.metaData;
					if (metaData != null) {
						versionCode = metaData.getInt("LEBIAN_VERCODE", 0);
					}
				}

				// The manifest versionCode is used when the meta-data is missing, not positive, or
				// ignored.
				if (versionCode <= 0) {
					versionCode = info.versionCode;
				}
            }
        } catch (Exception e) {
        }
        return versionCode;
    }
    
    /**
     * Calls the hidden android.os.SystemProperties.get(key, "") by reflection. A missing property
     * and any reflection failure both give "", so the result is never null.
     */
    public static String getString(String key) {
    	Object res = "";
		Method get;
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			get = clazz.getDeclaredMethod("get", String.class,String.class);
			get.setAccessible(true);
			res = get.invoke(null, key, "");
		} catch (Exception e) {
		}
		return res == null ? "" : (String) res;
    }
    
    /**
     * Because an empty value and a missing property both come back as "", def is returned in
     * either case.
     */
    public static String getString(String key, String def){
    	String result = getString(key);
    	return result.equals("") ? def : result;
    }
    
    /**
     * Deletes depth-first and stops at the first child that fails, returning false and leaving the
     * rest of the tree in place. If list() returns null, the directory is treated as empty and
     * deleted directly. A plain file is deleted as is.
     */
    public static boolean deleteDir(File dir) {  
        if (dir.isDirectory()) {  
            String[] children = dir.list();  
            if (children != null) {
                for (int i=0; i<children.length; i++) {  
                    boolean success = deleteDir(new File(dir, children[i]));  
                    if (!success) {  
                    	return false;  
                    }  
                }  
            }
        }  
        return dir.delete();  
    }
	
	/**
	 * Removes only the direct children whose names contain "lebian_main_background_normal", which
	 * covers the files written by unzipPictureInApkToLocal. Delete results are ignored and
	 * subdirectories are not entered.
	 */
	public static void deletePicturesInDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children!=null) {
				for (int i=0; i<children.length; ++i) {
					if (children[i].contains("lebian_main_background_normal")) {
						new File(dir, children[i]).delete();
					}
				}
			}
		}
	}
	
	/**
	 * Streams the file in 1024-byte chunks and returns the digest as 32 lowercase hex characters.
	 * Returns null for a null or empty path, a missing file, or any read or digest error.
	 */
	public static String computeFileMd5(String filePath){
		if( filePath == null || filePath.length() == 0) return null;
		File file = new File(filePath);
		if( !file.exists() ) return null;
		byte[] b = new byte[1024];
		FileInputStream fis = null;
		
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(file);
			int length;
			while((length = fis.read(b, 0, 1024)) != -1){
				md5.update(b, 0, length);
			}
			
			byte[] digest = md5.digest();
			StringBuffer strBuffer = new StringBuffer();
			for( int i = 0; i < digest.length; i++){
				// Adding 0x100 always produces three hex digits, and substring(1) drops the
				// leading 1 so each byte gives exactly two. Example: byte 0x0a becomes 0x10a, then
				// "10a", then "0a".
				strBuffer.append(Integer.toString((digest[i]&0xff) + 0x100, 16).substring(1) );
			}
			return strBuffer.toString();	
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
		return null;
	}
	
	/**
	 * 解压APK，获取文件按path组织形式归档到文件夹
	 * @throws IOException 
	 */
	public static void unZipFile(File apkFile, String path) throws IOException {
		// A trailing separator lets path + entry name form a child path by plain concatenation.
		if (!path.endsWith(File.separator)) {
			path += File.separator;
		}
		
		// The trailing separator keeps the prefix check from matching a sibling directory.
		// Example: base "/data/out/" does not prefix "/data/out2/x".
		String canonicalBase = new File(path).getCanonicalPath() + File.separator;
		ZipFile zipFile = new ZipFile(apkFile);
		Enumeration<? extends ZipEntry> zList = zipFile.entries();
		ZipEntry ze = null;
		byte[] buf = new byte[1024];
		while(zList.hasMoreElements()){
			ze = zList.nextElement();
			// Entries that resolve outside the base, such as names containing "../", are skipped
			// without any error.
			if (!isInsideDir(canonicalBase, path + ze.getName())) {
				continue;
			}
			if (ze.isDirectory()) {
				String dirstr = path + ze.getName();
				File f = new File(dirstr);
				// mkdir creates only the last level of the path; parents of file entries are
				// created by mkdirs below.
				f.mkdir();
				continue;
			}
			new File(path + ze.getName()).getParentFile().mkdirs();
			// Data is copied into a ".tmp" sibling first. An existing file under the final name is
			// replaced only after the copy completes, through delete and rename. The rename result
			// is not checked.
			OutputStream os = new BufferedOutputStream(new FileOutputStream(path + ze.getName() + ".tmp"));
			InputStream is = new BufferedInputStream(zipFile.getInputStream(ze));
			int readLen = 0;
			while ((readLen = is.read(buf, 0, 1024)) != -1) {
				os.write(buf, 0, readLen);
			}
			os.flush();
			os.close();
			is.close();
			//重命名
			File fResult = new File(path + ze.getName());
			fResult.delete();
			new File(path + ze.getName() + ".tmp").renameTo(fResult);
		}
		zipFile.close();
	}

	/**
	 * getCanonicalPath resolves ".." and symbolic links before the prefix comparison, so the check
	 * applies to the real target location.
	 */
	private static boolean isInsideDir(String canonicalBase, String filePath) throws IOException {
		String canonicalTarget = new File(filePath).getCanonicalPath();
		return canonicalTarget.startsWith(canonicalBase);
	}
	
	/**
	 * Looks only at processes that run under this app's uid. With isLike, a process matches if its
	 * name ends with processName, for example ":remote"; otherwise the name must be equal. Only
	 * the first match is killed, then true is returned. The method returns false when nothing
	 * matches or an exception occurs.
	 */
	public boolean killProcessByName(String processName, boolean isLike) {
    	try {
    		int uid = Process.myUid();
    		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
    		List<RunningAppProcessInfo> runningAppsList = am.getRunningAppProcesses();
    		for(Iterator<RunningAppProcessInfo> iterator = runningAppsList.iterator(); iterator.hasNext();) {
    			RunningAppProcessInfo runningAppInfo = iterator.next();
    			if (runningAppInfo.uid == uid) {
    				if ((isLike && runningAppInfo.processName.endsWith(processName)) || (!isLike && runningAppInfo.processName.equals(processName))) {
    					Xlog.d(TAG, "alive " + runningAppInfo.processName + ", pid=" + runningAppInfo.pid);
    					Process.killProcess(runningAppInfo.pid);
    					return true;
    				}
    			}
    		}
    	} catch(Exception e) {
    		e.printStackTrace();
    	}
    	return false;
    }

	/**
	 * Loads GameUtil without initializing it, then gets its instance through "getIntance" (spelled
	 * as in that class). setContext is called before checkCache, so the instance has a context
	 * when the check runs. Any failure is only printed.
	 */
	public static void checkCache(Context context, boolean checkCurrVer) {
		try {
			Xlog.d(TAG, "checkCache enter");
			Class<?> clazz = Class.forName("com.solmevo.sdk.main.GameUtil", false, context.getClassLoader());

			Method mgetIntance = clazz.getDeclaredMethod("getIntance");
			mgetIntance.setAccessible(true);
			Object object = mgetIntance.invoke(null);

			Method msetContext = clazz.getDeclaredMethod("setContext", Context.class);
			msetContext.setAccessible(true);
			msetContext.invoke(object, context);

			Method checkCache = clazz.getDeclaredMethod("checkCache", boolean.class);
			checkCache.setAccessible(true);
			checkCache.invoke(object, checkCurrVer);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When VersionManager reports no new version, the installed app's own assets are checked for
	 * "tryflag"; otherwise the new version's APK is searched for "assets/tryflag". A missing file
	 * or any error leaves the result false.
	 */
	public static boolean isSmallPkg(Context context) {
		boolean smallPkg = false;
		VersionManager vManager = VersionManager.getInstance();
		vManager.setContext(context);
		if (!vManager.hasNewVersion()) {
            try {
                // open succeeds only if the asset exists. The stream is closed at once because
                // only its presence matters.
                context.getAssets().open("tryflag").close();
                smallPkg = true;
            } catch (IOException e) {
            }
        } else {
			String apkPath = vManager.getNewVersionPath();
			Xlog.d(TAG, "isSmallPkg filePath:"+ apkPath);
            if (apkPath!=null && new File(apkPath).exists()) {
                try {
                    ZipFile zipFile = new ZipFile(apkPath);
                    ZipEntry entry = zipFile.getEntry("assets/tryflag");
					Xlog.d(TAG, "isSmallPkg entry:"+ entry);
                    if (entry != null) {
                        smallPkg = true;
                    }
                    zipFile.close();
                } catch (Exception e) {
                }
            }
        }
		return smallPkg;
	}

    public static String getTopActivity(Context context) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for a single task; an empty list gives null.
		List<RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
		if (!runningTaskInfos.isEmpty()) {
		    return runningTaskInfos.get(0).topActivity.getClassName();
        }
		return null;
	}

	/**
	 * Returns true only when the top task's activity belongs to this app's package.
	 */
	public static boolean isTopActivity(Context context) {
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
		if (!runningTaskInfos.isEmpty()) {
			String runPackageName = runningTaskInfos.get(0).topActivity.getPackageName();
			Xlog.d(TAG, "runPackageName=" + runPackageName);
			if (runPackageName.length() > 0 && runPackageName.equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads ActivityThread.mActivities for this process and returns the first record whose
	 * "paused" field is false. When several activities are unpaused, the map's iteration order
	 * decides which is returned. Returns null when none qualify or reflection fails.
	 */
	public static Activity getTopActivity() {
		Class activityThreadClass;
		try {
			activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod(
					"currentActivityThread").invoke(null);
			Field activitiesField = activityThreadClass
					.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			Map activities = (Map) activitiesField.get(activityThread);
			for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    Activity activity = (Activity) activityField.get(activityRecord);
                    return activity;
                }
            }
		} catch (Exception e) {
			Xlog.d(TAG, "getTopActivity");
			e.printStackTrace();
		}
		return null;
    }

    /**
     * Returns every activity recorded in this process, paused or not. If reflection fails partway
     * through, the activities collected before the failure are still returned.
     */
    public static List<Activity> getTopActivitys() {
        List<Activity> list = new ArrayList<Activity>();
		Class activityThreadClass;
		try {
			activityThreadClass = Class.forName("android.app.ActivityThread");
			Object activityThread = activityThreadClass.getMethod(
					"currentActivityThread").invoke(null);
			Field activitiesField = activityThreadClass
					.getDeclaredField("mActivities");
			activitiesField.setAccessible(true);
			Map activities = (Map) activitiesField.get(activityThread);
			for (Object activityRecord : activities.values()) {
				Class activityRecordClass = activityRecord.getClass();
				Field activityField = activityRecordClass.getDeclaredField("activity");
				activityField.setAccessible(true);
				Activity activity = (Activity) activityField.get(activityRecord);
				list.add(activity);
			}
		} catch (Exception e) {
            Xlog.d(TAG, "getTopActivitys");
			e.printStackTrace();
		}
        return list;
	}

	/**
	 * Finishes each activity that getTopActivitys returns. An empty list does nothing.
	 */
	public static void finishActivitys() {
        List<Activity> list = getTopActivitys();
        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            Activity gactivity = (Activity)iterator.next();
			Xlog.d(TAG, "gactivity:" + gactivity);
            gactivity.finish();
        }
    }

	/**
	 * Stops services first, using the same exclusions, and then kills every same-uid process
	 * except those whose names contain ":lebian." or end with ":lbcore" or ":lbmain". The calling
	 * process is not exempt: if its name matches none of the exclusions, it is killed too.
	 */
	public static void killGameProcesses(Context context) {
		try {
			stopGameServices(context);
			int uid = Process.myUid();
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningAppProcessInfo> runningAppsList = am.getRunningAppProcesses();
			for(Iterator<RunningAppProcessInfo> iterator = runningAppsList.iterator(); iterator.hasNext();) {
				RunningAppProcessInfo info = iterator.next();
				if (info.uid==uid) {
					Xlog.d(TAG, "alive " + info.processName + ", pid=" + info.pid);
					// skip the :lebian.*, :lbcore and :lbmain processes
					if (info.processName.contains(":lebian.")
							|| info.processName.endsWith(":lbcore")
							|| info.processName.endsWith(":lbmain")) {
						continue;
					} else {
						Process.killProcess(info.pid);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks up to 3000 running services and stops each same-uid service outside the excluded
	 * processes, using an explicit component intent. Exceptions are swallowed without logging.
	 */
	public static void stopGameServices(Context context) {
		try {
			int uid = Process.myUid();
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			List<RunningServiceInfo> runningServicesList = am.getRunningServices(3000);
			for(Iterator<RunningServiceInfo> iterator = runningServicesList.iterator(); iterator.hasNext();) {
				RunningServiceInfo info = iterator.next();
				if (info.uid==uid
						&& !info.process.contains(":lebian.") && !info.process.endsWith(":lbcore") && !info.process.endsWith(":lbmain")) {
					Intent intent = new Intent();
					intent.setComponent(info.service);
					context.stopService(intent);
					Xlog.d(TAG, "stop services in pid=" + info.pid + ", pname=" + info.process);
				}
			}
		} catch(Exception e) {}
	}

	/**
	 * Defaults dataType to 1.
	 */
	public static void switchToDownloadFullRes(Context context) {
		switchToDownloadFullRes(context, 1);
	}

	/**
	 * Defaults the extra data to null.
	 */
	public static void switchToDownloadFullRes(Context context, int dataType) {
		switchToDownloadFullRes(context, dataType, null);
	}

	/**
	 * Loads GameUtil through the application class loader. The method is invoked with a null
	 * receiver, so it must be static there.
	 */
	public static void switchToDownloadFullRes(Context context, int dataType, Bundle data) {
		Xlog.d(TAG, "switchToDownloadFullRes enter");
		try {
			Class<?> clazz = Class.forName("com.solmevo.sdk.main.GameUtil", false, getClassLoader(context));
			Method meth = clazz.getDeclaredMethod("switchToDownloadFullRes", new Class[]{Context.class, int.class, Bundle.class});
			meth.setAccessible(true);
			meth.invoke(null, new Object[]{context, dataType, data});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the global flag "USE_BWBX", which defaults to false.
	 */
	public static boolean isBwbx(Context context) {
		return GlobalSettingsHelper.getGlobalBoolean(context, "USE_BWBX", false);
	}

	/**
	 * Prefers the application context's class loader and falls back to the given context's loader
	 * when getApplicationContext returns null.
	 */
	public static ClassLoader getClassLoader(Context base) {
		ClassLoader classLoader = null;
		if (base.getApplicationContext()!=null)
			classLoader = base.getApplicationContext().getClassLoader();
		else
			classLoader = base.getClassLoader();
		return classLoader;
	}

	/**
	 * Counts as foreground when the top task's package is this app, one of three fixed other
	 * packages, or when the top class name contains "GrantPermissionsActivity". On LOLLIPOP and
	 * above, the top task is checked only after a same-uid process reports IMPORTANCE_FOREGROUND.
	 * Below LOLLIPOP, the top task is checked directly.
	 */
	public static boolean isForeground(Context context) {
		boolean isForeground = false;

		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) { // in 5.0
			// getRunningTasks() is deprecated in 5.0 and above
			int uid = Process.myUid();
			List<RunningAppProcessInfo> runningAppsList = am.getRunningAppProcesses();
			for(Iterator<RunningAppProcessInfo> iterator = runningAppsList.iterator(); iterator.hasNext();) {
				RunningAppProcessInfo info = iterator.next();
				if (info.uid==uid) {
					if (info.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						// The top task is re-queried for each foreground same-uid process, and the
						// loop ends at the first match.
						List<RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
						if (!runningTaskInfos.isEmpty()) {
							ComponentName topComponent = runningTaskInfos.get(0).topActivity;
							String runPackageName = topComponent.getPackageName();
							if (runPackageName.equals(context.getPackageName())
									|| runPackageName.equals("com.gionee.gsp")
                                    || runPackageName.equals("com.xiaomi.gamecenter.sdk.service")
                                    || runPackageName.equals("com.huawei.gamebox")
									|| topComponent.getClassName().contains("GrantPermissionsActivity")) {
								isForeground = true;
								Xlog.d(TAG, "is forwardground pkg=" + runPackageName);
								break;
							} else {
								Xlog.d(TAG, "top=" + topComponent.getClassName() + ", pkg=" + runPackageName);
							}
						}
					}
				}
			}
		} else {
			List<RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
			if (!runningTaskInfos.isEmpty()) {
				ComponentName topComponent = runningTaskInfos.get(0).topActivity;
				String runPackageName = topComponent.getPackageName();
				if (runPackageName.equals(context.getPackageName())
                        || runPackageName.equals("com.gionee.gsp")
                        || runPackageName.equals("com.xiaomi.gamecenter.sdk.service")
                        || runPackageName.equals("com.huawei.gamebox")
						|| topComponent.getClassName().contains("GrantPermissionsActivity")) {
					isForeground = true;
					Xlog.d(TAG, "is forwardground pkg=" + runPackageName);
				} else {
					Xlog.d(TAG, "top=" + topComponent.getClassName() + ", pkg=" + runPackageName);
				}
			}
		}

		if (!isForeground)
			Xlog.d(TAG, "is not forwardground");
		return isForeground;
	}

	/**
	 * The mode is remembered in "comp_flag", and a repeat of the same mode returns before
	 * PackageManager is touched. The flag is written before the work, so a later failure still
	 * leaves the mode recorded as applied.
	 */
	public void handleComponents(int mode) {
        int compFlag = PreferencesHelper.getInt(mContext, "lebian_module_base", "comp_flag", -1);
        if (compFlag==mode) {
            return;
        }
        PreferencesHelper.putInt(mContext, "lebian_module_base", "comp_flag", mode);

        // Example: mode 2 gives COMPONENT_ENABLED_STATE_DISABLED. Any other mode, such as 1, gives
        // COMPONENT_ENABLED_STATE_DEFAULT, which is the manifest's own state.
        final int target = mode == 2 ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
        Xlog.d(TAG, "handleComponents flag=" + mode);
        String pkgname = mContext.getPackageName();
        String mainpkg = mContext.getApplicationInfo().processName;
        PackageManager pm = mContext.getPackageManager();
        Set<String> notifyset = new HashSet<>();
        if (pm != null) {
            // Services that are reachable through these system actions and run in the main process
            // are collected into notifyset so they are never toggled.
            String[] actions = new String[] {
                    "android.service.notification.NotificationListenerService", // NOTIFICATION_SERVICE
                    "android.accessibilityservice.AccessibilityService", // ACCESSIBILITY_SERVICE
                    "android.accounts.AccountAuthenticator", // ACCOUNT_SERVICE
            };
            for (String action : actions) {
                List<ResolveInfo> notifyList = pm.queryIntentServices(new Intent(action), PackageManager.GET_RESOLVED_FILTER);
                for (ResolveInfo info : notifyList) {
                    if (info.serviceInfo != null && pkgname.equals(info.serviceInfo.packageName)
                            && mainpkg.equals(info.serviceInfo.processName)) {
                        notifyset.add(info.serviceInfo.name);
                        Xlog.d(TAG, "skip " + info.serviceInfo.name);
                    }
                }
            }
            // Device-admin receivers in the main process are added to the same skip set.
            actions = new String[] {
                    "android.app.action.DEVICE_ADMIN_ENABLED", // DEVICE_POLICY_SERVICE
            };
            for (String action : actions) {
                final List<ResolveInfo> policyList = pm.queryBroadcastReceivers(new Intent(action), PackageManager.GET_RESOLVED_FILTER);
                for (ResolveInfo info : policyList) {
                    if (info.activityInfo != null && pkgname.equals(info.activityInfo.packageName)
                            && mainpkg.equals(info.activityInfo.processName)) {
                        notifyset.add(info.activityInfo.name);
                        Xlog.d(TAG, "skip " + info.activityInfo.name);
                    }
                }
            }
            PackageInfo mainPackageInfo = null;
            PackageInfo packageInfo = null;
            try {
                // GET_DISABLED_COMPONENTS lists components disabled in an earlier run, so a later
                // mode can set them back to DEFAULT.
                mainPackageInfo = pm.getPackageInfo(pkgname, PackageManager.GET_RECEIVERS
                        | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_DISABLED_COMPONENTS);
                // If the preference is missing or cannot be parsed, packageInfo stays null and the
                // keep-sets stay empty, so in mode 2 every eligible component is disabled.
                String packagePath = PreferencesHelper.getString(
                        mContext, "lebian_module_extractinfo", "current", null);
                if (packagePath != null) {
                    GameDetail detail = VersionManager.getInstance().parseLocalConfig(packagePath);
                    packagePath = (detail!=null && detail.savePath != null) ? detail.savePath : null;
                    if(packagePath != null) {
                        packageInfo = pm.getPackageArchiveInfo(packagePath, PackageManager.GET_RECEIVERS
                                | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Set<String> receiverClz = new HashSet<>();
            Set<String> servicesClz = new HashSet<>();
            Set<String> providerClz = new HashSet<>();
            // Collects names declared by the extracted APK, leaving out the two excluded prefixes.
            // The sets below use these names to keep matching components enabled.
            if(packageInfo != null) {
                if(packageInfo.receivers != null) {
                    for (ActivityInfo info : packageInfo.receivers) {
                        if (info.name.startsWith("com.excelliance") || info.name.startsWith("com.solmevo")) {
                            continue;
                        }
                        receiverClz.add(info.name);
                    }
                }
                if(packageInfo.services != null) {
                    for (ServiceInfo info : packageInfo.services) {
                        if (info.name.startsWith("com.excelliance") || info.name.startsWith("com.solmevo")) {
                            continue;
                        }
                        servicesClz.add(info.name);
                    }
                }
                if(packageInfo.providers != null) {
                    for (ProviderInfo info : packageInfo.providers) {
                        if (info.name.startsWith("com.excelliance") || info.name.startsWith("com.solmevo")) {
                            continue;
                        }
                        providerClz.add(info.name);
                    }
                }


            }
            // Each installed component that is not excluded gets the target state. When disabling,
            // a component that runs in the main process and is also declared in the extracted APK
            // keeps DEFAULT. Example in mode 2: receiver X in the main process and in both APKs
            // becomes DEFAULT; receiver Y only in the installed APK becomes DISABLED.
            if (mainPackageInfo != null) {
                try {
                    if (mainPackageInfo.receivers != null) {
                        for (ActivityInfo info : mainPackageInfo.receivers) {
                            if (info.name.startsWith("com.excelliance") || info.name.startsWith("com.solmevo")) {
                                continue;
                            }
                            if (notifyset.contains(info.name)) {
                                continue;
                            }
                            if(info.name.startsWith("com.igexin.")  && info.processName.endsWith(":pushservice")) { //兼容推送的多进程
                                continue;
                            }

                            ComponentName componentName = new ComponentName(pkgname, info.name);
                            int temp = target;
                            if(temp == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                                if(mainpkg.equals(info.processName) && receiverClz.contains(info.name)) {
                                    temp = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                                }
                            }
                            Xlog.d(TAG, "handle " + info.name+", newState="+temp);
                            // DONT_KILL_APP applies the change without the system stopping this
                            // app.
                            pm.setComponentEnabledSetting(componentName, temp, PackageManager.DONT_KILL_APP);
                        }
                    }
                    if (mainPackageInfo.services != null) {
                        for (ServiceInfo info : mainPackageInfo.services) {
                            if (info.name.startsWith("com.excelliance") || info.name.startsWith("com.solmevo")) {
                                continue;
                            }
                            if (notifyset.contains(info.name)) {
                                continue;
                            }
                            if(info.name.startsWith("com.igexin.")  && info.processName.endsWith(":pushservice")) { //兼容推送的多进程
                                continue;
                            }
                            ComponentName componentName = new ComponentName(pkgname, info.name);
                            int temp = target;
                            if(temp == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                                if(mainpkg.equals(info.processName) && servicesClz.contains(info.name)) {
                                    temp = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                                }
                            }
                            Xlog.d(TAG, "handle " + info.name+", newState="+temp);
                            pm.setComponentEnabledSetting(componentName, temp, PackageManager.DONT_KILL_APP);
                        }
                    }
                    if (mainPackageInfo.providers != null) {
                        for (ProviderInfo info : mainPackageInfo.providers) {
                            if (info.name.startsWith("com.excelliance") || info.name.startsWith("com.solmevo")) {
                                continue;
                            }
                            // Providers skip FileProvider by name. notifyset is not checked for
                            // providers.
                            if (info.name.equals("android.support.v4.content.FileProvider")) {
                                continue;
                            }
                            if(info.name.startsWith("com.igexin.")  && info.processName.endsWith(":pushservice")) { //兼容推送的多进程
                                continue;
                            }
                            ComponentName componentName = new ComponentName(pkgname, info.name);
                            int temp = target;
                            if(temp == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                                if(mainpkg.equals(info.processName) && providerClz.contains(info.name)) {
                                    temp = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
                                }
                            }
                            Xlog.d(TAG, "handle " + info.name+", newState="+temp);
                            pm.setComponentEnabledSetting(componentName, temp, PackageManager.DONT_KILL_APP);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes files in the obb directory whose names end with the package name plus ".obb".
     * Example: "main.5.com.example.obb" matches for com.example. When the obb path is "",
     * listFiles returns null and nothing is deleted.
     */
    public void delOldObb() {
    	String pkgname = mContext.getPackageName();
    	String obbDir = getObbPath(mContext);
    	File dir = new File(obbDir);
    	File[] listFiles = dir.listFiles();
    	if (listFiles!=null) {
    		for (File f:listFiles) {
    			if (f.getName().endsWith(pkgname + ".obb")) {
    				f.delete();
    			}
    		}
    	}
    }

    /**
     * Each instance holds one SharedPreferences and one Editor for a single file. Writes are
     * staged and then committed synchronously, with at most three commit attempts.
     */
    public static class SpHelper {

        public static final String SP_LB_MAIN = "lebian_main";
    	public static final String SP_LB_BASE = "lebian_base";
		public static final String SP_LB_CRASH = "excl_lb_crash";
    	public static final String SP_LB_EXTRACTINFO = "excl_lb_extractInfo";
    	public static final String SP_LB_GAMEINFO = "excl_lb_gameInfo";
    	public static final String SP_LB_OVERLAYINFO = "excl_lb_overlayInfo";
    	public static final String SP_LB_USERINFO = "excl_lb_userInfo";
    	public static final String SP_LB_DOMAIN = "excl_lb_domain";

    	private SharedPreferences sp = null;
    	private Editor editor = null;
    	/**
    	 * Counts commit attempts in the current loop and is reset to 0 after every loop.
    	 */
    	int retryCount = 0;

    	public SpHelper(Context context, String spFileName) {
    		// MODE_MULTI_PROCESS on Honeycomb and above makes other processes reload the file when
    		// they open it.
    		sp = context.getSharedPreferences(spFileName,
    				Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    		editor = sp.edit();
    	}
    	
    	/**
    	 * Values of unsupported types, including null, stage nothing, but the commit still runs
    	 * and its result is returned.
    	 */
    	public boolean put(String key, Object value){
    		if(value instanceof Boolean){
    			editor.putBoolean(key, (Boolean) value);
    		}else if(value instanceof Float){
    			editor.putFloat(key, (Float) value);
    		}else if(value instanceof Integer){
    			editor.putInt(key, (Integer) value);
    		}else if(value instanceof Long){
    			editor.putLong(key, (Long) value);
    		}else if(value instanceof String){
    			editor.putString(key, (String) value);
    		}
			boolean success = false;
			do {
				success = editor.commit();
			} while (!success && ++retryCount<3);
			retryCount = 0;
    		return success;
    	}
    	
    	/**
    	 * Keys and values are paired by index and committed together. A values array shorter than
    	 * keys throws ArrayIndexOutOfBoundsException, and extra values are ignored.
    	 */
    	public boolean puts(String[] key, Object[] value){
    		for(int i = 0; i < key.length; i++){
        		if(value[i] instanceof Boolean){
        			editor.putBoolean(key[i], (Boolean) value[i]);
        		}else if(value[i] instanceof Float){
        			editor.putFloat(key[i], (Float) value[i]);
        		}else if(value[i] instanceof Integer){
        			editor.putInt(key[i], (Integer) value[i]);
        		}else if(value[i] instanceof Long){
        			editor.putLong(key[i], (Long) value[i]);
        		}else if(value[i] instanceof String){
        			editor.putString(key[i], (String) value[i]);
        		}
    		}
			boolean success = false;
			do {
				success = editor.commit();
			} while (!success && ++retryCount<3);
			retryCount = 0;
    		return success;
    	}
    	
    	/**
    	 * The runtime type of the default picks the getter, and a null default reads a String.
    	 * Other default types return null without reading.
    	 */
    	public Object get(String key, Object defaultObj){
    		if(defaultObj instanceof Boolean){
    			return sp.getBoolean(key, (Boolean) defaultObj);
    		}else if(defaultObj instanceof Float){
    			return sp.getFloat(key, (Float) defaultObj);
    		}else if(defaultObj instanceof Integer){
    			return sp.getInt(key, (Integer) defaultObj);
    		}else if(defaultObj instanceof Long){
    			return sp.getLong(key, (Long) defaultObj);
    		}else if(defaultObj instanceof String){
    			return sp.getString(key, (String) defaultObj);
    		}else if(defaultObj == null) {
                return sp.getString(key, (String) defaultObj);
    		}
        	return null;
    	}

		public Map<String, ?> getAll() {
			return sp.getAll();
		}

		/**
		 * Clears the whole file with the same three-attempt commit loop; the outcome is not
		 * returned.
		 */
		public void clear() {
			boolean success = false;
			do {
				success = editor.clear().commit();
			} while (!success && ++retryCount<3);
			retryCount = 0;
		}

    	/**
    	 * Same three-attempt loop as clear, for a single key.
    	 */
    	public void remove(String key) {
			boolean success = false;
			do {
				success = editor.remove(key).commit();
			} while (!success && ++retryCount<3);
			retryCount = 0;
    	}
    	
    	public boolean contains(String key) {
    		return sp.contains(key);
    	}
    	
    }

	/**
	 * On O and above, for an app targeting O or later that isForeground does not report as
	 * foreground, the service is started as a foreground service with the extra "startForground"
	 * set to true. If that call throws, a plain startService is tried.
	 */
	public static void startService(Intent service, Context context) {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O && context.getApplicationInfo().targetSdkVersion>=Build.VERSION_CODES.O && !isForeground(context)) {
			try {
				Log.d(TAG, "startForegroundService: ");
				service.putExtra("startForground", true);
				context.startForegroundService(service);
			} catch (Exception e) {
				Xlog.d(TAG, "startForegroundService err");
				e.printStackTrace();
				context.startService(service);
			}
		} else {
			context.startService(service);
		}
	}

	/**
	 * Returns at once if localPath does not exist. Images are taken from drawable-nodpi-v4 first,
	 * and drawable-nodpi is tried only if no "_0.jpg" file resulted.
	 */
	public static void resolveDrawable(String localPath, String dstPath) {
		File uncompressTarget = new File(localPath);
		if (!uncompressTarget.exists()) {
			return;
		}
		// The check looks for "/" while File.separator is appended, and both are "/" on Android.
		if (!dstPath.endsWith("/")) {
			dstPath += File.separator;
		}
		try {
			unzipPictureInApkToLocal(uncompressTarget, "drawable-nodpi-v4", dstPath);
		} catch (IOException e) {
			Log.e("unzip", e.getMessage());
			e.printStackTrace();
		}
		//目标目录下没有lebian_main_background_normal_0.jpg时，尝试解析drawable-nodpi下的内容
		if (!new File(dstPath + "lebian_main_background_normal_0.jpg").exists()) {
			try {
				unzipPictureInApkToLocal(uncompressTarget, "drawable-nodpi", dstPath);
			} catch (IOException e) {
				Log.e("unzip_v4", e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies numbered entries res/<srcPath>/lebian_main_background_normal_<i>.jpg, starting at i =
	 * 0 and stopping at the first gap after index 0. A missing index 0 is skipped. At the gap, the
	 * unnumbered name is also checked.
	 */
	private static void unzipPictureInApkToLocal(File file, String srcPath, String path) throws IOException {
		File f = new File(path);
		if (!f.exists()) {
			f.mkdirs();
		}
		ZipFile zipFile = new ZipFile(file);
		ZipEntry ze = null;
		int i = 0;
		while (true) {
			ze = zipFile.getEntry("res/" + srcPath + "/lebian_main_background_normal_" + i + ".jpg");
			if (ze != null) {
				byte[] buf = new byte[1024];
				{
					f = new File(path + "lebian_main_background_normal_" + i + ".jpg");
					if (f.exists()) {
						// An existing destination file under the same numbered name is removed
						// before the entry is written.
						f.delete();
					}
				}
				OutputStream os = new BufferedOutputStream(new FileOutputStream(path + "lebian_main_background_normal_" + i + ".jpg"));
				InputStream is = new BufferedInputStream(zipFile.getInputStream(ze));
				int readLen = 0;
				while ((readLen = is.read(buf, 0, 1024)) != -1) {
					os.write(buf, 0, readLen);
				}
				os.flush();
				os.close();
				is.close();
			} else {
				//文件名可能为lebian_main_background_normal_0.jpg、lebian_main_background_normal.jpg，接下来尝试检测下第二种
				if (i > 0) {
					ze = zipFile.getEntry("res/" + srcPath + "/lebian_main_background_normal.jpg");
					if (ze != null) {
						byte[] buf = new byte[1024];
						{
							// Removes any copy under the unnumbered name, because the entry is
							// written under a numbered name below.
							f = new File(path + "lebian_main_background_normal.jpg");
							if (f.exists()) {
								f.delete();
							}
						}
						//写入lebian_main_background_normal_0.jpg，已存在时写入序号i
						File f0 = new File(path + "lebian_main_background_normal_0.jpg");
						int outPutFileIndex;
						// The choice depends on the destination folder, which may still hold an
						// older "_0.jpg". Example: entries _0 and _1 were copied, so at i = 2 the
						// unnumbered image is written as "_2.jpg".
						if (!f0.exists()) {
							outPutFileIndex = 0;
						} else {
							outPutFileIndex = i;
						}
						OutputStream os = new BufferedOutputStream(new FileOutputStream(path + "lebian_main_background_normal_" + outPutFileIndex + ".jpg"));
						InputStream is = new BufferedInputStream(zipFile.getInputStream(ze));
						int readLen = 0;
						while ((readLen = is.read(buf, 0, 1024)) != -1) {
							os.write(buf, 0, readLen);
						}
						os.flush();
						os.close();
						is.close();
					}
					// The scan ends after the unnumbered check whether or not that entry was
					// found.
					break;
				}
			}
			i++;
		}
		zipFile.close();
	}
}
