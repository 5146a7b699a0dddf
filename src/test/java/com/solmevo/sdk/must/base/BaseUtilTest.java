package com.solmevo.sdk.must.base;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;

import com.solmevo.sdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Covers the file, version, component, process and activity helpers in BaseUtil.
 */
public class BaseUtilTest extends SdkTestBase {

    private ComponentName component(String name) {
        return new ComponentName(app, name);
    }

    private int state(String name) {
        return app.getPackageManager().getComponentEnabledSetting(component(name));
    }

    @Test
    public void handleComponents() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        String main = app.getApplicationInfo().processName;
        for (String name : new String[]{"com.game.Receiver", "com.game.OtherReceiver", "com.solmevo.Receiver"}) {
            pm.addReceiverIfNotPresent(component(name)).processName = main;
        }
        for (String name : new String[]{"com.game.Service", "com.game.OtherService", "com.game.Listener"}) {
            pm.addServiceIfNotPresent(component(name)).processName = main;
        }
        // This filter makes the Listener service a notification listener, and it stays enabled.
        pm.addIntentFilterForService(component("com.game.Listener"),
            new IntentFilter("android.service.notification.NotificationListenerService"));
        for (String name : new String[]{"com.game.Provider", "com.game.OtherProvider"}) {
            pm.addProviderIfNotPresent(component(name)).processName = main;
        }
        // A newer version must be installed before handleComponents(2) disables anything.
        version("current", "v2", "");
        String[] kept = {"com.game.Receiver", "com.solmevo.Receiver", "com.game.Service", "com.game.Listener",
            "com.game.Provider"};
        String[] disabled = {"com.game.OtherReceiver", "com.game.OtherService", "com.game.OtherProvider"};

        BaseUtil.getInstance(app).handleComponents(2);
        for (String name : kept) {
            // DEFAULT means the setting was never touched.
            assertEquals(name, COMPONENT_ENABLED_STATE_DEFAULT, state(name));
        }
        for (String name : disabled) {
            assertEquals(name, COMPONENT_ENABLED_STATE_DISABLED, state(name));
        }

        // A component explicitly enabled is left alone on a second run.
        app.getPackageManager().setComponentEnabledSetting(component("com.game.OtherService"),
            COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        BaseUtil.getInstance(app).handleComponents(2);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("com.game.OtherService"));

