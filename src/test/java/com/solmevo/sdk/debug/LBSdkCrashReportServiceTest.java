package com.solmevo.sdk.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.solmevo.open.GlobalSettings;
import com.solmevo.sdk.SdkTestBase;

import crashlog.CrashLogServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * Covers the crash upload path: report types, the 15-minute block, log host selection, and saving
 * a failed upload to resend with the next report.
 */
public class LBSdkCrashReportServiceTest extends SdkTestBase {
    private CrashLogServer server;
    private LBSdkCrashReportService service;

    /** The crash log server's stand-in, reached through the JVM's proxy settings. */
    private void serve() throws Exception {
        server = new CrashLogServer(0);
        // Uploads go over plain HTTP, so the JVM proxy settings route them to this server whatever
        // host the URL names. That is why upload.host can still be checked against the real log
        // host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @Before
    public void setUp() throws Exception {
        serve();
        service = Robolectric.setupService(LBSdkCrashReportService.class);
    }

    @After
    public void tearDown() {
        // Clearing the proxy keeps later tests from routing through a stopped server.
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private Intent sdkReport(String process) {
        return new Intent(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_SERVICE_ACTION)
            .putExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_PROCESSNAME, process)
            .putExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_REPORT, new LBSdkCrashInfo(new RuntimeException("boom")));
    }

    private long lastReportTime() {
        // The service stores the time of its last upload under this key. Zero means no report has
        // been sent.
        return PreferencesHelper.getLong(app, "lebian_module_crash", "last_report_time", 0);
    }

    /** Lets the next report past the 15-minute block. */
    private void unblock() throws Exception {
        Field last = LBSdkCrashReportService.class.getDeclaredField("sLastReportTime");
        last.setAccessible(true);
        last.set(null, 0L);
        PreferencesHelper.putLong(app, "lebian_module_crash", "last_report_time", 0);
    }

    @Test
    public void sdkReportIsUploadedThenBlocked() throws Exception {
        // This value comes back in the report header as "newmain:3".
        PreferencesHelper.putInt(app, "lebian_module_base", "newmain", 3);
        service.onHandleIntent(sdkReport(app.getPackageName()));

        // take waits up to the given number of milliseconds and gives null if nothing arrived. The
        // blocked case below relies on the null.
        CrashLogServer.Upload upload = server.take(10000);
        assertEquals("log.dscn.crashhub.example", upload.host);
        assertTrue(upload.fileName.endsWith(".log"));
        assertEquals("1", upload.params.get("gzip"));
        assertEquals("1001", upload.params.get("chid"));
        assertEquals("2002", upload.params.get("cpmeta"));
        assertEquals("1", upload.params.get("vc"));
        assertEquals("1.0", upload.params.get("vn"));
        // Type 1 is a report from the main process. A ":lebian.dl" process gives 3, and the VM
        // action gives 2.
        assertEquals("1", upload.params.get("type"));
        assertEquals(app.getPackageName(), upload.params.get("pkg"));
        assertTrue(upload.text.startsWith("---------------------------------------- HEADER"));
        for (String line : new String[]{"mainChId:1001", "subChId:2002", "runningOnVm:false", "newmain:3",
            "newvm:-1", "defmain:-1", "defvm:-1"}) {
            assertTrue(line, upload.text.contains(line + "\n"));
        }
        // The exception fields come after the header block, which ends with defvm.
        assertTrue(upload.text.indexOf("exceptionMessage:boom") > upload.text.indexOf("defvm:"));
        long last = lastReportTime();
        assertTrue(last > 0);

        // A second report inside the block sends nothing and leaves the stored time unchanged.
        service.onHandleIntent(sdkReport(app.getPackageName()));
        assertNull(server.take(500));
        assertEquals(last, lastReportTime());
    }

