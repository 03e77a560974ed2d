/*
 * MdmServer: a stand-in for the MDM server, NOT the real one. It commands nothing by itself; it only
 * answers the endpoints the app calls, in the shapes the app's data classes read, so the app's code
 * can run against it. Every bearer token is accepted. JDK 17 only, no dependencies.
 *
 * Usage:
 *   java stubs/MdmServer.java 8080          # listens on the loopback address only
 *   In the app, type the server address as http://127.0.0.1:8080 (no trailing slash: the app then
 *   requests "//api/...", which the JDK's HttpServer refuses with 400 before this code sees it)
 *
 *   Queue for the next tick (kind = actions | permissions | settings; body = one object or an array;
 *   type_id is the command code CommandExecutor reads, 3 here is install):
 *     curl -d '{"type_id":3,"meta_data":"{\"app_name\":\"demo\",\"app_path\":\"http://127.0.0.1:8080/files/demo.apk\"}","name":"Install"}' \
 *          '127.0.0.1:8080/stub/queue?kind=actions'
 *     curl -d '{"id":1,"type_id":0,"value":1,"meta_data":"","name":"camera","profile_id":null}' '127.0.0.1:8080/stub/queue?kind=permissions'
 *     curl -d '{"id":1,"option_id":1,"option_state":1,"meta_data":"","profile_id":null}' '127.0.0.1:8080/stub/queue?kind=settings'
 *   Hold enrollment without signature at "awaiting approval":  curl -X POST '127.0.0.1:8080/stub/hold?on=1'   (on=0 releases)
 *   Offer updates to check-update (filtered by package, newer than the asked version):
 *     curl -d '[{"name":"MDM","package":"ru.ixdaza.mdm","version":"9.0","min_os":"8","size":"1024","url":"http://127.0.0.1:8080/files/mdm.apk"}]' \
 *          127.0.0.1:8080/stub/updates
 *   Every app request recorded, one per line (method, path, body):  curl 127.0.0.1:8080/stub/log
 *   GET /files/<name> serves a small fixed payload as the file to install.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MdmServer {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final SecureRandom RANDOM = new SecureRandom();
    static final byte[] PAYLOAD = "stand-in install file from MdmServer\n".getBytes(StandardCharsets.UTF_8);

    static final List<String> log = new ArrayList<>();
    static final Map<String, List<String>> queue = new TreeMap<>(Map.of(
            "actions", new ArrayList<>(), "permissions", new ArrayList<>(), "settings", new ArrayList<>()));
    static List<String> updates = new ArrayList<>();
    static boolean hold = false;
    static String deviceUuid = "";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", MdmServer::handle);
        server.start();
        System.out.println("MdmServer (stand-in) listening on " + server.getAddress());
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        // The app joins its base URL and a path that starts with "/", so "//" can occur.
        String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (!path.startsWith("/stub/")) {
            log.add(method + " " + path + (query == null ? "" : "?" + query) + " " + body.replaceAll("\\s*\\n\\s*", " "));
        }
        String q = query == null ? "" : query;

        if (path.endsWith("/api/device/enroll")) {
            String uuid = field(body, "uuid");
            if (uuid != null) deviceUuid = uuid;
            if (hold && !q.contains("signature=")) {
                send(ex, 200, response("null", "Awaiting approval"));
            } else {
                send(ex, 200, response(gig(), "Device enrolled"));
            }
        } else if (path.endsWith("/api/device/tick")) {
            String now = str(LocalDateTime.now().format(DATE));
            StringBuilder data = new StringBuilder("{");
            for (Map.Entry<String, List<String>> e : queue.entrySet()) {
                data.append(str(e.getKey())).append(":[").append(String.join(",", e.getValue())).append("],");
                e.getValue().clear();
            }
            data.append("\"updated_at\":").append(now).append(",\"updated_in\":").append(now)
                    .append(",\"uuid\":").append(str(deviceUuid)).append("}");
            send(ex, 200, response(data.toString(), "OK"));
        } else if (path.endsWith("/api/device/release")) {
            send(ex, 200, response(gig(), "Token refreshed"));
        } else if (path.endsWith("/api/device/feedback") || path.endsWith("/api/device/log")
                || path.endsWith("/api/device/report")) {
            send(ex, 200, response("null", "Recorded"));
        } else if (path.endsWith("/api/device/check-update")) {
            String pkg = param(q, "package");
            String version = param(q, "version");
            List<String> found = new ArrayList<>();
            for (String u : updates) {
                if ((pkg == null || pkg.equals(field(u, "package")))
                        && compareVersions(String.valueOf(field(u, "version")), version == null ? "0" : version) > 0) {
                    found.add(u);
                }
            }
            send(ex, 200, "{\"data\":[" + String.join(",", found) + "],\"message\":"
                    + str(found.isEmpty() ? "No updates" : "Update available") + ",\"success\":true}");
        } else if (path.startsWith("/files/") && method.equals("GET")) {
            ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            ex.sendResponseHeaders(200, PAYLOAD.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(PAYLOAD);
            }
        } else if (path.equals("/stub/queue") && queue.containsKey(String.valueOf(param(q, "kind")))) {
            String items = body.startsWith("[") ? body.substring(1, body.length() - 1).trim() : body;
            if (!items.isEmpty()) queue.get(param(q, "kind")).add(items);
            send(ex, 200, "{\"queued\":" + str(param(q, "kind")) + "}");
        } else if (path.equals("/stub/hold")) {
            hold = "1".equals(param(q, "on"));
            send(ex, 200, "{\"hold\":" + hold + "}");
        } else if (path.equals("/stub/updates")) {
            updates = objects(body);
            send(ex, 200, "{\"updates\":" + updates.size() + "}");
        } else if (path.equals("/stub/log")) {
            byte[] text = (String.join("\n", log) + (log.isEmpty() ? "" : "\n")).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, text.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(text);
            }
        } else {
            send(ex, 404, "{\"data\":null,\"message\":\"Not found\",\"success\":false}");
        }
    }

    /** The Gig shape: a fresh random token that expires a day from now. */
    static String gig() {
        LocalDateTime now = LocalDateTime.now();
        return "{\"device_uuid\":" + str(deviceUuid) + ",\"token\":" + str(HexFormat.of().formatHex(bytes(32)))
                + ",\"lastsee_at\":" + str(now.format(DATE)) + ",\"expires_at\":" + str(now.plusDays(1).format(DATE)) + "}";
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    static String response(String data, String message) {
        return "{\"data\":" + data + ",\"message\":" + str(message) + ",\"success\":true}";
    }

    static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** The string value of a top-level-looking "key":"value" pair, or null. */
    static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    static String param(String query, String key) {
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).equals(key)) {
                return java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Splits a JSON array into its top-level object texts. */
    static List<String> objects(String array) {
        List<String> out = new ArrayList<>();
        int depth = 0, start = -1;
        boolean inString = false;
        for (int i = 0; i < array.length(); i++) {
            char c = array.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' && depth++ == 0) {
                start = i;
            } else if (c == '}' && --depth == 0) {
                out.add(array.substring(start, i + 1));
            }
        }
        return out;
    }

    /** Dotted versions compared numerically part by part, as the app does. */
    static int compareVersions(String v1, String v2) {
        String[] a = v1.split("\\."), b = v2.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? toInt(a[i]) : 0, y = i < b.length ? toInt(b[i]) : 0;
            if (x != y) return x - y;
        }
        return 0;
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