        // handleComponents(0) puts the disabled components back to DEFAULT.
        BaseUtil.getInstance(app).handleComponents(0);
        for (String name : disabled) {
            assertEquals(name, COMPONENT_ENABLED_STATE_DEFAULT, state(name));
        }
    }

    private File file(String path) {
        return new File(app.getFilesDir(), path);
    }

    private String read(File f) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()));
    }

    @Test
    public void files() throws Exception {
        File target = file("out/apk");
        // Each zip entry holds its own path as content. "../escape.txt" must not be written
        // outside the target directory.
        BaseUtil.unZipFile(zip(file("in.zip"), "d/", "d/a.txt", "../escape.txt"), target.getPath());
        assertEquals("d/a.txt", read(new File(target, "d/a.txt")));
        assertFalse(new File(target.getParentFile(), "escape.txt").exists());

        // This is the MD5 of the three bytes "abc". A missing file or a null path gives null.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", BaseUtil.computeFileMd5(write(file("abc"), "abc").getPath()));
        assertNull(BaseUtil.computeFileMd5(file("none").getPath()));
        assertNull(BaseUtil.computeFileMd5(null));

        assertTrue(BaseUtil.deleteDir(file("out")));
        assertFalse(file("out").exists());
    }

    @Test
    public void versionCodes() throws Exception {
        BaseUtil util = BaseUtil.getInstance(app);
        String apk = apk("v2");
        // The two flags pick among three codes in the v2 apk: (false, true) gives 30, (false,
        // false) gives 20, and (true, false) gives 10. The installed app gives 1.
        assertEquals(30, util.getVerCodeFromApk(apk, false, true));
        assertEquals(20, util.getVerCodeFromApk(apk, false, false));
        assertEquals(10, util.getVerCodeFromApk(apk, true, false));
        assertEquals(1, util.getVerCodeFromApk(app.getPackageResourcePath(), false, true));

        // The running code is the installed app's until a newer version is set.
        assertEquals("1", util.getRunningVersionCode());
        version("current", "v2", "");
        assertEquals("20", util.getRunningVersionCode());
        assertEquals("30", util.getRunningVersionCode(false, true));

        // A non-numeric LEBIAN_VERCODE.MF makes the (false, true) lookup fall back to 20.
        try (FileSystem zip = FileSystems.newFileSystem(Paths.get(apk))) {
            Files.write(zip.getPath("assets/lebian/LEBIAN_VERCODE.MF"), "none".getBytes());
        }
        assertEquals(20, util.getVerCodeFromApk(apk, false, true));
    }

    @Test
    public void smallPackage() throws Exception {
        // The app is a small package only when the installed new apk holds assets/tryflag.
        assertFalse(BaseUtil.isSmallPkg(app));
        version("current", "v2", "");
        assertFalse(BaseUtil.isSmallPkg(app));
        zip(new File(apk("v2")), "assets/tryflag");
        assertTrue(BaseUtil.isSmallPkg(app));
    }

    @Test
    public void resolveDrawable() throws Exception {
        // Numbered entries keep their number. The _0 file in d1 holds the drawable-nodpi-v4 entry,
        // not the drawable-nodpi one.
        String numbered = "res/drawable-nodpi-v4/lebian_main_background_normal_";
        BaseUtil.resolveDrawable(zip(file("ui1.jar"), numbered + "0.jpg", numbered + "1.jpg",
            "res/drawable-nodpi/lebian_main_background_normal_0.jpg").getPath(), file("d1").getPath());
        assertEquals(numbered + "1.jpg", read(file("d1/lebian_main_background_normal_1.jpg")));
        assertEquals(numbered + "0.jpg", read(file("d1/lebian_main_background_normal_0.jpg")));

        // A single unnumbered drawable is saved as _0.
        String single = "res/drawable-nodpi/lebian_main_background_normal.jpg";
        BaseUtil.resolveDrawable(zip(file("ui2.jar"), single).getPath(), file("d2").getPath());
        assertEquals(single, read(file("d2/lebian_main_background_normal_0.jpg")));
    }

    @Test
    public void obb() throws Exception {
        // The path is empty until external storage is mounted.
        assertEquals("", BaseUtil.getObbPath(app));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(BaseUtil.getObbPath(app));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName()), dir);
        // delOldObb deletes obb files named like main.<n>.<package>.obb and leaves other files.
        File old = write(new File(dir, "main.1." + app.getPackageName() + ".obb"), "obb");
        File other = write(new File(dir, "notes.txt"), "txt");
        BaseUtil.getInstance(app).delOldObb();
        assertFalse(old.exists());
        assertTrue(other.exists());
    }

    @Test
    public void spHelper() {
        BaseUtil.SpHelper sp = new BaseUtil.SpHelper(app, "lebian_test");
        assertTrue(sp.put("b", true));
        sp.put("f", 1.5f);
        sp.put("i", 3);
        sp.put("l", 4L);
        sp.put("s", "x");
        // puts writes paired keys and values, so both arrays must line up by index.
        assertTrue(sp.puts(new String[]{"s2", "i2"}, new Object[]{"y", 5}));
        assertEquals(true, sp.get("b", false));
        assertEquals(1.5f, sp.get("f", 0f));
        assertEquals(3, sp.get("i", 0));
        assertEquals(4L, sp.get("l", 0L));
        assertEquals("x", sp.get("s", "d"));
        assertEquals("y", sp.get("s2", null));
        assertEquals(5, sp.get("i2", 0));
        // A default of an unsupported type gives null, even though the key exists.
        assertNull(sp.get("s", new Object()));
        sp.remove("s");
        assertFalse(sp.contains("s"));
        sp.clear();
        assertTrue(sp.getAll().isEmpty());
    }

    private ShadowActivityManager am() {
        return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
    }

    /**
     * Foreground importance makes the process look alive to the kill logic.
     */
    private RunningAppProcessInfo process(String suffix, int pid, int uid) {
        RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName() + suffix, pid, null);
        info.uid = uid;
        info.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        return info;
    }

    private RunningServiceInfo service(String suffix, String name) {
        RunningServiceInfo info = new RunningServiceInfo();
        info.uid = Process.myUid();
        info.process = app.getPackageName() + suffix;
        info.service = component(name);
        return info;
    }

    @Test
    public void killGameProcessesSparesTheSdkProcesses() {
        int uid = Process.myUid();
        // The pids stand for main 100, ":lebian.dl" 101, ":lbcore" 102, ":lbmain" 103, ":game"
        // 104, and ":game" under another uid 105. Only 100 and 104 are killed.
        am().setProcesses(Arrays.asList(process("", 100, uid), process(":lebian.dl", 101, uid),
            process(":lbcore", 102, uid), process(":lbmain", 103, uid), process(":game", 104, uid),
            process(":game", 105, uid + 1)));
        am().setServices(Arrays.asList(service(":game", "com.game.Svc"), service(":lebian.dl", "com.solmevo.Dl")));

        BaseUtil.killGameProcesses(app);
        // Only the game's service is stopped. The SDK service in ":lebian.dl" is left running.
        assertEquals(component("com.game.Svc"), shadowOf(app).getNextStoppedService().getComponent());
        assertNull(shadowOf(app).getNextStoppedService());
        for (int pid = 100; pid <= 105; pid++) {
            assertEquals("pid " + pid, pid == 100 || pid == 104, ShadowProcess.wasKilled(pid));
        }

        ShadowProcess.clearKilledProcesses();
        // With true the name is a suffix of the package name; with false it must be the full
        // process name.
        assertTrue(BaseUtil.getInstance(app).killProcessByName(":lbcore", true));
        assertTrue(ShadowProcess.wasKilled(102));
        assertFalse(BaseUtil.getInstance(app).killProcessByName(":lbcore", false));
        assertTrue(BaseUtil.getInstance(app).killProcessByName(app.getPackageName() + ":lbmain", false));
        assertTrue(ShadowProcess.wasKilled(103));
    }

    private void top(String pkg, String cls) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, cls);
        am().setTasks(Collections.singletonList(task));
    }

    @Test
    public void foregroundAndTopActivity() {
        // With no tasks there is no top activity and the app is not in the foreground.
        assertNull(BaseUtil.getTopActivity(app));
        assertFalse(BaseUtil.isTopActivity(app));
        assertFalse(BaseUtil.isForeground(app));

        top(app.getPackageName(), "com.game.MainActivity");
        assertEquals("com.game.MainActivity", BaseUtil.getTopActivity(app));
        assertTrue(BaseUtil.isTopActivity(app));
        assertTrue(BaseUtil.isForeground(app));

        top("com.android.launcher", "com.android.launcher.Home");
        assertFalse(BaseUtil.isTopActivity(app));
        assertFalse(BaseUtil.isForeground(app));
        // The permission dialog on top still counts as foreground, but the launcher does not.
        top("com.android.permissioncontroller", "com.android.GrantPermissionsActivity");
        assertTrue(BaseUtil.isForeground(app));

        RunningAppProcessInfo background = process("", Process.myPid(), Process.myUid());
        // A cached process is not in the foreground even when its activity is on top.
        background.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        am().setProcesses(Collections.singletonList(background));
        top(app.getPackageName(), "com.game.MainActivity");
        assertFalse(BaseUtil.isForeground(app));
    }

    @Test
    public void finishActivitys() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BaseUtil.finishActivitys();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startServiceInTheBackgroundIsForeground() {
        // In the background the intent gets startForground=true. With the app's own activity on
        // top, no extra is added.
        BaseUtil.startService(new Intent().setComponent(component("com.game.BG")), app);
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("startForground", false));

        top(app.getPackageName(), "com.game.MainActivity");
        BaseUtil.startService(new Intent().setComponent(component("com.game.BG")), app);
        assertFalse(shadowOf(app).getNextStartedService().hasExtra("startForground"));
    }
}
