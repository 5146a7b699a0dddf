package com.solmevo.sdk;

import android.app.Application;

import com.solmevo.sdk.must.androidref.android.app.ActivityThreadRef;
import com.solmevo.sdk.must.androidref.android.os.HandlerRef;
import com.solmevo.sdk.vm.PluginManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric boots the manifest's application before each test. The SDK's singletons outlive a
 * test in the same sandbox, so they are dropped after each one, and the next boot starts afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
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

    protected Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetSdk() throws Exception {
        HandlerRef.mCallback.set(ActivityThreadRef.mH.get(ActivityThreadRef.currentActivityThread()), null);
        PluginManager.packages.clear();
        PluginManager.capFlags.clear();
        PluginManager.overlays.clear();
        PluginManager.attached = PluginManager.created = null;
        for (String[] s : STATICS) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            Class<?> type = f.getType();
            f.set(null, type == boolean.class ? Boolean.FALSE : type == int.class ? (Object) 0
                : type == long.class ? (Object) 0L : null);
        }
        Thread.setDefaultUncaughtExceptionHandler(null);
        Thread.currentThread().setUncaughtExceptionHandler(null);
    }
}
