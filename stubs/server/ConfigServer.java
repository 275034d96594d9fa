// Stand-in for the SDK's server, on loopback: it answers the requests of the SDK's own ApiClient and
// ResultsUploader. GET /api/config/{appKey} serves the JSON file config/{appKey}.json of its config folder
// (an app key with no file is refused); POST /api/pairing/verify (the pairing token check) is always refused;
// any other POST is an upload, whose body is stored as a file in its uploads folder. Every reply has a Date header.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigServer {
    private static final String CONFIG_PATH = "/api/config/";
    private static final String PAIRING_PATH = "/api/pairing/verify";
    private final HttpServer server;
    private final File configDir;
    private final File uploadDir;
    private final PrintStream out;
    private final AtomicInteger uploads = new AtomicInteger();

    public ConfigServer(int port, File configDir, File uploadDir, PrintStream out) throws IOException {
        this.configDir = configDir;
        this.uploadDir = uploadDir;
        this.out = out;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public ConfigServer start() {
        server.start();
        out.println("[server] listening on http://127.0.0.1:" + getPort());
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = read(exchange.getRequestBody());
        out.println("[server] " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("Date", format.format(new Date()));
        if (path.equals(PAIRING_PATH)) {
            reply(exchange, 403, "{\"error\":\"pairing refused\"}");
        } else if (path.startsWith(CONFIG_PATH) && exchange.getRequestMethod().equals("GET")) {
            String appKey = URLDecoder.decode(path.substring(CONFIG_PATH.length()), "UTF-8");
            File file = new File(configDir, appKey + ".json");
            if (appKey.contains("/") || !file.isFile()) {
                reply(exchange, 404, "{\"error\":\"unknown app key\"}");
            } else {
                reply(exchange, 200, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            }
        } else if (exchange.getRequestMethod().equals("POST")) {
            uploadDir.mkdirs();
            File file = new File(uploadDir, "upload-" + System.currentTimeMillis() + "-" + uploads.incrementAndGet() + ".json");
            Files.write(file.toPath(), body);
            out.println("[server] stored " + body.length + " bytes in " + file);
            reply(exchange, 200, "{}");
        } else {
            reply(exchange, 404, "{}");
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream os = exchange.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** Usage: ConfigServer [port] [config folder] [uploads folder]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File config = new File(args.length > 1 ? args[1] : "stubs/config");
        File uploads = new File(args.length > 2 ? args[2] : "stubs/uploads");
        new ConfigServer(port, config, uploads, System.out).start();
    }
}
