// Stand-in for the fleet-tracking HTTP gateway (stubs/gateway, see README): the server that the
// app, its push registration and its DownloadService call. Every answer is computed from the
// request and from data.json beside this file (servers, users, units, ...); what the app changes
// (sessions, push tokens) is kept in memory. Run: the tests start it on 127.0.0.1; the README's
// start command runs its main (port, data file).
package gateway;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayServer {

    public static final int PORT = 8765;

    /** A failed request: the gateway answers {"error":code,"data_error":text}. */
    static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    private final JsonObject data;
    private final HttpServer http;
    /** sid -> the user that logged in */
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    /** push tokens that the app registered, with the login that registered each */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    public GatewayServer(int port, File dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static GatewayServer start(int port, File dataFile) throws IOException {
        GatewayServer server = new GatewayServer(port, dataFile);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public Set<String> sessions() {
        return sessions.keySet();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File file = new File(args.length > 1 ? args[1] : "stubs/gateway/data.json");
        start(port, file);
        System.out.println("gateway listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonElement answer;
        try {
            answer = answer(query);
        } catch (Failure f) {
            JsonObject error = new JsonObject();
            error.addProperty("error", f.code);
            error.addProperty("data_error", f.getMessage());
            answer = error;
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonElement answer(Map<String, String> q) {
        String svc = q.getOrDefault("svc", "");
        JsonObject params = q.containsKey("params")
                ? JsonParser.parseString(q.get("params")).getAsJsonObject() : new JsonObject();
        if (svc.equals("list_servers")) {
            JsonObject answer = new JsonObject();
            answer.add("servers", data.get("servers"));
            return answer;
        }
        server(q);
        switch (svc) {
            case "login":
                return login(params, q.get("lang"));
            case "logout":
                sessions.remove(session(q).sid);
                return new JsonObject();
            case "pushs":
                return pushs(params);
            default:
                throw new Failure(1, "Unknown service: " + svc);
        }
    }

    /** The server that dns and type_server name, from the list. */
    private JsonObject server(Map<String, String> q) {
        for (JsonElement e : data.getAsJsonArray("servers")) {
            JsonObject s = e.getAsJsonObject();
            if (s.get("dns").getAsString().equals(q.get("dns")) && s.get("type").getAsString().equals(q.get("type_server")))
                return s;
        }
        throw new Failure(2, "Unknown server");
    }

    private static class Session {
        final String sid;
        final JsonObject user;

        Session(String sid, JsonObject user) {
            this.sid = sid;
            this.user = user;
        }
    }

    private Session session(Map<String, String> q) {
        JsonObject user = q.get("sid") == null ? null : sessions.get(q.get("sid"));
        if (user == null) throw new Failure(4, "Invalid session");
        return new Session(q.get("sid"), user);
    }

    /** The user with this login and password; login "token" takes an OAuth token as the password. */
    private JsonObject user(String login, String pass) {
        for (JsonElement e : data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            boolean match = "token".equals(login)
                    ? u.get("token").getAsString().equals(pass)
                    : u.get("login").getAsString().equals(login) && u.get("pass").getAsString().equals(pass);
            if (match) return u;
        }
        throw new Failure(8, "Invalid user name or password");
    }

    private JsonObject login(JsonObject params, String lang) {
        JsonObject user = user(params.get("login").getAsString(), params.get("pass").getAsString());
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, user);
        JsonObject answer = new JsonObject();
        answer.addProperty("sid", sid);
        answer.addProperty("server_time", System.currentTimeMillis() / 1000);
        answer.addProperty("lang", lang);
        answer.addProperty("login", user.get("login").getAsString());
        answer.addProperty("tzOffset", params.has("tz_offset") ? params.get("tz_offset").getAsLong() : 0);
        answer.add("access", user.get("access"));
        return answer;
    }

    private JsonElement pushs(JsonObject params) {
        String mode = params.get("mode").getAsString();
        String token = params.get("token").getAsString();
        switch (mode) {
            case "add_push":
                JsonObject user = user(params.get("login").getAsString(), params.get("pass").getAsString());
                pushTokens.put(token, user.get("login").getAsString());
                return new JsonObject();
            case "del_push":
                if (pushTokens.remove(token) == null) throw new Failure(7, "Unknown push token");
                return new JsonObject();
            default:
                throw new Failure(1, "Unknown push mode: " + mode);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }
}
