/*
 * Keeps track of a game plugin's current and next version through config files whose paths are
 * stored in shared preferences. parseLocalConfig turns a config file's ginfo element into a
 * GameDetail. enableNext uses it to promote the "next" config: it cancels notifications, asks the
 * plugin manager to enable the package or shows a forced-update prompt, and, once the installed
 * key matches next, deletes the old version and records next as current. A single lazily created
 * instance is shared, and setContext must be called before any method that touches preferences or
 * system services.
 */
package com.solmevo.sdk.must.base;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.solmevo.sdk.must.PluginManagerWrapper;
import com.solmevo.sdk.debug.PreferencesHelper;
import com.solmevo.sdk.must.utils.Xlog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionManager {

	/**
	 * Created on first getInstance call and then reused by every caller.
	 */
	private static VersionManager instance = null;
	/**
	 * Passed to PreferencesHelper, NotificationManager, BaseUtil and the plugin manager, so it
	 * must be set before enableNext, enablePackage, installPackage, getNewVersionPath or
	 * getCurrentDetail runs.
	 */
	private Context context = null;
	private String uid = null;
	private final String TAG = "VersionManager";

	private VersionManager() {
	}

	/**
	 * Synchronized so that two threads making the first call cannot each create their own
	 * instance.
	 */
	public static synchronized VersionManager getInstance() {
		if (instance == null) {
			instance = new VersionManager();
		}
		return instance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Returns null for a null path, an absent file or empty content. Otherwise it returns a
	 * GameDetail built from the last ginfo element, or null if there is none.
	 */
	public GameDetail parseLocalConfig(String configPath) {
		if (configPath == null)
			return null;
		File configData = new File(configPath);
		if (!configData.exists()) {
			return null;
		}
		// read config
		Xlog.d(TAG, "parseLocalConfig:" + configPath);
		// A read error is caught and leaves the builder empty, so the method then returns null.
		StringBuilder sb = new StringBuilder();
		FileInputStream in;
		try {
			in = new FileInputStream(configData);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = 0;
			// Copies the file in 1024-byte chunks and stops when read reports end of stream.
			while ((len = in.read(buf)) > 0) {
				bytes.write(buf, 0, len);
			}
			in.close();
			// The bytes are decoded only once all are collected, so a multi-byte UTF-8 character
			// split across two chunks still decodes correctly.
			sb.append(bytes.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String result = sb.toString();
		if (result == null || result.length() == 0)
			return null;
		ByteArrayInputStream input = null;
		try {
			if (result != null && !result.trim().equals("")) {
				input = new ByteArrayInputStream(
						result.getBytes());
			}
		} catch (Exception e) {
			Xlog.d(TAG, "parseLocalConfig e" + e);
			e.printStackTrace();
			return null;
		}
		XmlPullParser parser = Xml.newPullParser();
		GameDetail detail = null;
		try {
			parser.setInput(input, "UTF-8");
			int eventType = parser.getEventType();
			// Walks every parser event, but only a ginfo start tag, matched case-insensitively,
			// does any work. A later ginfo replaces the detail built from an earlier one.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if (tagName.equalsIgnoreCase("ginfo")) {
						String key = parser.getAttributeValue(null, "key"); //签名id
						String id = parser.getAttributeValue(null, "id"); //游戏id
						String version = parser.getAttributeValue(null,
								"version");
						String gameLib = parser.getAttributeValue(null, "abbr");
						String savePath = parser.getAttributeValue(null,
								"savepath");
						String url = parser.getAttributeValue(null, "url");// 主下载地址
						String urlBk = parser.getAttributeValue(null, "urlBk");//备用下载地址
						String urlBkSecond = parser.getAttributeValue(null,
								"urlbksecond");//备用下载地址2
						String patch = parser.getAttributeValue(null, "patch");//是否差分包
						String omd5 = parser.getAttributeValue(null, "omd5");//原包md5
						String nmd5 = parser.getAttributeValue(null, "nmd5");//新包md5
						String dmd5 = parser.getAttributeValue(null, "dmd5");//差分包md5
						String size = parser.getAttributeValue(null, "size");//包大小
						String expomd5 = parser.getAttributeValue(null,
								"expomd5");//扩展包原包md5
						String expdmd5 = parser.getAttributeValue(null,
								"expdmd5");//扩展包差分包md5
						String expnmd5 = parser.getAttributeValue(null,
								"expnmd5");//扩展包新包md5
						String expsize = parser.getAttributeValue(null,
								"expsize");//扩展包大小
						String expurl = parser.getAttributeValue(null,
								"expurl");//扩展包url
						String expurlbk = parser.getAttributeValue(null,
								"expurlbk");//扩展包备用url
						String expsavepath = parser.getAttributeValue(null,
								"expsavepath");//扩展包保存路径
						String exppatch = parser.getAttributeValue(null,
								"exppatch");//扩展包是否patch
						// A missing size or expsize becomes "0" so that Long.parseLong in the
						// GameDetail call does not fail on null.
						if (size == null)
							size = "0";
						if (expsize == null)
							expsize = "0";
						String flagStr = parser.getAttributeValue(null, "flag");
						int flag = 0;
						if(flagStr != null){
							// A non-numeric flag, patch or exppatch value throws
							// NumberFormatException. The generic catch below handles it, and the
							// method returns the detail from any earlier ginfo, or null.
							flag = Integer.parseInt(flagStr);
						}
						String ntfTitle = parser.getAttributeValue(null,
								"ntftitle");//push的title
						String ntfMsg = parser.getAttributeValue(null,
								"ntfmsg");//push的内容
						String level = parser.getAttributeValue(null,
								"level");
						// A missing level or metaversion defaults to "1".
						if (level == null)
							level = "1";
						String metaVersion = parser.getAttributeValue(null,
								"metaversion");//差分包meta文件的版本号 
						if (metaVersion == null)
							metaVersion = "1";
						
						String gfupStr = parser.getAttributeValue(null, "gfup");
						boolean gfUp = false;
						// gfup, adl, install, predl and prepay are true only for the exact value
						// "1"; any other value or an absent attribute gives false.
						if("1".equals(gfupStr)){
							gfUp = true;
						}
						
						int ptch = 0;
						if (patch != null && patch.length() > 0) {
							ptch  = Integer.parseInt(patch);
						}
						
						int expptch = 0;
						if(exppatch != null){
							expptch = Integer.parseInt(exppatch);
						}
						
						boolean autodl = false;
						String adl = parser.getAttributeValue(null, "adl");
						if(adl != null && adl.equals("1")){
							autodl = true;
						}
						
						boolean isInstall = false;
						
						String inst = parser.getAttributeValue(null, "install");
						if(inst != null && inst.equals("1")){
							isInstall = true;
						}
						
						boolean preDownload = false;
						String predl = parser.getAttributeValue(null, "predl");
						if(predl != null && predl.equals("1")){
							preDownload = true;
						}
						
						// Unlike the other switches, sign defaults to true and becomes false only
						// when the attribute is present and not "1".
						boolean sign = true;
						String sigResult = parser.getAttributeValue(null, "sign");
						if(sigResult != null){
							sign = sigResult.equals("1");
						}
						
						boolean prepay = false;
						String prepayStr = parser.getAttributeValue(null, "prepay");
						if("1".equals(prepayStr)){
							prepay = true;
						}
						
						// When savepath is missing or its file is absent, the path is derived from
						// the config path. For example, "/d/config/g.xml" becomes "/d/jar/g.xml",
						// and replacing the text after the last dot gives "/d/jar/g.odex.jar".
						String pluginBinPath = savePath;
						if (pluginBinPath == null || !new File(pluginBinPath).exists()) {
							pluginBinPath = configPath.replace("/config/",
									"/jar/");
							pluginBinPath = pluginBinPath.substring(0,
									pluginBinPath.lastIndexOf('.'))
									+ ".odex.jar";
							// If the derived jar is also absent, the attribute value is restored,
							// even when it is null.
							if (!new File(pluginBinPath).exists()) {
								pluginBinPath = savePath;
							}
						}
						Log.d(TAG, "gameId="+id+" version="+version+" level="+level+" gameLib="+gameLib);
						detail = new GameDetail(id, gameLib, url, urlBk, urlBkSecond,
								pluginBinPath, configPath, Long.parseLong(size),
								version, level, metaVersion, gfUp, ptch, omd5, nmd5, dmd5,
								autodl, flag, ntfTitle, ntfMsg, isInstall, preDownload, sign,
								expomd5, expdmd5, expnmd5, Long.parseLong(expsize),
								expurl, expurlbk, expsavepath, expptch, prepay);
						
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				eventType = parser.next();
			}
			// Reached at END_DOCUMENT. The detail variable only ever holds a fully built
			// GameDetail, so the error paths below return the last complete one or null.
			input.close();
			return detail;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return detail;
	}

	/**
	 * Reads the current key through getNewVersionPath, not the next key.
	 */
	public boolean hasNewVersion() {
		String next = getNewVersionPath();
		return next != null;
	}

	/**
	 * Promotes the config stored under the next key. It returns early when that config cannot be
	 * parsed, is marked preDownload, or has no existing saved file.
	 */
	public void enableNext() {
		String next = PreferencesHelper.getString(context, "lebian_module_extractinfo", K_NEXT,
				null);
		Xlog.d(TAG, "enableNext next:" + next);
		GameDetail detail = parseLocalConfig(next);
		// 判断是否是静默下载
		boolean downloadFinishedNotified = PreferencesHelper
				.getBoolean(context, "lebian_module_extractinfo",
						"dlfnotifyed", false);
		NotificationManager mngr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (downloadFinishedNotified) {
			// 如果是静默下载的增量包，则取消通知并清除标记
			mngr.cancelAll();
			PreferencesHelper.putBoolean(context,
					"lebian_module_extractinfo", "dlfnotifyed", false);
		}
		
		if (detail == null || detail.preDownload || detail.savePath == null
				|| !new File(detail.savePath).exists()) {
			return;
		}
		
		// Together with the branch above, this means notifications have been cancelled on every
		// path that gets past the early return.
		if(!downloadFinishedNotified){
			mngr.cancelAll();
		}

		String current = PreferencesHelper.getString(context,
				"lebian_module_extractinfo", K_CURR, null);
		if (current != null && !detail.isInstall) {
			GameDetail currentDetail = parseLocalConfig(current);
			// When next and current name the same config and the stored nmd5 equals that config's
			// nmd5, the pending preinstall, installed and next keys are cleared and nothing is
			// installed.
			if (next.equals(current)) {
				// 待安装的小包md5存放在PreferencesHelper
				String newVerMd5 = PreferencesHelper.getString(context,
						"lebian_module_extractinfo", "nmd5", null);
				if (newVerMd5 != null && newVerMd5.equals(currentDetail.nmd5)) {
					PreferencesHelper.remove(context,
							"lebian_module_extractinfo", K_PREINST);
					PreferencesHelper.remove(context,
							"lebian_module_extractinfo", K_INSTALLED);
					PreferencesHelper.remove(context,
							"lebian_module_extractinfo", "next");
					return;
				}
			}
		}

		boolean installed = false;
		//安装小包文件， 清理其他游戏相关数据
		String preinst = PreferencesHelper.getString(context,
				"lebian_module_extractinfo", K_PREINST, null);
		String inst = PreferencesHelper.getString(context,
				"lebian_module_extractinfo", K_INSTALLED, null);
		if(!detail.isInstall){
			// Next already staged as preinstall leads to enablePackage. Next already recorded as
			// installed does nothing. Otherwise, only a forceUpdate config raises the prompt.
			if(next.equals(preinst)){
				enablePackage(next);
			}else if(! next.equals(inst)){
				if(detail.forceUpdate){
					if(BaseUtil.isForeground(context)){
						String topAct = BaseUtil.getTopActivity(context);
						Xlog.d(TAG, "top:"+topAct);
						// Skipped when the top activity name contains "NextChapter", so the prompt
						// is not opened over itself.
						if(topAct != null && !topAct.contains("NextChapter")){
							Intent intent = new Intent("com.solmevo.open.action.startPromptActivity");
							intent.putExtra("dialogtype", 8);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
									Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.setPackage(context.getPackageName());
							context.startActivity(intent);
							BaseUtil.killGameProcesses(context);
						}
					}
				}
			}
			// Read again because enablePackage may have just stored next under K_INSTALLED.
			String inst1 = PreferencesHelper.getString(context,
					"lebian_module_extractinfo", K_INSTALLED, null);
			installed = next.equals(inst1);
		}
		
		// Cleanup runs only after the installed key matches next. The old directory is the parent
		// folder of the current config, and unless current already is next, it is deleted before
		// current is moved to next.
		if (installed) {
			PreferencesHelper.remove(context, "lebian_module_extractinfo",
					K_PREINST);
			PreferencesHelper.remove(context, "lebian_module_extractinfo",
					K_INSTALLED);
			// Always true here, because installed is set only inside the !detail.isInstall branch.
			if (!detail.isInstall) {
				
				if (current != null && !current.equals(next)) {
					File dir = new File(current).getParentFile();
					if (dir != null) {
						Xlog.d(TAG, "enableNext: deleteDir="+dir.getAbsolutePath());
						BaseUtil.deleteDir(dir); // delete old version
					}
				}
				PreferencesHelper.remove(context, "lebian_module_extractinfo",
						"next");
				PreferencesHelper.putString(context,
						"lebian_module_extractinfo", K_CURR, next);
				// Clears the cached update query result and the last notify date so checks restart
				// for the newly current version.
				PreferencesHelper.remove(context, "lebian_module_gameinfo",
						"queryUpdateResult");
				PreferencesHelper.remove(context, "lebian_module_userinfo",
						"lastNotifyDate");
			}
		}
	}

	/**
	 * On a return value of 1, it clears the preinstall key, records newVer as installed and
	 * enables the overlay. enableNext passes the next config path as newVer, which is what makes
	 * its installed comparison succeed.
	 */
	public void enablePackage(String newVer){
		int retV = PluginManagerWrapper.getInstance(context)
				.enablePackage(0, context.getPackageName(), 0);
		Log.d(TAG, "enpkg="+retV);
		if (retV == 1) {
			PreferencesHelper.remove(context, "lebian_module_extractinfo", K_PREINST);
			// save the new config
			PreferencesHelper.putString(context, "lebian_module_extractinfo",
					K_INSTALLED, newVer);
			OverlayManager.getInstance(context).enableOverlay();
		}else{
			Intent intent = new Intent("com.solmevo.open.action.startPromptActivity");
			intent.putExtra("dialogtype", 8);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setPackage(context.getPackageName());
			context.startActivity(intent);
			BaseUtil.killGameProcesses(context);
		}
	}
	
	/**
	 * Same success handling as enablePackage, but it installs from pluginBinPath; on failure,
	 * preferences stay unchanged and no prompt is shown.
	 */
	public void installPackage(String newVer, String pluginBinPath){
		int retV = PluginManagerWrapper.getInstance(context)
				.installPackage(0, pluginBinPath, 0x10002);
		Log.d(TAG, "inst="+retV);
		if (retV == 1) {
			PreferencesHelper.remove(context, "lebian_module_extractinfo", K_PREINST);
			// save the new config
			PreferencesHelper.putString(context, "lebian_module_extractinfo",
					K_INSTALLED, newVer);
			OverlayManager.getInstance(context).enableOverlay();
		}
	}
	
	/**
	 * These flag values are distinct single bits, so they can be combined with OR in one int and
	 * tested with AND.
	 */
	public static final int PERMIT_MOBILE_UPDATE = 0x8000;
	public static final int UPDATED_HINT = 0x40000;
	public static final int F_DEFAULT = 0x0;
	public static final int F_SHOW_NOTIFY = 0x1;
	public static final int F_WIFI_AUTO_DOWNLOAD = 0x8;
	public static final String K_INSTALLED = "installed";
	public static final String K_CURR = "current";
	public static final String K_NEXT = "next";
	public static final String K_PREINST = "preinstall";
	public static final int PATCH_TYPE_APK = 0;
	public static final int PATCH_TYPE_BIN = 1;
	public static final int PATCH_TYPE_FILE = 2;
	public static final int PICKLVL = 3;
	public static final int UPDATE_WIFI = 0x10000;
	public static final int UPDATE_MOBILE = 0x20000;
	public static final int F_NOTIFY_CLEARABLE = 0x2;
	public static final int F_NOWIFI_DOWNLOAD = 0x4;
	// flag : 自动下载
	// | full/patch
	// | wifi/mobile
	public static final int UF_AUTO_DLOAD = 1;
	public static final int UF_WIFI = 2;
	public static final int UF_FULL_PACKAGE = 4;
	private static final String APK_SUFFIX = ".odex.jar";
	// download status define
	public static final int DS_IDLE = 0, DS_DONE = 1, DS_ONGOING = 2;
	public static final int F_UPGRADE_NOTIFICATION = 0x4000;

	private Object mGetUserSync = new Object();
	/**
	 * Public and mutable, so any caller holding the shared instance can change it.
	 */
	public int pickRetryCount = 1;

	/**
	 * Returns the saved file path of the current config only when that file exists and the config
	 * is not marked install; otherwise it returns null.
	 */
	public String getNewVersionPath() {
		String curr = PreferencesHelper.getString(context, "lebian_module_extractinfo", K_CURR,
				null);
		GameDetail detail = parseLocalConfig(curr);
		if (detail != null && detail.savePath != null
				&& new File(detail.savePath).exists() && !detail.isInstall) {
			return detail.savePath;
		}

		return null;
	}

	/**
	 * Same check as getNewVersionPath without the install test, returning the whole parsed detail.
	 */
	public GameDetail getCurrentDetail() {
		String curr = PreferencesHelper.getString(context, "lebian_module_extractinfo", K_CURR,
				null);
		GameDetail detail = parseLocalConfig(curr);
		if (detail != null && detail.savePath != null
				&& new File(detail.savePath).exists()) {
			return detail;
		}
		return null;
	}
}