    @Test
    public void reportTypes() throws Exception {
        // An unknown action is ignored, so no upload time is stored.
        service.onHandleIntent(new Intent("com.game.OTHER"));
        assertEquals(0, lastReportTime());

        service.onHandleIntent(sdkReport(app.getPackageName() + ":lebian.dl"));
        assertEquals("3", server.take(10000).params.get("type"));

        Intent vmReport = new Intent(LBSdkCrashHandlerManager.HU_CRASH_REPORT_SERVICE_ACTION)
            .putExtra(LBSdkCrashHandlerManager.HU_CRASH_REPORT_ARG_REPORT, "crash inside the vm");
        unblock();
        service.onHandleIntent(vmReport);
        CrashLogServer.Upload upload = server.take(10000);
        assertEquals("2", upload.params.get("type"));
        // uvc and uvn appear only once a newer version is installed.
        assertFalse(upload.params.containsKey("uvc"));

        unblock();
        version("current", "v2", "");
        service.onHandleIntent(vmReport);
        upload = server.take(10000);
        assertEquals("2", upload.params.get("type"));
        assertEquals("20", upload.params.get("uvc"));
        assertEquals("2.0", upload.params.get("uvn"));
        assertTrue(upload.text.contains("runningOnVm:true\n"));
        // The VM report text is appended unchanged after a blank line.
        assertTrue(upload.text.endsWith("\n\ncrash inside the vm"));
    }

    @Test
    public void selectedAreaPicksTheLogHost() {
        String[] hosts = {"http://log.dscn.crashhub.example/", "http://log.dshk.crashhub.example/",
            "http://log.dstw.crashhub.example/", "http://log.dssg.crashhub.example/"};
        try {
            for (int area = 0; area < hosts.length; area++) {
                GlobalSettings.SELECTED_AREA = area;
                assertEquals(hosts[area] + "lbsdklog.php", service.getCrashLog());
            }
            // SELECTED_AREA is still 3 from the loop. Switching to HTTPS also changes the host.
            GlobalSettings.USE_HTTP_OR_HTTPS = 1;
            assertEquals("https://log.dssg.securehub.example/lbsdklog.php", service.getCrashLog());
        } finally {
            // These are globals, so they are restored even if an assertion fails.
            GlobalSettings.SELECTED_AREA = 0;
            GlobalSettings.USE_HTTP_OR_HTTPS = 0;
        }
    }

    @Test
    public void httpsHostMustMatchTheCertificate() throws Exception {
        URL url = new URL("https://log.dscn.securehub.example/lbsdklog.php");
        HttpsURLConnection conn = (HttpsURLConnection) LBSdkCrashReportService.getConnection(app,
            (HttpURLConnection) url.openConnection(), true);
        // Every method of this session throws, so the verifier has no certificate to check and
        // must answer false rather than throw.
        SSLSession noCertificate = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{SSLSession.class}, (proxy, method, args) -> {
                throw new SSLPeerUnverifiedException("no certificate");
            });
        assertFalse(conn.getHostnameVerifier().verify(url.getHost(), noCertificate));
    }

    @Test
    public void failedUploadIsSavedAndSentWithTheNextReport() throws Exception {
        // With the server down the upload fails, and the report is written to lbsdk_crash_logs
        // instead.
        server.stop();
        service.onHandleIntent(sdkReport(app.getPackageName()));
        File dir = app.getExternalFilesDir("lbsdk_crash_logs");
        String[] saved = new String[0];
        // The save may finish after onHandleIntent returns, so the test polls for up to about 10 s
        // (100 × 100 ms).
        for (int i = 0; i < 100 && saved.length == 0; i++) {
            Thread.sleep(100);
            saved = dir.list();
        }
        assertEquals(1, saved.length);
        assertTrue(saved[0].startsWith("CRASHLOG_"));

        // The new server has a new port, so the proxy is pointed at it again.
        serve();
        unblock();
        service.onHandleIntent(sdkReport(app.getPackageName()));
        // The new report is uploaded first and the saved one after it.
        assertEquals("1001", server.take(10000).params.get("chid"));
        CrashLogServer.Upload resent = server.take(10000);
        // A saved name has the form "CRASHLOG_…@@@@<name>", and only the part after the four @
        // signs is sent as the file name.
        assertEquals(saved[0].substring(saved[0].indexOf("@@@@") + 4), resent.fileName);
        // A resent file carries no chid parameter.
        assertFalse(resent.params.containsKey("chid"));
        assertTrue(resent.text.contains("exceptionMessage:boom"));
    }
}
