package com.solmevo.sdk.must;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Handler;

import com.solmevo.open.BwbxUI;
import com.solmevo.open.GlobalSettings;
import com.solmevo.sdk.SdkTestBase;
import com.solmevo.sdk.debug.LBSdkCrashHandlerManager;
import com.solmevo.sdk.debug.PreferencesHelper;
import com.solmevo.sdk.must.androidref.android.app.ActivityThreadRef;
import com.solmevo.sdk.must.androidref.android.os.HandlerRef;
import com.solmevo.sdk.main.bwbx.BwbxUtil;
import com.solmevo.sdk.must.base.CrashHandler;
import com.solmevo.sdk.must.base.SdkManager;
import com.solmevo.sdk.vm.PluginManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks which hooks, crash handler and services LBSdkHelper sets up for each process name and
 * version state.
 */
public class LBSdkHelperTest extends SdkTestBase {

    private LBSdkHelper helper(String processSuffix) throws Exception {
        resetSdk();
        LBSdkHelper helper = LBSdkHelper.getInstance(app);
        helper.init(app.getApplicationInfo().processName + processSuffix);
        return helper;
    }

    private Handler.Callback hCallback() {
        // Reads the callback on ActivityThread.mH, which is null when nothing has been hooked.
        return HandlerRef.mCallback.get(ActivityThreadRef.mH.get(ActivityThreadRef.currentActivityThread()));
    }

    /** The providers that the bind data hands to handleBindApplication. */
    private List<ProviderInfo> providers(String... names) {
        List<ProviderInfo> list = new ArrayList<ProviderInfo>();
        for (String name : names) {
            ProviderInfo info = new ProviderInfo();
            info.name = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app.getPackageName();
            list.add(info);
        }
        Object bound = ActivityThreadRef.mBoundApplication.get(ActivityThreadRef.currentActivityThread());
        ActivityThreadRef.AppBindDataRef.providers.set(bound, list);
        return list;
    }

    private static boolean removed(ProviderInfo info) {
        // A provider is taken out by rewriting its package name to this marker.
        return "com.lbsdk.removed.x.y.z".equals(info.applicationInfo.packageName);
    }

