// Stand-in for the two outside servers that the app talks to: the activation panel
// (POST /api/device-activation.php, POST /gerar-teste/index.php) and the playlist server's API
// (GET /player_api.php). It listens on 127.0.0.1 at the port of config.json's panel_url and answers
// from stubs/data.json and its own state (the trial accounts that it creates).
// Start it with: mvn -B -q test-compile exec:java -Dexec.mainClass=stubs.PanelServer -Dexec.classpathScope=test
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PanelServer {
    /** The stand-in's data: tokens, device registry, accounts and catalog. Tests may change it. */
    public final JSONObject data;
    private final Map<String, String> trials = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private PanelServer(int port) throws Exception {
        data = new JSONObject(read("stubs/data.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/device-activation.php", exchange -> answer(exchange, this::activation));
        server.createContext("/gerar-teste/index.php", exchange -> answer(exchange, this::trial));
        server.createContext("/player_api.php", exchange -> answer(exchange, this::playerApi));
        server.start();
    }

    /** Starts the stand-in at the port that the app's config.json names. */
    public static PanelServer start() throws Exception {
        String panel = new JSONObject(read("src/main/assets/config.json")).getString("panel_url");
        return new PanelServer(URI.create(panel).getPort());
    }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in panel and playlist server running; Ctrl+C stops it.");
        Thread.currentThread().join();
    }

    private interface Handler { Object[] handle(HttpExchange exchange, Map<String, String> form) throws Exception; }

    private synchronized void answer(HttpExchange exchange, Handler handler) throws IOException {
        Object[] reply;
        try {
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = handler.handle(exchange, form(query == null ? body : query));
        } catch (Exception error) {
            reply = new Object[]{400, "{\"ok\":false,\"error\":" + JSONObject.quote(String.valueOf(error.getMessage())) + "}"};
        }
        byte[] bytes = reply[1].toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders((Integer) reply[0], bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private Object[] activation(HttpExchange exchange, Map<String, String> form) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) return new Object[]{405, new JSONObject().put("ok", false)};
        if (!data.getString("app_token").equals(exchange.getRequestHeaders().getFirst("X-App-Token"))
                || !data.getString("master_token").equals(exchange.getRequestHeaders().getFirst("X-Master-Token")))
            return new Object[]{401, new JSONObject().put("ok", false).put("error", "Invalid token.")};
        String identity = form.getOrDefault("identity", "");
        if (identity.isEmpty() || form.getOrDefault("secret", "").isEmpty()) throw new IllegalArgumentException("identity and secret are required.");
        String id = deviceId(identity);
        JSONObject device = data.getJSONObject("devices").optJSONObject(id);
        if (device == null) return new Object[]{403, new JSONObject().put("ok", false).put("error", "Device " + id + " is not registered.")};
        return new Object[]{200, new JSONObject().put("ok", true).put("code", id)
                .put("retro_enabled", device.optBoolean("retro_enabled", false))
                .put("support_phone", device.optString("support_phone", ""))
                .put("assignment", device.has("assignment") ? device.get("assignment") : JSONObject.NULL)};
    }

    private Object[] trial(HttpExchange exchange, Map<String, String> form) throws Exception {
        String identity = form.getOrDefault("identity", "");
        if (identity.isEmpty()) return new Object[]{400, new JSONObject().put("result", false).put("error", "Device identity is missing.")};
        if (trials.containsKey(identity))
            return new Object[]{200, new JSONObject().put("result", false).put("error", "A free trial was already created for this device.")};
        String username = "trial" + (100000 + random.nextInt(900000)), password = Integer.toString(60466176 + random.nextInt(1000000000), 36);
        String expires = Long.toString(System.currentTimeMillis() / 1000 + 4 * 3600);
        data.getJSONObject("accounts").put(username, new JSONObject().put("password", password).put("status", "Active").put("exp_date", expires));
        trials.put(identity, username);
        return new Object[]{200, new JSONObject().put("result", true).put("username", username).put("password", password).put("exp_date", expires)};
    }

    private Object[] playerApi(HttpExchange exchange, Map<String, String> form) throws Exception {
        String user = form.getOrDefault("username", "");
        JSONObject account = data.getJSONObject("accounts").optJSONObject(user);
        if (account == null || !account.getString("password").equals(form.get("password")))
            return new Object[]{200, new JSONObject().put("user_info", new JSONObject().put("auth", 0))};
        JSONObject info = new JSONObject().put("auth", 1).put("username", user)
                .put("status", account.getString("status")).put("exp_date", account.getString("exp_date"));
        String action = form.get("action");
        if (action == null) return new Object[]{200, new JSONObject().put("user_info", info)};
        boolean valid = "Active".equals(account.getString("status"))
                && Long.parseLong(account.getString("exp_date")) > System.currentTimeMillis() / 1000;
        if (!valid) return new Object[]{403, new JSONObject().put("user_info", info)};
        String list = action.startsWith("get_") ? action.substring(4) : "";
        JSONObject catalog = data.getJSONObject("catalog");
        if (!catalog.has(list)) throw new IllegalArgumentException("Unknown action " + action + ".");
        return new Object[]{200, catalog.getJSONArray(list)};
    }

    /** The ID that the app shows for this identity, which the device registry is keyed by. */
    static String deviceId(String identity) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((identity + "|0").getBytes(StandardCharsets.UTF_8));
        long value = 0;
        for (int i = 0; i < 5; i++) value = (value << 8) | (digest[i] & 0xff);
        value >>= 5;
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 7; i++, value >>= 5) id.insert(0, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt((int) (value & 31)));
        return id.toString();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
