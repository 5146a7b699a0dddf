package com.solmevo.sdk.must.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solmevo.sdk.SdkTestBase;
import com.solmevo.sdk.debug.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;


public class CrashHandlerTest extends SdkTestBase {
    /**
     * Preference key under which the crash count is stored in the crash module.
     */
    private static final String APK_KEY = "com.solmevo.sdk.crashhandler/2.0";

    private int stored() {
        return PreferencesHelper.getInt(app, "lebian_module_crash", APK_KEY, 0);
    }

    @Test
    public void mainProcessCrashIsCountedAndReported() throws Exception {
        version("current", "v2", "");
        sdkJars("");
        Throwable[] handedOn = new Throwable[1];
        // Set before init so the test can see what the handler passes the exception on to; the
        // test process is not brought down.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex);
        CrashHandler handler = CrashHandler.getInstance();
        handler.init(app, app.getApplicationInfo().processName);
        RuntimeException boom = new RuntimeException("boom");
        // In the main process a crash is counted in preferences, reported to BGService with state
        // 2 and the apk path, and handed on; the process is not killed.
        handler.uncaughtException(Thread.currentThread(), boom);

        assertEquals(1, stored());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("com.solmevo.sdk.main.BGService", service.getComponent().getClassName());
        Intent state = service.getParcelableExtra("intent");
        assertEquals(2, state.getIntExtra("state", 0));
        assertEquals(1, state.getIntExtra("crashCount", 0));
        assertEquals(apk("v2"), state.getStringExtra("apk"));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertSame(boom, handedOn[0]);

        CrashHandler.crashCount = 0;
        // Init loads the stored count into crashCount and then resets the stored value to 0.
        handler.init(app, app.getApplicationInfo().processName);
        assertEquals(1, CrashHandler.crashCount);
        assertEquals(0, stored());
    }

    @Test
    public void crashInAnotherProcessOnlyKillsIt() throws Exception {
        version("current", "v2", "");
        CrashHandler handler = CrashHandler.getInstance();
        // A process name with a suffix is not the main process: the crash only kills it, with no
        // count and no report.
        handler.init(app, app.getApplicationInfo().processName + ":game");
        handler.uncaughtException(Thread.currentThread(), new RuntimeException("boom"));

        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals(0, stored());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
