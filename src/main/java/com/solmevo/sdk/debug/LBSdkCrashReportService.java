/*
 * Receives crash notifications as intents on a background worker, gathers package, channel and
 * version details, and sends a plain-text crash log (with an optional tombstone file) to a
 * regional HTTP or HTTPS endpoint as a gzip multipart POST. Each report must first pass a
 * fifteen-minute throttle whose timestamp lives both in a static field and in preferences, so a
 * process restart does not reset it. Before a new report is sent, logs that failed earlier and
 * were saved under external storage are renamed and handed to a separate thread, which uploads and
 * then deletes them. Uploads run on their own threads, which share one lock with the code that
 * saves and renames local files. HTTPS connections use a certificate loaded from assets, picked
 * from the request address.
 */
package com.solmevo.sdk.debug;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each intent is handled on the IntentService worker thread, but the network work is pushed to
 * further threads, so the service may stop before they finish.
 */
public class LBSdkCrashReportService extends IntentService{

    /**
     * Sits between the time stamp and the original log name in saved file names;
     * uploadSDLogsIfNeeded splits on its first occurrence.
     */
    private static final String LOCAL_LOG_SEPARATOR = "@@@@";

    /**
     * Domain suffixes that getCrashLog appends after the regional host prefix, chosen by the
     * protocol setting.
     */
    public static final String DEFAULT_HTTP_DOMAIN = ".crashhub.example";

    public static final String DEFAULT_HTTPS_DOMAIN = ".securehub.example";

    /**
     * Value of the protocol global setting that selects plain HTTP; any other value selects the
     * HTTPS domain and scheme.
     */
    public static final int HTTP = 0;
    /**
     * Values of the area global setting; getCrashLog maps each one to a host prefix below, and an
     * unknown value keeps the first prefix.
     */
    public static final int AREA_CN = 0;
    public static final int AREA_OVS = 1;
    public static final int AREA_TW = 2;
    public static final int AREA_SG = 3;

    public static final String LOG_CN = "log.dscn";
    public static final String LOG_TW = "log.dstw";
    public static final String LOG_OVS = "log.dshk";
    public static final String LOG_SG = "log.dssg";
    public static final String CRASHLOG_PHP = "lbsdklog.php";
    public static final String HTTP_PROTOCOL = "http://";
    public static final String HTTPS_PROTOCOL = "https://";

    private static final boolean DEBUG = false;

    /**
     * Set to true here, so upload compresses every body unless compression throws.
     */
    private static final boolean GZIP_UPLOAD = true;

    /**
     * Saved unsent logs start with this prefix; it is replaced when a file is queued, so a later
     * scan does not pick the same file again.
     */
    private static final String LOCAL_LOG_PREFIX = "CRASHLOG_";

    private static final String TAG = "DEBUG   ";

    /**
     * Lock shared by uploadSDLogsIfNeeded and saveToFile, so renaming queued files and writing new
     * ones do not interleave in the log directory.
     */
    private static final Object sSyncObj = new Object();

    /**
     * 1000 * 60 * 15 = 900000 ms, the minimum gap between two reports.
     */
    private static final int BLOCK_TIME = 1000 * 60 * 15;

    /**
     * Zero means the value has not yet been loaded from preferences in this process;
     * onHandleIntent loads it on first use.
     */
    private static long sLastReportTime = 0;

    /**
     * The name given to IntentService is used for its worker thread.
     */
    public LBSdkCrashReportService() {
        super("LBSdkCrashReportService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A stored value of zero means nothing has been reported yet, so the first crash always
        // passes the throttle.
        if (sLastReportTime == 0) {
            sLastReportTime = PreferencesHelper.getLong(this, "lebian_module_crash",
                    "last_report_time", 0);
        }

        Log.d(TAG, "onHandleIntent: intent "+intent);

        PackageInfo pkgInfo = null;
        PackageManager pm = getPackageManager();
        String pkgName = getPackageName();
        int chid = -1;
        String clientid = null;
        int vc = 0;
        String vn = null;
        try {
            // Meta-data supplies the channel ids and an optional version-code override; any
            // failure here leaves pkgInfo null, and the method then returns without reporting.
            pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_META_DATA);
            Bundle meta = pkgInfo.applicationInfo.metaData;
            if (meta != null) {
                chid = meta.getInt("MainChId", 0);
                // A missing key gives the four-character text "null" through
                // String.valueOf(Object), and that text is what goes into the header and the
                // cpmeta parameter.
                clientid = String.valueOf(meta.get("ClientChId"));
                vc = meta.getInt("LEBIAN_VERCODE", 0);
            }
            // A meta-data version code of zero or less falls back to the manifest versionCode.
            if (vc <= 0) {
                vc = pkgInfo.versionCode;
            }
            vn = pkgInfo.versionName;
        } catch (Exception e) {
        }

        if (pkgInfo == null) return;

        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }

