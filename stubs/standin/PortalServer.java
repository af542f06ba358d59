/*
 * Stand-in for the servers the app talks to, which can't be had here: the portal (home menu and
 * offline packages) and the update server. A JDK HTTP server on loopback, on a free port, that
 * answers from a folder:
 *   menu/<SystemCode>.json         the home menu for that system: a JSON array of items with
 *                                  AppID, onlineUrl and offlineUrl
 *   packages/<AppId>/              an offline package's pages, sent zipped under the folder <AppId>/
 *   apps/<BundleID>-<version>.apk  the app's versions for the update check, served under /apps/
 * The app's fixed hosts reach it through the JVM's proxy setting (useAsProxy), so no address in
 * the app changes.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONObject;

public class PortalServer {
    private final HttpServer server;
    private final File folder;

    private PortalServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/b/app/gethomeMenu", handle(this::homeMenu));
        server.createContext("/b/app/downloadPackage", handle(this::offlinePackage));
        server.createContext("/b/pgyer/compareAppVersion", handle(this::compareAppVersion));
        server.createContext("/apps/", handle(this::app));
        server.start();
    }

    public static PortalServer start(File folder) throws IOException {
        return new PortalServer(folder);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Sends the JVM's plain HTTP requests to this server. */
    public PortalServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private interface Answer {
        void answer(HttpExchange exchange, Map<String, String> query) throws IOException;
    }

    private static HttpHandler handle(Answer answer) {
        return exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            try {
                answer.answer(exchange, query);
            } finally {
                exchange.close();
            }
        };
    }

    private void homeMenu(HttpExchange exchange, Map<String, String> query) throws IOException {
        String system = query.getOrDefault("SystemCode", "");
        File menu = new File(folder, "menu/" + system + ".json");
        String reply = menu.isFile()
                ? "{\"statusCode\":200,\"data\":" + JSONObject.quote(Files.readString(menu.toPath())) + "}"
                : "{\"statusCode\":404,\"statusDesc\":" + JSONObject.quote("未找到系统 " + system + " 的菜单") + "}";
        send(exchange, 200, reply.getBytes(StandardCharsets.UTF_8));
    }

    private void offlinePackage(HttpExchange exchange, Map<String, String> query) throws IOException {
        String appId = query.getOrDefault("AppId", "");
        Path pages = new File(folder, "packages/" + appId).toPath();
        if (appId.isEmpty() || !Files.isDirectory(pages)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(pages)) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                zip.putNextEntry(new ZipEntry(appId + "/" + pages.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        send(exchange, 200, bytes.toByteArray());
    }

    /** Offers the newest held version of the app when it is newer than the one sent; result is false for an app it holds no versions of. */
    private void compareAppVersion(HttpExchange exchange, Map<String, String> query) throws IOException {
        String current = query.getOrDefault("AppVersion", "").replaceFirst("^v", "");
        String prefix = query.getOrDefault("BundleID", "") + "-";
        String newest = null;
        boolean known = false;
        File[] apps = new File(folder, "apps").listFiles();
        for (File apk : apps == null ? new File[0] : apps) {
            String name = apk.getName();
            if (!name.startsWith(prefix) || !name.endsWith(".apk")) continue;
            known = true;
            String version = versionOf(name, prefix);
            if (compareVersions(version, current) > 0
                    && (newest == null || compareVersions(version, versionOf(newest, prefix)) > 0)) {
                newest = name;
            }
        }
        String url = newest == null ? "" : "http://" + exchange.getRequestHeaders().getFirst("Host") + "/apps/" + newest;
        String data = "{\"result\":" + known + ",\"Url\":" + JSONObject.quote(url) + "}";
        send(exchange, 200, ("{\"statusCode\":200,\"data\":" + JSONObject.quote(data) + "}").getBytes(StandardCharsets.UTF_8));
    }

    private void app(HttpExchange exchange, Map<String, String> query) throws IOException {
        File apk = new File(folder, "apps/" + new File(exchange.getRequestURI().getPath()).getName());
        send(exchange, apk.isFile() ? 200 : 404, apk.isFile() ? Files.readAllBytes(apk.toPath()) : new byte[0]);
    }

    private static String versionOf(String name, String prefix) {
        return name.substring(prefix.length(), name.length() - ".apk".length());
    }

    /** Compares dotted versions part by part as numbers; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) return Long.compare(p, q);
        }
        return 0;
    }

    private static long parse(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
