package com.solmevo.sdk.must.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.solmevo.sdk.SdkTestBase;
import com.solmevo.sdk.debug.PreferencesHelper;
import com.solmevo.sdk.vm.PluginManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

public class VersionManagerTest extends SdkTestBase {

    private VersionManager vm() {
        // One shared instance; the context is set again on each call.
        VersionManager vm = VersionManager.getInstance();
        vm.setContext(app);
        return vm;
    }

    private void installed(String cfg) {
        // Registers the config's apk with PluginManager as installed, flags 0.
        PluginManager.installPackage(app, 0, vm().parseLocalConfig(cfg).savePath, 0);
    }

    /** The game's activity on top and its process in front. */
    static void gameInFront(Context context) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // ComponentName takes the package from the context, so the top activity counts as the
        // game's own.
        task.topActivity = new ComponentName(context, "com.game.MainActivity");
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
            .setTasks(Collections.singletonList(task));
    }

    private void assertPromptAndKill() {
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals("com.solmevo.open.action.startPromptActivity", prompt.getAction());
        // Dialog type 8 is the prompt shown before the game process is killed.
        assertEquals(8, prompt.getIntExtra("dialogtype", 0));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void parseLocalConfig() throws Exception {
        String apk = apk("v2");
        // Every attribute is read. Flag attributes of "1" give true, and sign="0" gives false.
        String cfg = config("v2", "id=\"7\" abbr=\"com.game\" version=\"2.0\" savepath=\"" + apk
            + "\" size=\"100\" expsize=\"5\" flag=\"3\" gfup=\"1\" adl=\"1\" install=\"1\" predl=\"1\" sign=\"0\" nmd5=\"abc\"");
        GameDetail d = vm().parseLocalConfig(cfg);
        assertEquals("7", d.gameId);
        assertEquals("com.game", d.gameLib);
        assertEquals("2.0", d.version);
        assertEquals(apk, d.savePath);
        assertEquals(cfg, d.cfgPath);
        assertEquals(100, d.size);
        assertEquals(5, d.expanSize);
        assertEquals(3, d.flag);
        assertEquals("abc", d.nmd5);
        assertTrue(d.forceUpdate && d.autodl && d.isInstall && d.preDownload && !d.sign);

        String bare = config("v3", "");
        // An empty config gets defaults: size 0, level and metaVersion "1", sign true, and the
        // other flags false.
        d = vm().parseLocalConfig(bare);
        assertEquals(0, d.size);
        assertEquals("1", d.level);
        assertEquals("1", d.metaVersion);
        assertTrue(d.sign && !d.forceUpdate && !d.isInstall && !d.preDownload);
        // With no savepath, the path stays null until <name>/jar/<name>.odex.jar exists, and is
        // then that file.
        assertNull(d.savePath);
        File odex = write(new File(app.getFilesDir(), "v3/jar/v3.odex.jar"), "jar");
        assertEquals(odex.getPath(), vm().parseLocalConfig(bare).savePath);

        // A character whose three UTF-8 bytes sit at 1023 to 1025.
        String title = "\u65b0\u7248\u672c\u5df2\u5c31\u7eea";
        String big = config("v5", "");
        // 13 + 998 + 12 = 1023 bytes come before the title, so byte 1024 falls inside its first
        // character; the title must still be read whole.
        Files.write(Paths.get(big), ("<ginfo nmd5=\"" + new String(new char[998]).replace('\0', 'a')
            + "\" ntftitle=\"" + title + "\"/>").getBytes(StandardCharsets.UTF_8));
        assertEquals(title, vm().parseLocalConfig(big).notifyTitle);

        // A null path, a missing file, an empty file or a non-numeric flag all give null.
        assertNull(vm().parseLocalConfig(null));
        assertNull(vm().parseLocalConfig(new File(app.getFilesDir(), "none.xml").getPath()));
        assertNull(vm().parseLocalConfig(write(new File(app.getFilesDir(), "empty.xml"), "").getPath()));
        assertNull(vm().parseLocalConfig(config("v4", "flag=\"x\"")));
    }

    @Test
    public void newVersionComesFromTheCurrentConfig() throws Exception {
        // With no current config there is neither a new version nor a current detail.
        assertFalse(vm().hasNewVersion());
        assertNull(vm().getCurrentDetail());

        String cfg = version("current", "v2", "");
        // A current config not yet installed counts as a new version at its apk path.
        assertTrue(vm().hasNewVersion());
        assertEquals(apk("v2"), vm().getNewVersionPath());
        assertEquals(cfg, vm().getCurrentDetail().cfgPath);

        version("current", "v3", "install=\"1\"");
        // install="1" marks it installed, so it is no longer new. Once its apk is deleted, the
        // detail is null.
        assertFalse(vm().hasNewVersion());
        assertNotNull(vm().getCurrentDetail());
        new File(vm().getCurrentDetail().savePath).delete();
        assertNull(vm().getCurrentDetail());
    }

    @Test
    public void enableNextMakesThePreinstalledVersionCurrent() throws Exception {
        String old = version("current", "v1", "");
        String next = version("next", "v2", "");
        PreferencesHelper.putString(app, "lebian_module_extractinfo", "preinstall", next);
        PreferencesHelper.putString(app, "lebian_module_gameinfo", "queryUpdateResult", "r");
        PreferencesHelper.putString(app, "lebian_module_userinfo", "lastNotifyDate", "d");
        installed(next);

        // A preinstalled next becomes current. next, preinstall and installed are cleared, the old
        // version's folder is deleted, and the cached update result and notify date are dropped.
        vm().enableNext();

        assertEquals(next, extractInfo("current"));
        assertNull(extractInfo("next"));
        assertNull(extractInfo("preinstall"));
        assertNull(extractInfo("installed"));
        assertFalse(new File(old).getParentFile().exists());
        assertNull(PreferencesHelper.getString(app, "lebian_module_gameinfo", "queryUpdateResult", null));
        assertNull(PreferencesHelper.getString(app, "lebian_module_userinfo", "lastNotifyDate", null));
    }

    @Test
    public void enableNextWaitsForADownloadedVersion() throws Exception {
        String next = version("next", "v2", "predl=\"1\"");
        PreferencesHelper.putString(app, "lebian_module_extractinfo", "preinstall", next);
        installed(next);
        // predl="1" keeps next pending, as does a next whose apk is missing.
        vm().enableNext();
        assertEquals(next, extractInfo("next"));
        assertNull(extractInfo("current"));

        next = version("next", "v3", "");
        PreferencesHelper.putString(app, "lebian_module_extractinfo", "preinstall", next);
        new File(apk("v3")).delete();
        vm().enableNext();
        assertEquals(next, extractInfo("next"));
        assertNull(extractInfo("current"));
    }

    @Test
    public void enableNextOfTheCurrentVersionClearsThePendingKeys() throws Exception {
        String cfg = version("current", "v2", "nmd5=\"abc\"");
        for (String key : new String[]{"next", "preinstall", "installed"}) {
            PreferencesHelper.putString(app, "lebian_module_extractinfo", key, cfg);
        }
        PreferencesHelper.putString(app, "lebian_module_extractinfo", "nmd5", "abc");

        // A next equal to current with a matching nmd5 only clears the pending keys. Current and
        // its file are kept.
        vm().enableNext();

        assertNull(extractInfo("next"));
        assertNull(extractInfo("preinstall"));
        assertNull(extractInfo("installed"));
        assertEquals(cfg, extractInfo("current"));
        assertTrue(new File(cfg).exists());

        for (String key : new String[]{"next", "preinstall"}) {
            PreferencesHelper.putString(app, "lebian_module_extractinfo", key, cfg);
        }
        PreferencesHelper.putString(app, "lebian_module_extractinfo", "nmd5", "def");
        installed(cfg);
        // With a different nmd5 but the same config installed, next is still dropped and current
        // kept.
        vm().enableNext();
        assertNull(extractInfo("next"));
        assertEquals(cfg, extractInfo("current"));
        assertTrue(new File(cfg).exists());
    }

    @Test
    public void forcedUpdateInFrontPromptsAndKillsTheGame() throws Exception {
        gameInFront(app);
        String next = version("next", "v2", "gfup=\"1\"");
        // A forced update while the game is in front is not applied: the user is prompted, the
        // game is killed, and next is kept.
        vm().enableNext();
        assertPromptAndKill();
        assertEquals(next, extractInfo("next"));
    }

    @Test
    public void failedEnablePromptsAndKillsTheGame() throws Exception {
        String next = version("next", "v2", "");
        PreferencesHelper.putString(app, "lebian_module_extractinfo", "preinstall", next);
        // preinstall names a version never installed, so enabling fails: prompt and kill, with
        // next kept and nothing recorded as installed.
        vm().enableNext();
        assertPromptAndKill();
        assertEquals(next, extractInfo("next"));
        assertNull(extractInfo("installed"));
    }

    @Test
    public void installPackage() throws Exception {
        PreferencesHelper.putString(app, "lebian_module_overlayinfo", "id", "5");
        String cfg = config("v2", "");
        // A missing apk records nothing and sets no flags.
        vm().installPackage(cfg, "/missing.apk");
        assertNull(extractInfo("installed"));
        assertTrue(PluginManager.capFlags.isEmpty());

        vm().installPackage(cfg, apk("v2"));
        assertEquals(cfg, extractInfo("installed"));
        assertEquals(apk("v2"), PluginManager.packages.get(app.getPackageName()));
        // An overlay id is recorded, so installing sets bits 21 and 24 together: 18874368.
        assertEquals((Integer) ((1 << 21) | (1 << 24)), PluginManager.capFlags.get(app.getPackageName()));
    }
}
