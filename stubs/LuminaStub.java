// Stand-in for the site's server (www.lumina.example and music.lumina.example), which can't be
// had here. It serves what this app asks of the site, built from the plain files in its input
// directory, over HTTPS on 127.0.0.1. Started by stubs/run; see the README.
//
// Input directory (a user or a test writes these; they are read on every request):
//   accounts.json      {"sessions": {"<sessionid cookie>": {"id": 1, "name": "..."}},
//                       "musicSessions": ["<__Host-selrora_music_session cookie>"]}
//   notifications.json [feed items: {id, title, body, target, createdAt, ...}]
//   notification-settings.json  {"enabled": true, "quiet": false}, the user's notification settings
//                      sent with the feed; a flag the file doesn't give keeps the value shown
//   ongoing.json       the ongoing overview snapshot, sent as "ongoing" in the ongoing and widget views
//   push.json          the push configuration; without it push is unavailable
//   app-version.json   {"versionCode": n, "versionName": "x.y.z"} describing app.apk beside it; size
//                      and sha256 are computed from the file unless the input gives a sha256
//   www/...            files the app page links to, served with a known session
//   music/..., assets/albums/*.jpg   music files, served with a known music session
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LuminaStub {
    static final String ORIGIN = "https://www.lumina.example";
    static Path data;
    static final SecureRandom RANDOM = new SecureRandom();
    /** installationId → device; token → device. */
    static final Map<String, Device> installations = new HashMap<>();
    static final Map<String, Device> tokens = new HashMap<>();

    static final class Device {
        String id = UUID.randomUUID().toString(), installation, session, token, pushToken;
        final Set<String> acknowledged = new HashSet<>();
    }

    public static void main(String[] args) throws Exception {
        data = Path.of(args[0]);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) { keys.load(in, args[2].toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance("SunX509");
        factory.init(keys, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[3])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("lumina stub ready");
    }

    static synchronized void handle(HttpExchange exchange) throws Exception {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        URI uri = exchange.getRequestURI();
        String path = uri.getPath(), query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        String method = exchange.getRequestMethod();
        if ("music.lumina.example".equals(host)) {
            boolean known = json(data.resolve("accounts.json")).member("musicSessions")
                .contains(cookie(exchange, "__Host-selrora_music_session"));
            if (!known) { send(exchange, 403, "{}"); return; }
            if (!path.matches("/assets/albums/[a-z0-9-]+\\.jpg") && !path.matches("/music/[^\\\\]+\\.(?i:ogg|mp3|m4a)")) {
                send(exchange, 404, "{}");
                return;
            }
            file(exchange, data.resolve(path.substring(1)));
            return;
        }
        if (!"www.lumina.example".equals(host)) { send(exchange, 404, "{}"); return; }
        Json account = json(data.resolve("accounts.json")).member("sessions").member(cookie(exchange, "sessionid"));
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/api/auth/me/")) {
            send(exchange, 200, account.isEmpty() ? "{\"authenticated\":false}"
                : "{\"authenticated\":true,\"user\":" + account.text + "}");
        } else if (path.equals("/api/private/app-devices/")) {
            if (account.isEmpty() || !ORIGIN.equals(exchange.getRequestHeaders().getFirst("Origin"))) {
                send(exchange, 403, "{}");
                return;
            }
            String session = cookie(exchange, "sessionid");
            if ("GET".equals(method)) {
                List<String> devices = new ArrayList<>();
                for (Device device : installations.values())
                    if (session.equals(device.session)) devices.add("{\"id\":\"" + device.id + "\"}");
                send(exchange, 200, "{\"devices\":[" + String.join(",", devices) + "]}");
                return;
            }
            Json request = new Json(body);
            String installation = request.string("installationId");
            if (!"connect".equals(request.string("action")) || installation.isEmpty()) { send(exchange, 400, "{}"); return; }
            // One device per installation id; connecting again replaces its token.
            Device device = installations.computeIfAbsent(installation, key -> new Device());
            if (device.token != null) tokens.remove(device.token);
            byte[] secret = new byte[32];
            RANDOM.nextBytes(secret);
            device.installation = installation;
            device.session = session;
            device.token = "ran_" + Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
            tokens.put(device.token, device);
            send(exchange, 200, "{\"version\":1,\"deviceId\":\"" + device.id + "\",\"token\":\"" + device.token + "\"}");
        } else if (path.startsWith("/api/app-notifications/")) {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            Device device = tokens.get(authorization.replaceFirst("^Bearer ", ""));
            if (device == null) { send(exchange, 401, "{}"); return; }
            if (path.equals("/api/app-notifications/push/")) {
                Json config = json(data.resolve("push.json"));
                if ("GET".equals(method)) {
                    send(exchange, 200, config.isEmpty() ? "{\"version\":1,\"available\":false}"
                        : "{\"version\":1,\"available\":true,\"pushConfig\":" + config.text + "}");
                } else {
                    device.pushToken = new Json(body).string("token");
                    send(exchange, 200, "{\"version\":1,\"registered\":" + !device.pushToken.isEmpty() + "}");
                }
            } else if ("DELETE".equals(method)) {
                tokens.remove(device.token);
                device.token = null;
                send(exchange, 200, "{\"version\":1,\"revoked\":true}");
            } else if ("POST".equals(method)) {
                Matcher ids = Pattern.compile("\"([0-9a-fA-F-]{36})\"").matcher(body);
                while (ids.find()) device.acknowledged.add(ids.group(1));
                send(exchange, 200, "{\"version\":1}");
            } else if (query.equals("view=widget")) {
                send(exchange, 200, "{\"version\":1,\"ongoing\":" + json(data.resolve("ongoing.json")).text + "}");
            } else {
                List<String> items = new ArrayList<>();
                Matcher item = Pattern.compile("\\{[^{}]*\"id\"\\s*:\\s*\"([0-9a-fA-F-]{36})\"[^{}]*\\}")
                    .matcher(json(data.resolve("notifications.json")).text);
                while (item.find()) if (!device.acknowledged.contains(item.group(1))) items.add(item.group());
                String ongoing = query.contains("view=ongoing") && Files.exists(data.resolve("ongoing.json"))
                    ? ",\"ongoing\":" + json(data.resolve("ongoing.json")).text : "";
                Json settings = json(data.resolve("notification-settings.json"));
                String enabled = settings.member("enabled").text, quiet = settings.member("quiet").text;
                send(exchange, 200, "{\"version\":1,\"enabled\":" + (enabled.isEmpty() ? "true" : enabled)
                    + ",\"quiet\":" + (quiet.isEmpty() ? "false" : quiet) + ",\"pollMinutes\":15,\"items\":["
                    + String.join(",", items) + "]" + ongoing + "}");
            }
        } else if (path.equals("/app/updates/app-version")) {
            Path apk = data.resolve("app.apk");
            Json version = json(data.resolve("app-version.json"));
            if (!Files.exists(apk) || version.isEmpty()) { send(exchange, 404, "{}"); return; }
            send(exchange, 200, version.text.replaceFirst("\\}\\s*$", ",\"packageName\":\"com.selrora.app\",\"size\":"
                + Files.size(apk) + (version.string("sha256").isEmpty() ? ",\"sha256\":\"" + sha256(apk) + "\"" : "") + "}"));
        } else if (path.equals("/app/updates/app.apk")) {
            Path apk = data.resolve("app.apk");
            Json version = json(data.resolve("app-version.json"));
            String sha256 = version.string("sha256").isEmpty() ? sha256(apk) : version.string("sha256");
            if (!Files.exists(apk) || !query.equals("version=" + version.string("versionName") + "&sha256=" + sha256)) {
                send(exchange, 404, "{}");
                return;
            }
            file(exchange, apk);
        } else if (!account.isEmpty() && !path.contains("..")) {
            file(exchange, data.resolve("www").resolve(path.substring(1)));
        } else {
            send(exchange, 404, "{}");
        }
    }

    static String cookie(HttpExchange exchange, String name) {
        for (String part : String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1];
        }
        return "";
    }

    static String sha256(Path file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    static void file(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) { send(exchange, 404, "{}"); return; }
        String name = file.getFileName().toString().toLowerCase();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
            : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    static Json json(Path file) throws IOException {
        return new Json(Files.exists(file) ? Files.readString(file) : "");
    }

    /** Just enough JSON reading for the input files: the text of a top-level member. */
    static final class Json {
        final String text;

        Json(String text) { this.text = text.trim(); }

        boolean isEmpty() { return text.isEmpty() || text.equals("{}") || text.equals("[]"); }

        Json member(String name) {
            int start = name.isEmpty() ? -1 : text.indexOf("\"" + name + "\"");
            if (start < 0) return new Json("");
            int at = text.indexOf(':', start) + 1;
            while (Character.isWhitespace(text.charAt(at))) at++;
            int depth = 0, end = at;
            boolean quoted = false;
            for (; end < text.length(); end++) {
                char c = text.charAt(end);
                if (quoted) { if (c == '\\') end++; else if (c == '"') quoted = false; if (!quoted && depth == 0) { end++; break; } continue; }
                if (c == '"') quoted = true;
                else if (c == '{' || c == '[') depth++;
                else if (c == '}' || c == ']') { if (--depth == 0) { end++; break; } if (depth < 0) break; }
                else if (depth == 0 && c == ',') break;
            }
            return new Json(text.substring(at, end));
        }

        boolean contains(String value) { return !value.isEmpty() && text.contains("\"" + value + "\""); }

        String string(String name) { return member(name).text.replaceAll("^\"|\"$", ""); }
    }
}
