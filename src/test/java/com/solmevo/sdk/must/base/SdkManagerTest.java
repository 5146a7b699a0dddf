package com.solmevo.sdk.must.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.solmevo.open.GlobalSettings;
import com.solmevo.sdk.SdkTestBase;
import com.solmevo.sdk.debug.PreferencesHelper;
import com.solmevo.sdk.vm.PluginManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.zip.ZipFile;

public class SdkManagerTest extends SdkTestBase {
    /**
     * Expansion files are named main.<n>.<this suffix>.
     */
    private static final String OBB = "com.solmevo.sdk.crashhandler.obb";

    private File sdk() {
        return new File(app.getApplicationInfo().dataDir, ".lebiansdk");
    }

    private SdkManager manager() {
        return SdkManager.getInstance(app);
    }

    private void init() {
        manager().init(app.getApplicationInfo().processName);
    }

    private File obbDir() {
        // Storage is marked mounted before the OBB path is taken and its folder created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(BaseUtil.getObbPath(app));
        dir.mkdirs();
        return dir;
    }

    @Test
    public void reinstalledCleansUp() throws Exception {
        String[] modules = {"lebian_module_userinfo", "lebian_module_overlayinfo", "lebian_module_gameinfo",
            "lebian_module_crash", "lebian_module_extractinfo"};
        for (String module : modules) {
            PreferencesHelper.putString(app, module, "k", "v");
        }
        // With this flag set, init wipes all five modules, deletes gameplugins and removes old OBB
        // files. It then moves the expansion file named by the next config into the OBB folder.
        PreferencesHelper.putBoolean(app, "lebian_module_base", "reinstalled", true);
        File plugins = new File(app.getApplicationInfo().dataDir, "gameplugins");
        plugins.mkdirs();
        File obbDir = obbDir();
        // This older main.0 file must be removed. The main.1 file named by expsavepath takes its
        // place.
        File oldObb = write(new File(obbDir, "main.0." + OBB), "old");
        File exp = write(new File(app.getFilesDir(), "dl/main.1." + OBB), "obb");
        PreferencesHelper.putString(app, "lebian_module_extractinfo", "next",
            config("v2", "expsavepath=\"" + exp + "\""));

        init();

        assertFalse(PreferencesHelper.getBoolean(app, "lebian_module_base", "reinstalled", false));
        for (String module : modules) {
            assertTrue(module, PreferencesHelper.getAll(app, module).isEmpty());
        }
        assertFalse(plugins.exists());
        assertFalse(oldObb.exists());
        assertTrue(new File(obbDir, "main.1." + OBB).exists());
    }

    @Test
    public void currentVersionThatIsNotInstalledGetsInstalled() throws Exception {
        File obbDir = obbDir();
        File exp = write(new File(app.getFilesDir(), "dl/main.2." + OBB), "obb");
        // A current config that is not yet recorded as installed is installed by init. Init
        // records it, registers its apk, moves its OBB file and stores comp_flag 2.
        String cfg = version("current", "v2", "expsavepath=\"" + exp + "\"");

        init();

        assertEquals(cfg, extractInfo("installed"));
        assertEquals(apk("v2"), PluginManager.packages.get(app.getPackageName()));
        assertTrue(new File(obbDir, "main.2." + OBB).exists());
        assertEquals(2, PreferencesHelper.getInt(app, "lebian_module_base", "comp_flag", -1));
    }

