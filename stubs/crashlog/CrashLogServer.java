package crashlog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the crash log server (http://log.dscn.crashhub.example/lbsdklog.php and the other
 * areas' hosts), which can't be had here. The SDK's URL stays as it is: point the JVM's
 * http.proxyHost/http.proxyPort at this server on 127.0.0.1 and the upload arrives here with its
 * absolute URL. It takes the multipart POST, gunzips the file part when gzip=1, keeps each
 * upload for a caller and prints a line for it.
 *
 * Alone: java -cp target/test-classes crashlog.CrashLogServer PORT
 */
public class CrashLogServer {

    public static class Upload {
        public final String host;
        public final String fileName;
        public final Map<String, String> params;
        public final String text;

        Upload(String host, String fileName, Map<String, String> params, String text) {
            this.host = host;
            this.fileName = fileName;
            this.params = params;
            this.text = text;
        }
    }

    private final LinkedBlockingQueue<Upload> uploads = new LinkedBlockingQueue<Upload>();
    private final HttpServer server;

    public CrashLogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lbsdklog.php", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The next upload, or null when none arrives in time. */
    public Upload take(long millis) throws InterruptedException {
        return uploads.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        try {
            URI uri = exchange.getRequestURI();
            Map<String, String> params = new HashMap<String, String>();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
            int start = body.indexOf(boundary);
            int headersEnd = body.indexOf("\r\n\r\n", start);
            int end = body.indexOf("\r\n" + boundary, headersEnd);
            String headers = body.substring(start, headersEnd);
            int name = headers.indexOf("filename=\"") + "filename=\"".length();
            String fileName = headers.substring(name, headers.indexOf('"', name));
            byte[] data = body.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
            if ("1".equals(params.get("gzip"))) {
                data = readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
            }
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            uploads.add(new Upload(host, fileName, params, new String(data, StandardCharsets.UTF_8)));
            System.out.println("crash log " + fileName + " from " + host + " " + params);
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        CrashLogServer server = new CrashLogServer(Integer.parseInt(args[0]));
        System.out.println("crash log server on 127.0.0.1:" + server.port());
    }
}