    @Test
    public void mainProcessWithoutNewVersion() throws Exception {
        File plugins = new File(app.getApplicationInfo().dataDir, "gameplugins");
        plugins.mkdirs();
        sdkJars("");
        // Without a new version, the proxy gameplugin provider is removed and the game's own
        // provider is kept.
        List<ProviderInfo> list = providers("com.excelliance.kxqp.platform.proxy.gameplugin.P0", "com.game.Data");

        // This returns true here, and false once a newer version is installed in a game process.
        assertTrue(helper("").attachBaseContext(app, app.getBaseContext()));

        assertTrue(removed(list.get(0)));
        assertFalse(removed(list.get(1)));
        // The gameplugins directory is deleted.
        assertFalse(plugins.exists());
        assertSame(MainProcCallback.class, hCallback().getClass());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LBSdkCrashHandlerManager);
        Intent bg = shadowOf(app).getNextStartedService();
        assertEquals("com.solmevo.sdk.main.BGService", bg.getComponent().getClassName());
        assertTrue(bg.getBooleanExtra("startGame", false));
        assertTrue(bg.getBooleanExtra("startQuery", false));
    }

    @Test
    public void mainProcessOnSamsung() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        assertTrue(helper("").attachBaseContext(app, app.getBaseContext()));
        assertSame(SamSungCallback.class, hCallback().getClass());
        // On Samsung the SamSungCallback is installed and BGService is not started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mainProcessWithNewVersionHooks() throws Exception {
        version("current", "v2", "");
        // With a new version the roles swap: the game's own provider is removed and the
        // com.solmevo.open one is kept.
        List<ProviderInfo> list = providers("com.game.Data", "com.solmevo.open.Provider");
        LBSdkHelper helper = helper("");

        assertFalse(helper.attachBaseContext(app, app.getBaseContext()));
        assertTrue(removed(list.get(0)));
        assertFalse(removed(list.get(1)));
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertSame(app, PluginManager.attached);
        // With a new version the main process gets no H callback and hands attach and onCreate to
        // PluginManager.
        assertNull(hCallback());

        assertFalse(helper.onCreate(app));
        assertSame(app, PluginManager.created);
    }

    @Test
    public void otherGameProcessWithNewVersionGetsMainCallback() throws Exception {
        version("current", "v2", "");
        // A non-main game process gets LBMainHCallback.
        assertFalse(helper(":game").attachBaseContext(app, app.getBaseContext()));
        assertSame(LBMainHCallback.class, hCallback().getClass());
    }

    @Test
    public void hookProcesses() throws Exception {
        // ":lbcore" installs the crash manager even with crash reporting turned off.
        GlobalSettings.ENABLE_CRASH_REPORT = false;
        try {
            helper(":lbcore").attachBaseContext(app, app.getBaseContext());
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LBSdkCrashHandlerManager);
        } finally {
            GlobalSettings.ENABLE_CRASH_REPORT = true;
        }
        assertSame(app, PluginManager.attached);

        // ":platform.gameplugin" uses CrashHandler and attaches the plugin manager.
        assertFalse(helper(":platform.gameplugin").attachBaseContext(app, app.getBaseContext()));
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertSame(app, PluginManager.attached);
    }

    @Test
    public void sdkProcesses() throws Exception {
        helper(":lebian.bugreport").attachBaseContext(app, app.getBaseContext());
        // The bugreport process installs no uncaught exception handler.
        assertNull(Thread.getDefaultUncaughtExceptionHandler());

        // ":lebian.dl" gets the crash manager but no H callback. ":lbmain" on Samsung gets both.
        helper(":lebian.dl").attachBaseContext(app, app.getBaseContext());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LBSdkCrashHandlerManager);
        assertNull(hCallback());

        ShadowBuild.setManufacturer("samsung");
        helper(":lbmain").attachBaseContext(app, app.getBaseContext());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof LBSdkCrashHandlerManager);
        assertSame(SamSungCallback.class, hCallback().getClass());
    }

    @Test
    public void insideTheVmNothingIsHooked() throws Exception {
        version("current", "v2", "");
        // Once sourceDir points at the installed new apk, the helper installs no hook, no handler
        // and no plugin attach.
        final ApplicationInfo info = new ApplicationInfo(app.getApplicationInfo());
        info.sourceDir = "/data/app/new/base.apk";
        Context vm = new ContextWrapper(app.getBaseContext()) {
            @Override
            public ApplicationInfo getApplicationInfo() {
                return info;
            }
        };
        // sdkExists below is checked against jars placed under newver/.
        sdkJars("newver/");
        resetSdk();
        LBSdkHelper helper = LBSdkHelper.getInstance(vm);
        helper.init(info.processName);

        assertTrue(helper.attachBaseContext(app, vm));
        assertNull(hCallback());
        assertNull(Thread.getDefaultUncaughtExceptionHandler());
        assertNull(PluginManager.attached);
        assertTrue(SdkManager.getInstance(vm).sdkExists());
    }

    @Test
    public void callMust() throws Exception {
        List<ProviderInfo> list = providers("com.excelliance.kxqp.platform.proxy.gameplugin.P1", "com.game.Data");
        // Starts from comp_flag 2. callMust(1) resets it to 0 and strips the proxy provider.
        PreferencesHelper.putInt(app, "lebian_module_base", "comp_flag", 2);
        LBSdkHelper helper = helper("");

        assertNull(helper.callMust(1, app));
        assertTrue(removed(list.get(0)));
        assertFalse(removed(list.get(1)));
        assertEquals(0, PreferencesHelper.getInt(app, "lebian_module_base", "comp_flag", -1));

        // callMust(2) gives the host PackageInfo. Code 3 gives null.
        PackageInfo host = (PackageInfo) helper.callMust(2, null, 0);
        assertEquals(app.getPackageName(), host.packageName);
        assertNull(helper.callMust(3));
    }

    @Test
    public void bwbxGameStartsItsDownloadUi() throws Exception {
        // USE_BWBX is a global, so it is restored in finally.
        GlobalSettings.USE_BWBX = true;
        try {
            helper("").attachBaseContext(app, app.getBaseContext());
            assertEquals(Collections.singletonList("init " + app.getPackageName()), BwbxUI.calls);
            assertEquals(Collections.singletonList("init LBSdkApplication"), BwbxUtil.calls);

            version("current", "v2", "");
            // assets/tryflag makes the new apk a small package. The services then start in order:
            // version check, cancel of the BWBX download, and BGService with dlsType 2.
            zip(new File(apk("v2")), "assets/tryflag");
            sdkJars("");
            helper("").attachBaseContext(app, app.getBaseContext());
            assertEquals("com.solmevo.open.action.gameverchk", shadowOf(app).getNextStartedService().getAction());
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals("com.solmevo.open.action.bwbxdla", cancel.getAction());
            assertTrue(cancel.getBooleanExtra("cancel", false));
            Intent restart = shadowOf(app).getNextStartedService();
            assertEquals("com.solmevo.sdk.main.BGService", restart.getComponent().getClassName());
            assertEquals(2, restart.getIntExtra("dlsType", 0));
            assertTrue(restart.getBooleanExtra("downloadingCheck", false));
        } finally {
            GlobalSettings.USE_BWBX = false;
        }
    }
}
