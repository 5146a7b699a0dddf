package com.solmevo.sdk;

import android.app.Application;

import com.solmevo.open.BwbxUI;
import com.solmevo.sdk.debug.PreferencesHelper;
import com.solmevo.sdk.main.GameUtil;
import com.solmevo.sdk.main.bwbx.BwbxUtil;
import com.solmevo.sdk.must.androidref.android.app.ActivityThreadRef;
import com.solmevo.sdk.must.androidref.android.os.HandlerRef;
import com.solmevo.sdk.vm.PluginManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Robolectric boots the manifest's application before each test. The SDK's singletons outlive a
 * test in the same sandbox, so they are dropped after each one, and the next boot starts afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Statics reset after each test, as class name and field name. A renamed or removed field
     * makes resetSdk throw and fails the test.
     */
    private static final String[][] STATICS = {
        {"com.solmevo.sdk.must.LBSdkHelper", "sMe"},
        {"com.solmevo.sdk.must.PluginManagerWrapper", "sMe"},
        {"com.solmevo.sdk.must.base.SdkManager", "instance"},
        {"com.solmevo.sdk.must.base.BaseUtil", "instance"},
        {"com.solmevo.sdk.must.base.VersionManager", "instance"},
        {"com.solmevo.sdk.must.base.OverlayManager", "instance"},
        {"com.solmevo.sdk.must.base.CrashHandler", "alreadyHandled"},
        {"com.solmevo.sdk.must.base.CrashHandler", "crashCount"},
        {"com.solmevo.sdk.must.androidref.android.app.ActivityThreadRef", "sActivityThread"},
        {"com.solmevo.sdk.debug.LBSdkCrashHandlerManager", "sMe"},
        {"com.solmevo.sdk.debug.LBSdkCrashReportService", "sLastReportTime"},
    };

    /**
     * Set per test instance, after Robolectric has booted the application for this test.
     */
    protected Application app = RuntimeEnvironment.getApplication();

    /** The start makes the crash report handler the JVM's default, which exits on any crash. */
    @Before
    public void keepTheJvm() {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    protected static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        // FileWriter replaces any existing file rather than appending.
        FileWriter w = new FileWriter(file);
        w.write(text);
        w.close();
        return file;
    }

    /** The four SDK jars in .lebiansdk/<dir>, so that the SDK counts as present. */
    protected void sdkJars(String dir) throws IOException {
        // dir is joined to the jar name directly, so it has to end in "/" to name a folder. The
        // contents are placeholders; only the files' presence matters.
        for (String jar : new String[]{"assetsonly.jar", "lbmust.jar", "lbui.jar", "lbvmrt.jar"}) {
            write(new File(app.getApplicationInfo().dataDir, ".lebiansdk/" + dir + jar), "jar");
        }
    }

    /** A zip whose entries hold their own names. */
    protected static File zip(File file, String... entries) throws IOException {
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (String entry : entries) {
            out.putNextEntry(new ZipEntry(entry));
            // Each entry's bytes are its name in the platform charset.
            out.write(entry.getBytes());
        }
        out.close();
        return file;
    }

    /** The new version's test APK (built by aapt), copied to files/<name>/game.apk. */
    protected String apk(String name) throws IOException {
        File apk = new File(app.getFilesDir(), name + "/game.apk");
        apk.getParentFile().mkdirs();
        // Needs the APK already built into target/test-apks. REPLACE_EXISTING lets a test write
        // the same name twice.
        Files.copy(new File("target/test-apks/newver.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return apk.getPath();
    }

    /** A ginfo config at files/<name>/config/<name>.xml. */
    protected String config(String name, String attrs) throws IOException {
        return write(new File(app.getFilesDir(), name + "/config/" + name + ".xml"), "<ginfo " + attrs + "/>").getPath();
    }

    /** A version whose APK exists, recorded under the extract info key ("current", "next"). */
    protected String version(String key, String name, String attrs) throws IOException {
        // Example: version("current", "v1", "ver=\"2\"") writes files/v1/config/v1.xml holding
        // <ginfo savepath=".../files/v1/game.apk" ver="2"/> and stores its path under "current". A
        // savepath inside attrs would duplicate the attribute.
        String cfg = config(name, "savepath=\"" + apk(name) + "\" " + attrs);
        PreferencesHelper.putString(app, "lebian_module_extractinfo", key, cfg);
        return cfg;
    }

    protected String extractInfo(String key) {
        return PreferencesHelper.getString(app, "lebian_module_extractinfo", key, null);
    }

    @After
    public void resetSdk() throws Exception {
        // Clears any Handler.Callback on ActivityThread's mH, so one test's callback doesn't see
        // the next test's messages. It runs before the statics loop, which clears
        // ActivityThreadRef.sActivityThread.
        HandlerRef.mCallback.set(ActivityThreadRef.mH.get(ActivityThreadRef.currentActivityThread()), null);
        PluginManager.packages.clear();
        PluginManager.capFlags.clear();
        PluginManager.overlays.clear();
        PluginManager.attached = PluginManager.created = null;
        GameUtil.calls.clear();
        BwbxUtil.calls.clear();
        BwbxUI.calls.clear();
        for (String[] s : STATICS) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            Class<?> type = f.getType();
            // Primitive fields get their zero value, since setting null on a primitive field
            // throws; every other field becomes null.
            f.set(null, type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0
                : type == long.class ? (Object) 0L : null);
        }
        // The handler may be set both as the default and on this thread, so both are cleared.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Thread.currentThread().setUncaughtExceptionHandler(null);
    }
}
