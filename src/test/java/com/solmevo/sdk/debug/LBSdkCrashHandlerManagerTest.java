package com.solmevo.sdk.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Parcel;
import android.os.Process;

import com.solmevo.sdk.SdkTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Method;
import java.security.Permission;
import java.util.Collections;

public class LBSdkCrashHandlerManagerTest extends SdkTestBase {

    /** Turns System.exit into an exception that names the status, so the test JVM lives on. */
    private static class ExitCheck extends SecurityManager {
        /**
         * Every other permission is allowed, so the rest of the test runs as before with this
         * manager installed.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // Example: System.exit(10) throws SecurityException("exit 10"), and exitOf returns
            // that message.
            throw new SecurityException("exit " + status);
        }
    }

    private LBSdkCrashHandlerManager manager() {
        LBSdkCrashHandlerManager manager = LBSdkCrashHandlerManager.getInstance();
        manager.init(app);
        return manager;
    }

    /** The report as the service receives it, through a parcel as between processes. */
    private Intent nextReport() {
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(LBSdkCrashReportService.class.getName(), sent.getComponent().getClassName());
        // Going through a parcel runs LBSdkCrashInfo's own parcel code, as delivery to the
        // service's process does.
        Parcel parcel = Parcel.obtain();
        sent.writeToParcel(parcel, 0);
        // Rewinds so the read starts where the write began.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Without this the extras may be unparcelled with a loader that can't find LBSdkCrashInfo.
        received.setExtrasClassLoader(LBSdkCrashInfo.class.getClassLoader());
        return received;
    }

    private String exitOf(LBSdkCrashHandlerManager manager, Throwable e) {
        try {
            // Null here means the handler returned without calling System.exit.
            manager.uncaughtException(Thread.currentThread(), e);
            return null;
        } catch (SecurityException exit) {
            return exit.getMessage();
        }
    }

    @Test
    public void initInstallsTheHandlerOutsideTheReportProcess() {
        LBSdkCrashHandlerManager manager = manager();
        assertSame(manager, Thread.getDefaultUncaughtExceptionHandler());
        assertSame(manager, Thread.currentThread().getUncaughtExceptionHandler());

        // Cleared so the next asserts show whether init installs it again.
        Thread.setDefaultUncaughtExceptionHandler(null);
        Context otherPackage = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "com.other.game";
            }
        };
        // A context that reports another package name doesn't install the handler.
        manager.init(otherPackage);
        assertNull(Thread.getDefaultUncaughtExceptionHandler());

        // Making this pid the package's :lebian.bugreport process also keeps init from installing
        // the handler.
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(
            app.getPackageName() + ":lebian.bugreport", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
            .setProcesses(Collections.singletonList(own));
        manager.init(app);
        assertNull(Thread.getDefaultUncaughtExceptionHandler());

        try {
            // A null context is rejected with IllegalArgumentException.
            manager.init(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void uncaughtExceptionIsReportedOnceAndEndsTheProcess() throws Exception {
        LBSdkCrashHandlerManager manager = manager();
        RuntimeException boom = new RuntimeException("boom");
        // Set only around the calls that exit, and removed in finally, so nothing after them runs
        // with exit turned into an exception.
        System.setSecurityManager(new ExitCheck());
        try {
            assertEquals("exit 10", exitOf(manager, boom));
            // The second crash exits with the same status but sends no second report, as checked
            // at the end.
            assertEquals("exit 10", exitOf(manager, new IllegalStateException("again")));
        } finally {
            System.setSecurityManager(null);
        }
        // The kill happened before System.exit, since exit threw and ended each call.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        Intent report = nextReport();
        assertEquals(app.getPackageName(), report.getStringExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_PROCESSNAME));
        LBSdkCrashInfo info = report.getParcelableExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_REPORT);
        assertEquals(LBSdkCrashInfo.TYPE_JAVA_EXCEPTION, info.type);
        assertEquals("java.lang.RuntimeException", info.exceptionClassName);
        assertEquals("boom", info.exceptionMessage);
        assertEquals("LBSdkCrashHandlerManagerTest.java", info.throwFileName);
        assertEquals(getClass().getName(), info.throwClassName);
        assertEquals("uncaughtExceptionIsReportedOnceAndEndsTheProcess", info.throwMethodName);
        // The throw site is boom's first stack frame, the line where it was created.
        assertEquals(boom.getStackTrace()[0].getLineNumber(), info.throwLineNumber);
        assertTrue(info.stackTrace.startsWith("java.lang.RuntimeException: boom"));
        assertNull(report.getStringExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_TOMBSTONE));
        // Two crashes started the service only once.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void nativeCrashIsReportedWithItsTombstone() throws Exception {
        Method reportNative = LBSdkCrashHandlerManager.class.getDeclaredMethod(
            "reportNativeCrashInfo", int.class, int.class, String.class, String.class);
        reportNative.setAccessible(true);
        // The tombstone path and the native stack text pass through unchanged; signal 11 comes
        // back as the message "Signal 11". The first argument is 0 and not checked here.
        reportNative.invoke(manager(), 0, 11, "/data/tombstones/tombstone_01", "#00 pc 0001 libgame.so");

        Intent report = nextReport();
        LBSdkCrashInfo info = report.getParcelableExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_REPORT);
        assertEquals(LBSdkCrashInfo.TYPE_NATIVE_EXCEPTION, info.type);
        assertEquals("Native crash", info.exceptionClassName);
        assertEquals("Signal 11", info.exceptionMessage);
        assertEquals("#00 pc 0001 libgame.so", info.stackTrace);
        assertEquals("/data/tombstones/tombstone_01", report.getStringExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_TOMBSTONE));
    }

    @Test
    public void buildReportInfo() throws Exception {
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        // Comes back in the report in hex, as AppFlags:0x3.
        pkg.applicationInfo.flags = 0x3;
        String report = LBSdkCrashHandlerManager.buildReportInfo("proc", pkg,
            new LBSdkCrashInfo(new IllegalStateException("boom")));
        // Each expected line must be followed by a newline, so a longer value such as
        // VersionCode:10 doesn't pass for VersionCode:1. The stack trace starts on the line after
        // its key.
        for (String line : new String[]{"packageName:" + app.getPackageName(), "processName:proc",
            "VersionCode:1", "VersionName:1.0", "AppFlags:0x3",
            "exceptionClassName:java.lang.IllegalStateException", "exceptionMessage:boom",
            "throwClassName:" + getClass().getName(), "throwMethodName:buildReportInfo",
            "stackTrace:\njava.lang.IllegalStateException: boom"}) {
            assertTrue(line, report.contains(line + "\n"));
        }
    }
}