    @Test
    public void transferMovesTheNewJarIntoPlace() throws Exception {
        File old = write(new File(sdk(), "assetsonly.jar"), "old");
        File dex = write(new File(sdk(), "assetsonly.dex"), "dex");
        File lib = write(new File(sdk(), "libassetsonly/libx.so"), "so");
        // A pending jar under new/main replaces the live one. The live jar's dex and its lib
        // folder are removed, and so is new/main.
        zip(new File(sdk(), "new/main/assetsonly.jar"), "classes.dex");

        assertTrue(manager().transfer("assetsonly.jar"));
        assertEquals("classes.dex", new ZipFile(old).entries().nextElement().getName());
        assertFalse(dex.exists());
        assertFalse(lib.getParentFile().exists());
        assertFalse(new File(sdk(), "new/main").exists());
        // Nothing is pending any more, so a second transfer returns false.
        assertFalse(manager().transfer("assetsonly.jar"));

        File broken = write(new File(sdk(), "new/vm/lbvmrt.jar"), "broken");
        // The flag marks this VM jar as pending; transfer deletes the unusable file and clears the
        // flag either way.
        PreferencesHelper.putString(app, "lebian_module_base", "newlbvmrt.jar", "1");
        manager().transfer("lbvmrt.jar");
        assertFalse(broken.exists());
        assertNull(PreferencesHelper.getString(app, "lebian_module_base", "newlbvmrt.jar", null));
    }

    @Test
    public void uiJarRefreshesTheBackgroundPictures() throws Exception {
        File cache = new File(app.getApplicationInfo().dataDir, "lebian");
        File stale = write(new File(cache, "lebian_main_background_normal_5.jpg"), "old");
        // Backgrounds are taken from this folder in the jar. Transfer drops stale cached pictures
        // and extracts the new ones into dataDir/lebian.
        zip(new File(sdk(), "new/ui/lbui.jar"), "res/drawable-nodpi-v4/lebian_main_background_normal_0.jpg");

        assertTrue(manager().transfer("lbui.jar"));
        assertFalse(stale.exists());
        assertTrue(new File(cache, "lebian_main_background_normal_0.jpg").exists());
    }

    private String loaded() {
        // The last LBSMC log line names the jar that load chose.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LBSMC");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void loadPicksTheVmJar() throws Exception {
        write(new File(sdk(), "lbvmrt.jar"), "jar");
        manager().load("lbvmrt.jar", "p");
        assertTrue(loaded(), loaded().endsWith(".lebiansdk/lbvmrt.jar"));

        // A copy under newver is preferred over the top-level jar.
        write(new File(sdk(), "newver/lbvmrt.jar"), "jar");
        manager().load("lbvmrt.jar", "p");
        assertTrue(loaded(), loaded().endsWith(".lebiansdk/newver/lbvmrt.jar"));

        // With vmupdate set, load goes back to the top-level jar.
        PreferencesHelper.putBoolean(app, "lebian_module_base", "vmupdate", true);
        manager().load("lbvmrt.jar", "p");
        assertTrue(loaded(), loaded().endsWith(".lebiansdk/lbvmrt.jar"));
    }

    @Test
    public void sdkExistsAndStartBg() throws Exception {
        for (String jar : new String[]{"assetsonly.jar", "lbmust.jar", "lbui.jar"}) {
            write(new File(sdk(), jar), "jar");
        }
        // While USE_REGENG is true, lbvmrt.jar is required as well. Without it the SDK does not
        // exist and startBg starts nothing.
        assertFalse(manager().sdkExists());
        manager().startBg(null);
        assertNull(shadowOf(app).getNextStartedService());
        // The field is static; finally restores it so that a failed assert cannot leave it false
        // for later tests.
        GlobalSettings.USE_REGENG = false;
        try {
            assertTrue(manager().sdkExists());
        } finally {
            GlobalSettings.USE_REGENG = true;
        }

        write(new File(sdk(), "lbvmrt.jar"), "jar");
        assertTrue(manager().sdkExists());
        Bundle extra = new Bundle();
        extra.putBoolean("startGame", true);
        // The extras are passed through to a gameverchk intent aimed at BGService.
        manager().startBg(extra);
        Intent bg = shadowOf(app).getNextStartedService();
        assertEquals("com.solmevo.open.action.gameverchk", bg.getAction());
        assertEquals("com.solmevo.sdk.main.BGService", bg.getComponent().getClassName());
        assertTrue(bg.getBooleanExtra("startGame", false));
    }
}
