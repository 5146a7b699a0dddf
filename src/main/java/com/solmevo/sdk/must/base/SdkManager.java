/*
 * Manages the SDK's own jars (vm, main, ui, must) under the app data directory in ".lebiansdk/",
 * using a "newver/" subfolder when Utils.runningOnVm is true. init runs once per process. In the
 * main process it promotes jars staged under "new/<kind>/", handles a reinstall flag by moving an
 * expansion file and clearing stored state, enables the next game version and passes a component
 * state to BaseUtil. In the ":lbcore" process it checks an install marker and promotes the vm jar.
 * load adds a jar to the app class loader. startBg starts the background service only when the
 * required jars exist.
 */
package com.solmevo.sdk.must.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.solmevo.sdk.must.PluginManagerWrapper;
import com.solmevo.sdk.debug.PreferencesHelper;
import com.solmevo.sdk.must.utils.HackUtil;
import com.solmevo.sdk.must.utils.Utils;
import com.solmevo.sdk.must.utils.Xlog;

import java.io.File;
import java.io.Serializable;
import java.util.zip.ZipFile;

public class SdkManager implements Serializable {
    final private static String TAG = "LBSMC";

    /**
     * transfer maps these names to staging subfolders: main, vm, ui, and "must" for any other
     * name.
     */
    public static final String VM_JAR = "lbvmrt.jar";
    public static final String MAIN_JAR = "assetsonly.jar";
    public static final String UI_JAR = "lbui.jar";
    public static final String MUST_JAR = "lbmust.jar";

    public static final String NEWVER_SDK_DIR = "newver/";
    public static final String BGSERVICE_CLASS_NAME = "com.solmevo.sdk.main.BGService";

    /**
     * Always ends with "/", e.g. "<dataDir>/.lebiansdk/" or "<dataDir>/.lebiansdk/newver/". Later
     * code appends "new/" and "newver/" directly and depends on that slash.
     */
    private String sdkroot;
    private String dataroot;
    private Context mContext;
    private boolean isVM;
    private PluginManagerWrapper pmw;

    private static SdkManager instance = null;

    /**
     * One instance per process, created under the class lock. The first caller's context is kept.
     */
    public static SdkManager getInstance(Context context) {
        synchronized (SdkManager.class) {
            if (instance == null)
                instance = new SdkManager(context);
            return instance;
        }
    }

    private SdkManager(Context context) {
        this.mContext = context;

        dataroot = mContext.getApplicationInfo().dataDir;
        sdkroot = dataroot + "/.lebiansdk/" + (Utils.runningOnVm(context) ? NEWVER_SDK_DIR : "");
        isVM = Utils.runningOnVm(mContext);
        pmw = PluginManagerWrapper.getInstance(mContext);
    }