        String processName = intent != null ? intent.getStringExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_PROCESSNAME) : null;
        LBSdkCrashInfo crashinfo = null;
        String tombstone = null;
        String report = null;
        String realpkg = null;
        String ver = null;
        boolean runningOnVM = false;
        // The first action carries a parcelable crash record that buildReportInfo turns into text;
        // the second carries report text that is already built plus the package name and version,
        // and marks the report as coming from the VM path. Any other action, or a null intent,
        // ends the call here.
        if (TextUtils.equals(action, LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_SERVICE_ACTION)) {
            crashinfo = intent.getParcelableExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_REPORT);
            tombstone = intent.getStringExtra(LBSdkCrashHandlerManager.LBSDK_CRASH_REPORT_ARG_TOMBSTONE);
            report = LBSdkCrashHandlerManager.buildReportInfo(processName, pkgInfo, crashinfo);
        } else if (TextUtils.equals(action, LBSdkCrashHandlerManager.HU_CRASH_REPORT_SERVICE_ACTION)) {
            runningOnVM = true;
            realpkg = intent.getStringExtra(LBSdkCrashHandlerManager.HU_CRASH_REPORT_ARG_PKGNAME);
            ver = intent.getStringExtra(LBSdkCrashHandlerManager.HU_CRASH_REPORT_ARG_PKGVERSION);
            report = intent.getStringExtra(LBSdkCrashHandlerManager.HU_CRASH_REPORT_ARG_REPORT);
            tombstone = intent.getStringExtra(LBSdkCrashHandlerManager.HU_CRASH_REPORT_ARG_TOMBSTONE);
        } else {
            return; // unknown action
        }

        // Example: if the last report was at time t, a crash at t+600000 ms is dropped, and one at
        // t+900000 ms goes through. The time is saved before uploading, so a failed upload still
        // starts a new blocking window.
        if (System.currentTimeMillis() - sLastReportTime < BLOCK_TIME) {
            Log.w(TAG, "crash report is blocked due to block time");
            return;
        }
        sLastReportTime = System.currentTimeMillis();
        PreferencesHelper.putLong(this, "lebian_module_crash",
                "last_report_time", sLastReportTime);


        // The header is written into a string buffer and later sent ahead of the report and
        // tombstone text in one body.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw, false);
        pw.println("---------------------------------------- HEADER ----------------------------------------");
        pw.println("mainChId:" + chid);
        pw.println("subChId:" + clientid);
        pw.println("runningOnVm:" + runningOnVM);

        // Each entry becomes a query parameter of the upload URL.
        Map<String, String> params = new HashMap<String, String>();
        params.put("chid", String.valueOf(chid));
        params.put("cpmeta", clientid);
        params.put("vc", String.valueOf(vc));
        params.put("vn", vn);



        // Type 2 marks the VM action; for the other action, type 3 marks a process name containing
        // one of the three suffixes and type 1 marks all others. Example: "com.app:lbcore" gives
        // 3, "com.app" gives 1.
        int type = 1;
        if(runningOnVM){
            type = 2;
            // On the VM path, the version of the APK named in the extract config is sent as
            // uvc/uvn, with the same meta-data-then-manifest fallback used for vc.
            PackageInfo newVersionInfo = getNewVersionInfo();
            if(newVersionInfo != null){
                int uvc = 0;
                Bundle meta = newVersionInfo.applicationInfo.metaData;
                if (meta != null) {
                    uvc = meta.getInt("LEBIAN_VERCODE", 0);
                }
                params.put("uvc", String.valueOf(uvc <= 0 ? newVersionInfo.versionCode : uvc));
                params.put("uvn", newVersionInfo.versionName);
            }
        } else {
            if(processName.contains(":lebian") || processName.contains(":lbcore")||processName.contains(":lbmain")){
                type = 3;
            } else {
                type = 1;
            }
        }

        params.put("type", String.valueOf(type));

        // Unset keys read as -1. An exception here only cuts the header short; the report is still
        // sent.
        try {
            int newmain = PreferencesHelper.getInt(this, "lebian_module_base", "newmain", -1);
            int newvm = PreferencesHelper.getInt(this, "lebian_module_base", "newvm", -1);
            int defmain = PreferencesHelper.getInt(this, "lebian_module_base", "defmain", -1);
            int defvm = PreferencesHelper.getInt(this, "lebian_module_base", "defvm", -1);
            pw.println("newmain:" + newmain);
            pw.println("newvm:" + newvm);
            pw.println("defmain:" + defmain);
            pw.println("defvm:" + defvm);

            String apkPath = getPackageResourcePath();
            File apkFile = new File(apkPath);
            long lastModified = apkFile.lastModified();
            // The install time shown is the modification time of the APK file.
            pw.println("inst:  " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lastModified)));

            String dataDir = getApplicationInfo().dataDir;
            String lebianDir = dataDir + "/.lebiansdk/";
            File mainjar = new File(lebianDir, "assetsonly.jar");
            File vmjar = new File(lebianDir, "lbvmrt.jar");

            // The timestamp lines appear only when the jar files exist in the data directory.
            if (mainjar.exists()) {
                long ts = mainjar.lastModified();
                pw.println("maints:" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ts)));
            }
            if (vmjar.exists()) {
                long ts = vmjar.lastModified();
                pw.println("vmts:  " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ts)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pw.print("\n\n");

        String header = sw.toString();


        // Example: a crash at 14:25:30 gives "142530.log", used as the upload file name and as the
        // suffix of a saved file.
        SimpleDateFormat tsformat = new SimpleDateFormat("HHmmss");
        String ts = tsformat.format(new Date(System.currentTimeMillis()));
        String crashlogName = ts + ".log";

        // Older saved logs are queued before this report's thread starts, and both threads then
        // run at the same time.
        uploadSDLogsIfNeeded();
        new LogUploadThread(crashlogName, header, report, tombstone, params).start();
    }

    /**
     * Reads a file path from preferences, loads that XML file in 1024-byte chunks, and pull-parses
     * it for "ginfo" start tags whose "savepath" names an existing APK. It returns null when no
     * path is stored or the content is empty, and returns a null package info when the file is
     * absent or nothing matches. If several tags match, the last one wins.
     */
    private PackageInfo getNewVersionInfo(){
        PackageInfo pkgInfo = null;
        String cfgPath = PreferencesHelper.getString(LBSdkCrashReportService.this, "lebian_module_extractinfo", "current", null);
        if (cfgPath == null) {
            return null;
        }
        File xmlFile = new File(cfgPath);
        if(xmlFile.exists()){
            Log.d(TAG, "parseLocalConfig:"+cfgPath);
            StringBuilder sb = new StringBuilder();
            FileInputStream in = null;
            try {
                in = new FileInputStream(xmlFile);
                byte[] buf = new byte[1024];
                int read = -1;
                while((read = in.read(buf)) >0){
                    sb.append(new String(buf, 0, read, "UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
            String xmlData = sb.toString();
            if(xmlData == null || xmlData.length()==0){
                return null;
            }
            ByteArrayInputStream xmlIn = null;
            try {
                if (xmlData != null && !xmlData.trim().equals("")) {
                    xmlIn = new ByteArrayInputStream(xmlData.getBytes());
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            XmlPullParser xmlParser = Xml.newPullParser();
            try {
                xmlParser.setInput(xmlIn, "UTF-8");
                int evtType = xmlParser.getEventType();
                while (evtType != XmlPullParser.END_DOCUMENT) {
                    switch (evtType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG: {
                            // The tag match ignores case, and each later matching tag overwrites
                            // pkgInfo.
                            if (xmlParser.getName().equalsIgnoreCase("ginfo")) {
                                String apkPath = xmlParser.getAttributeValue(null, "savepath");
                                if (apkPath != null) {
                                    File apkFile = new File(apkPath);
                                    if (apkFile.exists()) {
                                        // The archive is parsed without being installed;
                                        // PackageManager returns null when the file cannot be
                                        // parsed.
                                        pkgInfo = getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
                                    }
                                }
                            }
                        }
                        break;

                        case XmlPullParser.END_TAG:
                            break;
                    }
                    evtType = xmlParser.next();
                }
                xmlIn.close();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pkgInfo;
    }

    /**
     * Reads a public static int field by reflection from a settings class found through the
     * application class loader, trying two class names in turn. It returns def when neither class
     * loads, or when the field is missing, not static, or not an int.
     */
    private int getGlobalInt(Context context, String field, int def) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName("com.solmevo.open.GlobalSettings", false,
                    context.getApplicationContext().getClassLoader());
        } catch (Exception err) {
            try {
                clazz = Class.forName("com.lovelyfonts.open.GlobalSettings", false,
                        context.getApplicationContext().getClassLoader());
            } catch (Exception error) {
                return def;
            }
        }

        try {
            Field f = clazz.getField(field);
            // The null receiver means only a static field can be read; any failure drops through
            // to the default.
            return f.getInt(null);
        } catch (Exception error) {
        }

        return def;
    }

    /**
     * Returns the app-specific external directory for crash logs, or null when external storage is
     * unavailable or the directory cannot be written.
     */
    private File getCrashlogsDir() {
        File dir = getExternalFilesDir("lbsdk_crash_logs");
        if (dir == null) {
            return null;
        }
        // The result of mkdirs is ignored; existence and writability are checked right after.
        dir.mkdirs();
        if (dir.exists() && dir.canWrite()) {
            return dir;
        }
        return null;
    }

    private void uploadSDLogsIfNeeded() {
        final File logdir = getCrashlogsDir();
        if (logdir == null || !logdir.exists()) {
            return;
        }
        synchronized (sSyncObj) {
            File[] files = logdir.listFiles();
            HashMap<String, String> logfiles = new HashMap<String, String>();
            for (File f : files) {
                String name = f.getName();
                int index = name.indexOf(LOCAL_LOG_SEPARATOR);
                int length = LOCAL_LOG_SEPARATOR.length();
                // Files without the prefix or without the separator are left untouched.
                if (name.startsWith(LOCAL_LOG_PREFIX) && index > 0) {
                    String filename = name.substring(index + length);
                    // Any stale file already holding the new name is deleted first, so the rename
                    // can take its place.
                    File nf = new File(logdir, name.replace(LOCAL_LOG_PREFIX, "processedlog_"));
                    if (nf.exists()) {
                        nf.delete();
                    }
                    f.renameTo(nf);
                    logfiles.put(nf.getAbsolutePath(), filename);
                }
            }

            // The thread is started even when the map is empty; in that case its run returns at
            // once.
            new FileUploadThread(logfiles).start();
        }
    }

    /**
     * Base class for upload threads: it holds the optional query parameters, performs the
     * compressed multipart POST with retries, and offers helpers that copy a string or a file into
     * an output stream.
     */
    class UploadThread extends Thread {

        private static final String twoHyphens = "--";
        private static final String lineEnd = "\r\n";
        private static final String boundary = "**UploadThread**";
        /**
         * The total number of attempts, not the number of extra attempts; there is no pause
         * between them.
         */
        private static final int UPLOAD_RETRY_COUNT = 2;

        private Map<String, String> params = null;

        UploadThread(String name) {
            super(name);
        }
        UploadThread(String name, Map<String, String> params) {
            super(name);
            this.params = params;
        }

        /**
         * Returns false for null or empty data without touching the network. Any exception from
         * upload counts as a failed attempt, and true means one attempt finished without throwing.
         */
        boolean tryUpload(String filename, byte[] data, String desc) {
            if (data == null || data.length <= 0) {
                return false;
            }
            boolean res = false;
            for (int i = 0; i < UPLOAD_RETRY_COUNT; i++) {
                try {
                    upload(filename, data);
                    res = true;
                    break;
                } catch (Exception e) {
                }
            }
            return res;
        }

        /**
         * Compresses the data, builds the URL from getCrashLog plus device, parameter and package
         * fields, and sends one multipart part named "uploadedfile" carrying the given file name.
         */
        private void upload(String filename, byte[] data0) throws IOException {

            byte[] data = null;
            boolean gzip = false;

            // If compression throws, the raw bytes are sent and the gzip query flag becomes 0, so
            // the receiver can tell which form it got.
            if (GZIP_UPLOAD) {
                GZIPOutputStream zout = null;
                try {
                    ByteArrayOutputStream zb = new ByteArrayOutputStream();
                    zout = new GZIPOutputStream(zb);
                    zout.write(data0, 0, data0.length);
                    zout.finish();
                    data = zb.toByteArray();
                    gzip = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    gzip = false;
                    data = data0;
                } finally {
                    if (zout != null) {
                        try {
                            zout.close();
                        } catch (Exception e) {
                        }
                    }

                }
            } else {
                data = data0;
            }


            StringBuilder sb = new StringBuilder(getCrashLog());
            Log.d(TAG, "upload: getCrashLog="+sb.toString());
            try {
                // build url
                sb.append("?model=" + URLEncoder.encode((Build.BRAND + "_" + Build.MODEL)
                                .replace(" ", ""), "UTF-8")
                        .replaceAll("\\+", "%20"));
                // Parameters follow HashMap order; only values are encoded, and a null value is
                // sent as the text "null". For the model field, brand "Acme" and model "Phone X"
                // give "Acme_PhoneX" once spaces are removed. URLEncoder turns spaces into '+',
                // which is then rewritten as %20. If encoding throws, the URL keeps only what was
                // appended before the failure.
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) {
                        sb.append("&" + e.getKey() + "=" +
                                URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8").replaceAll("\\+", "%20"));
                    }
                }
                sb.append("&sdkint=" + URLEncoder.encode(Integer.toString(Build.VERSION.SDK_INT), "UTF-8").replaceAll("\\+", "%20"));
                sb.append("&release=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8").replaceAll("\\+", "%20"));
                sb.append("&pkg=" + URLEncoder.encode(getPackageName(), "UTF-8").replaceAll("\\+", "%20"));
                sb.append("&gzip=" + URLEncoder.encode(gzip ? "1" : "0", "UTF-8").replaceAll("\\+", "%20"));
            } catch (Exception e) {
            }

            // build head
            URL url = new URL(sb.toString());
            // HTTPS URLs get the certificate-specific socket factory and host check; HTTP URLs are
            // used as opened.
            HttpURLConnection conn = returnConn(url, LBSdkCrashReportService.this);
            conn.setConnectTimeout(6000);

            // Chunked streaming lets the body be written without declaring its length in advance.
            conn.setChunkedStreamingMode(4096);

            // Allow Inputs & Outputs
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

            // Upload POST Data
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // The body is framed like this: "--**UploadThread**\r\n", the disposition line with
            // the file name, a blank line, the data, "\r\n", and then the closing
            // "--**UploadThread**--\r\n".
            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                    + filename + "\"" + lineEnd);
            dos.writeBytes(lineEnd);
            dos.write(data, 0, data.length);

            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            dos.flush();

            // Reading the response code sends the request and waits for the reply. The status is
            // not inspected, so any HTTP status counts as success, and only an exception leads to
            // another attempt.
            conn.getResponseCode();
            conn.getResponseMessage();
            try {
                conn.disconnect();
                dos.close();
            } catch (Exception e) {
            }
        }

        /**
         * Copies the string in 4 KB chunks and returns the byte count; null or empty input writes
         * nothing and returns 0. StringBufferInputStream turns each char into one byte, its low
         * eight bits.
         */
        int appendString(OutputStream os, String input) throws IOException {
            if (TextUtils.isEmpty(input)) {
                return 0;
            }
            byte[] buf = new byte[1024 * 4];
            StringBufferInputStream sin = new StringBufferInputStream(input);

            int len = sin.read(buf, 0, 1024 * 4);
            int res = 0;
            while (len > 0) {
                os.write(buf, 0, len);
                res += len;
                len = sin.read(buf, 0, 1024 * 4);
            }
            sin.close();
            return res;
        }

        /**
         * Copies a file in 4 KB chunks and returns the byte count; an empty path or a missing file
         * returns 0 without writing.
         */
        int appendFile(OutputStream os, String filepath) throws IOException {
            if (TextUtils.isEmpty(filepath)) {
                return 0;
            }
            File file = new File(filepath);
            if (!file.exists()) {
                return 0;
            }
            byte[] buf = new byte[1024 * 4];
            FileInputStream fin = new FileInputStream(file);
            int len = fin.read(buf, 0, 1024 * 4);
            int res = 0;
            while (len > 0) {
                os.write(buf, 0, len);
                res += len;
                len = fin.read(buf, 0, 1024 * 4);
            }
            fin.close();
            return res;
        }
    }

    /**
     * Built once per process from the first HTTPS address handled and reused for every later
     * connection; ca is set by getSSL and read by the custom trust manager.
     */
    private static SSLContext sslContextUnsafe;
    private static Certificate ca;

    /**
     * Opens the connection and, only for https URLs, replaces the TLS setup. Below API 21 the
     * custom trust-manager path is used.
     */
    public static HttpURLConnection returnConn(URL url, Context context) throws IOException {
        HttpURLConnection fc = (HttpURLConnection) url.openConnection();
        // The substring is "https", so "http" URLs fail this check and are returned as opened.
        if (url.getProtocol().startsWith(HTTPS_PROTOCOL.substring(0, HTTPS_PROTOCOL.indexOf("://")))) {
            boolean unsafe = Build.VERSION.SDK_INT < 21;
            fc = getConnection(context, fc, unsafe);
        }
        return fc;
    }

    /**
     * On the first call, picks a certificate name from the address and builds the shared SSL
     * context. It then installs either a custom trust manager (when the flag is set) or that
     * context's socket factory, and in both cases a verifier that requires the exact requested
     * host.
     */
    public static HttpURLConnection getConnection(Context context, HttpURLConnection httpConnection, boolean useTrustedThumbprint) {

        if (httpConnection instanceof HttpsURLConnection) {
            if (sslContextUnsafe == null) {
                String sAddress = httpConnection.getURL().toString();
                Log.d(TAG, "getConnection: address=" + sAddress);
                int kindex = sAddress.indexOf(".") + 1;
                String crtName;
                if (sAddress.contains("aishengji")) {
                    crtName = "aishengji";
                } else {
                    crtName = sAddress.substring(kindex, kindex + 4);
                }
                sslContextUnsafe = getSSL(context, crtName);
            }
            if (useTrustedThumbprint) {
                X509TrustManager tm = new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] xcs, String string)
                            throws CertificateException {
                    }

                    public void checkServerTrusted(X509Certificate[] xcs,
                                                   String string)
                            throws CertificateException {
                        // Every certificate in the chain must be within its validity dates and
                        // signed by the key of ca; otherwise a CertificateException ends the
                        // handshake. A null chain raises an error instead.
                        if (xcs == null) {
                            throw new IllegalAccessError("check server X509Certificate is null");
                        }
                        if (xcs.length < 0) {
                            throw new IllegalAccessError("check server X509Certificate is empty");
                        }

                        for (X509Certificate x : xcs) {
                            x.checkValidity();
                            try {
                                x.verify(((X509Certificate) ca).getPublicKey());
                            } catch (Exception e) {
                                e.printStackTrace();
                                throw new CertificateException(e);
                            }
                        }
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                };
                ((HttpsURLConnection) httpConnection).setSSLSocketFactory(new SelfTLSSocketFactory(tm));
            } else {
                ((HttpsURLConnection) httpConnection).setSSLSocketFactory(sslContextUnsafe.getSocketFactory());
            }

            ((HttpsURLConnection) httpConnection).setHostnameVerifier(getTrustedVerifier(httpConnection.getURL().getHost()));
        }
        return httpConnection;
    }

    /**
     * Accepts a session only when the handshake host equals the host of the request and the
     * platform default verifier also accepts it.
     */
    private static HostnameVerifier getTrustedVerifier(final String reqhost) {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return reqhost.equals(hostname)
                        && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

    /**
     * Loads one X.509 certificate from assets into an empty key store under the alias "ca", builds
     * trust managers from that store so chains must anchor at it, and creates a TLSv1 context from
     * the "AndroidOpenSSL" provider. On any failure it returns null, and ca may already have been
     * set by then.
     */
    private static SSLContext getSSL(Context context, String crtName) {
        SSLContext sslContext = null;
        try {
            Log.d(TAG, "getSSL:crtName= " + crtName);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getAssets().open("lebian/crt" + File.separator + crtName + ".crt");

            ca = cf.generateCertificate(caInput);
            caInput.close();

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(keyStore, null);
            KeyManager[] keyManagers = kmf.getKeyManagers();

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(keyStore);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            sslContext = SSLContext.getInstance("TLSv1", "AndroidOpenSSL");
            sslContext.init(keyManagers, trustManagers, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sslContext;
    }


    public String getCrashLog() {
        int area = getGlobalInt(this, "SELECTED_AREA", AREA_CN);
        int protocol = getGlobalInt(this, "USE_HTTP_OR_HTTPS", HTTP);
        String logName = LOG_CN;
        String domain;
        String protocol_str;

        domain = protocol == HTTP ? DEFAULT_HTTP_DOMAIN + "/" : DEFAULT_HTTPS_DOMAIN + "/";

        switch (area) {
            case LBSdkCrashReportService.AREA_CN:
                logName = LOG_CN;
                break;
            case LBSdkCrashReportService.AREA_SG:
                logName = LOG_SG;
                break;
            case LBSdkCrashReportService.AREA_TW:
                logName = LOG_TW;
                break;
            case LBSdkCrashReportService.AREA_OVS:
                logName = LOG_OVS;
                break;
        }

        protocol_str = protocol == HTTP ? HTTP_PROTOCOL : HTTPS_PROTOCOL;
        return protocol_str + logName + domain + CRASHLOG_PHP;
    }

    /**
     * Uploads one crash report made of the header, the report text and the tombstone file
     * contents, and saves it locally when every attempt fails, so a later crash report can send
     * it.
     */
    class LogUploadThread extends UploadThread {

        private final String filename;
        private final String header;
        private final String report;
        private final String tombstone;

        /**
         * The file name is added to the thread name to tell concurrent report threads apart.
         */
        LogUploadThread(String filename, String header, String report, String tombstone, Map<String, String> params) {
            super("LogUploadThread**"+filename, params);
            this.filename = filename;
            this.header = header;
            this.report = report;
            this.tombstone = tombstone;
        }

        @Override
        public void run() {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] data = null;
            try {
                // Parts are joined in a fixed order with no separator between them, which is why
                // the header ends with blank lines.
                if (header != null) {
                    appendString(os, header);
                }
                if (report != null) {
                    appendString(os, report);
                }
                if (tombstone != null) {
                    appendFile(os, tombstone);
                }
                os.flush();
                data = os.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    os.close();
                } catch (Exception e) {
                }
            }

            // If assembling the body throws, nothing is sent or saved.
            if (data == null) {
                return;
            }

            String desc = "thread " + getName();
            if (!tryUpload(filename, data, desc)) {
                saveToFile(filename, data);
            }
        }

        private void saveToFile(String filename, byte[] data) {
            if (TextUtils.isEmpty(filename) || data == null) {
                return;
            }
            final File logdir = getCrashlogsDir();
            if (logdir == null) {
                return;
            }
            synchronized (sSyncObj) {
                File f = new File(logdir, String.format("%s%s%s%s",
                        LOCAL_LOG_PREFIX, System.currentTimeMillis(), LOCAL_LOG_SEPARATOR, filename
                    ));
                if (f.exists()) return;
                FileOutputStream fout = null;
                try {
                    fout = new FileOutputStream(f);
                    fout.write(data, 0, data.length);
                    fout.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    f.delete();
                } finally {
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Uploads previously saved logs; fileMap maps the absolute path of each renamed file to the
     * name it is uploaded under.
     */
    class FileUploadThread extends UploadThread {

        final HashMap<String, String> fileMap;

        FileUploadThread(HashMap<String, String> fileMap) {
            super("FileUploadThread**");
            this.fileMap = fileMap;
        }

        @Override
        public void run() {

            if (fileMap == null || fileMap.size() <= 0) {
                return;
            }

            for (Map.Entry<String, String> e : fileMap.entrySet()) {
                File f = new File(e.getKey());
                String filename = e.getValue();
                // Files that vanished after being queued are skipped.
                if (!f.exists()) {
                    continue;
                }
                try {
                    // A two-second pause comes before each file.
                    sleep(2000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                ByteArrayOutputStream os = new ByteArrayOutputStream();
                byte[] data = null;
                try {
                    appendFile(os, f.getAbsolutePath());
                    os.flush();
                    data = os.toByteArray();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        os.close();
                    } catch (Exception ex) {
                    }
                }

                if (data != null) {
                    String desc = getName() + f.getAbsolutePath();
                    tryUpload(filename, data, desc);
                }
                // The file is deleted whether or not the upload succeeded, so each saved log gets
                // just this one more round of attempts.
                f.delete();
            }
        }
    }
}