    /**
     * A null process name, or one that is neither the main process nor ":lbcore", does nothing.
     */
    public void init(String processName) {
        if (processName != null && processName.equals(mContext.getApplicationInfo().processName)) {
            // In VM mode the main process only promotes the ui and main jars. It skips reinstall
            // cleanup, version switching and component handling.
            if (isVM) {
                transfer(UI_JAR);
                transfer(MAIN_JAR);
                return;
            }

            VersionManager vm = VersionManager.getInstance();
            vm.setContext(mContext);

            // The flag is reset before the cleanup, so each time the flag is set the cleanup is
            // attempted only once.
            boolean reinstalled = PreferencesHelper.getBoolean(mContext, "lebian_module_base", "reinstalled", false);
            if (reinstalled) {
                PreferencesHelper.putBoolean(mContext, "lebian_module_base", "reinstalled", false);
                try {
                    if (!BaseUtil.isSmallPkg(mContext)) {
                        // The installed APK's version code as text, e.g. 123 becomes "123", for
                        // matching against the expansion file name.
                        long vcode = BaseUtil.getInstance(mContext).getVerCodeFromApk(mContext.getPackageResourcePath(), true);
                        String ver = "" + vcode;

                        GameDetail gd = vm.parseLocalConfig(PreferencesHelper.getString(mContext, "lebian_module_extractinfo", "next", null));
                        if (gd != null && gd.expanSavePath != null && new File(gd.expanSavePath).exists()) {
                            // The expansion file is moved only if its path contains ".<code>.",
                            // e.g. ".../main.123.pkg.obb" when the code is 123. Old OBB files are
                            // deleted first.
                            if (gd.expanSavePath.contains("." + ver + ".")) {
                                BaseUtil.getInstance(mContext).delOldObb();
                                // For "/x/main.123.pkg.obb", end is "/main.123.pkg.obb" and the
                                // file is renamed into the OBB directory. If "/main." is absent,
                                // substring throws, and the catch below absorbs it.
                                int idx = gd.expanSavePath.lastIndexOf("/main.");
                                String end = gd.expanSavePath.substring(idx, gd.expanSavePath.length());
                                String dst = BaseUtil.getObbPath(mContext) + end;
                                new File(gd.expanSavePath).renameTo(new File(dst));
                            }
                        }
                    }

                    // Removes leftover game plugins and kills ":lbcore". Errors anywhere in this
                    // block are printed and do not stop the preference reset.
                    File pluginsDir = new File(dataroot, "gameplugins");
                    if (pluginsDir.exists()) {
                        BaseUtil.deleteDir(pluginsDir);
                        BaseUtil.getInstance(mContext).killProcessByName(":lbcore", true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Six preference groups are cleared, and only after the work above, which still
                // read "lebian_module_extractinfo".
                PreferencesHelper.clear(mContext, "lebian_module_base");
                PreferencesHelper.clear(mContext, "lebian_module_userinfo");
                PreferencesHelper.clear(mContext, "lebian_module_overlayinfo");
                PreferencesHelper.clear(mContext, "lebian_module_gameinfo");
                PreferencesHelper.clear(mContext, "lebian_module_crash");
                PreferencesHelper.clear(mContext, "lebian_module_extractinfo");
            }

            // Staged jars are promoted only when a top activity is known and its name lacks
            // "NextChapter". If a new vm jar was installed, ":lbcore" is killed, and the 500 ms
            // pause happens only if that kill reported success.
            String act = BaseUtil.getTopActivity(mContext);
            if (act != null && !act.contains("NextChapter")) {
                transfer(UI_JAR); // for UI res
                transfer(MAIN_JAR);
                if (transfer(VM_JAR)) {
                    boolean ret = BaseUtil.getInstance(mContext).killProcessByName(":lbcore", true);
                    if (ret) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            int compState = 0;

            vm.enableNext();

            GameDetail gd = vm.getCurrentDetail();
            // A usable next version needs a detail that is not marked installed and whose saved
            // file exists on disk.
            boolean hasValidNext = (gd != null && !gd.isInstall && gd.savePath != null && new File(gd.savePath).exists());
            if (hasValidNext) {
                // If the package manager wrapper has no info for this app's own package, the saved
                // package is installed from cfgPath and savePath.
                if (pmw.getPackageInfo(0, mContext.getPackageName(), 0) == null) {
                    Xlog.d(TAG, "not properly installed");
                    vm.installPackage(gd.cfgPath, gd.savePath);
                }

                if (!BaseUtil.isSmallPkg(mContext)) {
                    if (gd.expanSavePath != null && new File(gd.expanSavePath).exists()) {
                        BaseUtil.getInstance(mContext).delOldObb();
                        int idx = gd.expanSavePath.lastIndexOf("/main.");
                        String end = gd.expanSavePath.substring(idx, gd.expanSavePath.length());
                        String dst = BaseUtil.getObbPath(mContext) + end;
                        new File(gd.expanSavePath).renameTo(new File(dst));
                    }
                }
            }

            // re-checked after a possible install, which may change the state
            if (gd != null && !gd.isInstall && gd.savePath != null && new File(gd.savePath).exists()) compState = 2;

            // Receives 2 when the re-check found a usable next version, otherwise 0.
            BaseUtil.getInstance(mContext).handleComponents(compState);
        } else if (processName != null && processName.endsWith(":lbcore")) {
            // The marker file is named after the APK's lastModified value, e.g. 1700000000000
            // gives sdkroot/1700000000000. If that file is missing, the "gameplugins" directory is
            // deleted before the vm jar is promoted.
            File f = new File(mContext.getPackageResourcePath());
            long tagIns = f.lastModified();
            File ins = new File(sdkroot, String.valueOf(tagIns));
            if (!ins.exists()) {
                Xlog.d(TAG, "tagIns mismatch");
                File pluginsDir = new File(dataroot, "gameplugins");
                if (pluginsDir.exists()) BaseUtil.deleteDir(pluginsDir);
            }

            transfer(VM_JAR);
        }
    }

    // move new sdk jar to lebian sdk dir
    protected boolean transfer(String name) {
        // Staging subfolder for the jar: "main", "vm", "ui", or "must" for any other name.
        String path = "must";
        if (name.equals(MAIN_JAR)) path = "main";
        else if (name.equals(VM_JAR)) path = "vm";
        else if (name.equals(UI_JAR)) path = "ui";

        // Returns true whenever a staged file was found, even if it then fails the zip check and
        // is deleted. Returns false only when nothing was staged.
        boolean success = false;
        // e.g. "<sdkroot>new/vm/lbvmrt.jar" for the vm jar.
        File f = new File(sdkroot + "new/" + path, name);
        if (f.exists()) {
            success = true;

            if (name.equals(UI_JAR)) { // ensure no cache, like drawables, layouts
                String cache = mContext.getApplicationInfo().dataDir + "/lebian/";
                // Cached pictures are removed from the internal "lebian/" folder and, when
                // external storage is mounted, from its external counterpart. Then
                // BaseUtil.resolveDrawable is called with the new jar and the internal folder.
                BaseUtil.deletePicturesInDir(new File(cache));

                String sd = Environment.getExternalStorageState();
                if (sd.equals(Environment.MEDIA_MOUNTED)) {
                    String sd_cache = Environment.getExternalStorageDirectory().toString() + "/Android/data/" + mContext.getPackageName() + "/files/lebian/";
                    BaseUtil.deletePicturesInDir(new File(sd_cache));
                }
                BaseUtil.resolveDrawable(f.getAbsolutePath(), cache);
            }

            try {
                // Opening the file as a zip is the validity check. A failure jumps to the catch,
                // which deletes the staged file.
                ZipFile zf = new ZipFile(f);
                zf.close();

                // rm old version
                File old = new File(sdkroot, name);
                if (old.exists()) {
                    old.delete();

                    // Companion files are derived from the jar name. "lbvmrt.jar" gives
                    // "lbvmrt.dex" beside it and the directory "liblbvmrt", using the text before
                    // the first dot; load derives the lib path the same way.
                    String dex = old.getPath().substring(0, old.getPath().lastIndexOf('.')) + ".dex";
                    File d = new File(dex);
                    if (d.exists()) {
                        Xlog.d(TAG, "remove " + d.getPath());
                        d.delete();
                    }

                    String lib = old.getParent() + "/lib" + name.substring(0, name.indexOf('.'));
                    File l = new File(lib);
                    BaseUtil.deleteDir(l);
                }
                // The rename result is not checked. The whole staging subfolder is then deleted.
                f.renameTo(old);

                BaseUtil.deleteDir(new File(sdkroot + "new/" + path + "/"));
            } catch (Exception e) { // broken
                f.delete();

                // The removed key is prefix + "new" + name, e.g. "v2newlbvmrt.jar" in VM mode and
                // "newlbvmrt.jar" otherwise.
                String prefix = isVM ? "v2" : "";
                PreferencesHelper.remove(mContext, "lebian_module_base", prefix + "new" + name);
                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Every jar except the vm jar loads from sdkroot. For the vm jar, vmupdate=true strips
     * "newver/" and loads from the base root. Otherwise, when sdkroot has no "newver/", the newver
     * copy is preferred and the base copy is the fallback.
     */
    public void load(String name, String process) {
        File f = new File(sdkroot, name);
        if (VM_JAR.equals(name)) {
            boolean vmupdate = PreferencesHelper.getBoolean(mContext, "lebian_module_base", "vmupdate", false);
            if (vmupdate) {
                String root = sdkroot;
                if (root.endsWith(NEWVER_SDK_DIR))
                    root = root.substring(0, root.indexOf(NEWVER_SDK_DIR));
                f = new File(root, name);
            } else {
                if (!sdkroot.endsWith(NEWVER_SDK_DIR)) {
                    f = new File(sdkroot + NEWVER_SDK_DIR, name);
                    if (!f.exists()) f = new File(sdkroot, name);
                }
            }
        }

        Xlog.d(TAG, "load:name= " + name + ",proc=" + process + ", jarFile=" + f.getAbsolutePath());
        if (f.exists()) {
            // Native library directory "lib" plus the name before the first dot, e.g. "liblbui"
            // for "lbui.jar". A missing jar is skipped without any error.
            String lib = f.getParent() + "/lib" + name.substring(0, name.indexOf('.'));
            HackUtil.addJarToClassLoaderList(f.getPath(), f.getParent(), lib, mContext.getClassLoader(), false, false);
        }
    }

    public boolean sdkExists() {
        // With USE_REGENG true, which is the default when unreadable, all four jars must exist.
        // With false, the vm jar is not required.
        return GlobalSettingsHelper.getGlobalBoolean(mContext, "USE_REGENG", true) ?
                (mainExists() && mustExists() && uiExists() && vmExists()) : (mainExists() && mustExists() && uiExists());
    }

    private boolean mustExists() {
        return new File(sdkroot, MUST_JAR).exists();
    }

    private boolean mainExists() {
        return new File(sdkroot, MAIN_JAR).exists();
    }

    private boolean vmExists() {
        return new File(sdkroot, VM_JAR).exists();
    }

    private boolean uiExists() {
        return new File(sdkroot, UI_JAR).exists();
    }

    /**
     * Does nothing unless sdkExists. Any supplied extras replace the intent's extras entirely. The
     * intent names an explicit component and this app's package, and start failures are only
     * logged.
     */
    public void startBg(Bundle extra) {
        if (sdkExists()) {
            Xlog.d(TAG, "start dns");
            try {
                Intent it = new Intent("com.solmevo.open.action.gameverchk");
                it.setComponent(new ComponentName(mContext, BGSERVICE_CLASS_NAME));
                if (extra != null) {
                    it.replaceExtras(extra);
                }
                it.setPackage(mContext.getPackageName());
                BaseUtil.startService(it, mContext);
            } catch (Exception e) {
                Xlog.d(TAG, "startBg e=" + e);
            }
        }
    }
}
