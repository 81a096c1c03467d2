// Stand-in for the fleet-tracking HTTP gateway (stubs/gateway, see README): the server that the
// app, its push registration and its DownloadService call. Every answer is computed from the
// request and from data.json beside this file (servers, users, units, ...); what the app changes
// (sessions, created geozones, notification switches, push tokens) is kept in memory. The tests
// and the README's start command run it on 127.0.0.1; its main does the same from a command line
// (port, data file).
package gateway;

import com.google.gson.JsonArray;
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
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
    /** how long an answer takes over a phone's network, as the remote server answers */
    public static final long PHONE_LATENCY_MILLIS = 300;
    /** how long each answer takes */
    public volatile long latencyMillis = PHONE_LATENCY_MILLIS;
    /** push tokens that the app registered, with the login that registered each */
    public final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    /** The gateway's clock when it started: the data's times ("ago", in seconds) count back from it. */
    private final long started = System.currentTimeMillis() / 1000;
    /** geoitems of the data and those that the app created */
    private final JsonArray geoItems = new JsonArray();
    /** user login -> notification id -> on */
    private final Map<String, Map<String, Boolean>> notificationSwitches = new ConcurrentHashMap<>();

    public GatewayServer(int port, File dataFile) throws IOException {
        data = JsonParser.parseString(Files.readString(dataFile.toPath())).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        geoItems.addAll(data.getAsJsonArray("geoitems"));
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
        try {
            Thread.sleep(latencyMillis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonElement answer;
        try {
            if (query.getOrDefault("svc", "").startsWith("exec_report")) {
                send(exchange, report(query), "text/csv; charset=utf-8");
                return;
            }
            answer = answer(query);
        } catch (Failure f) {
            JsonObject error = new JsonObject();
            error.addProperty("error", f.code);
            error.addProperty("data_error", f.getMessage());
            answer = error;
        }
        send(exchange, answer.toString(), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange exchange, String text, String type) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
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
        // login and the push calls name their user themselves; every other call needs a session
        Session session = svc.equals("login") || svc.equals("pushs") ? null : session(q);
        switch (svc) {
            case "login":
                return login(params, q.get("lang"));
            case "logout":
                sessions.remove(session.sid);
                return new JsonObject();
            case "pushs":
                return pushs(params);
            case "groups":
                return groups();
            case "unit_info":
                return unitInfo(unit(params));
            case "msgs": {
                JsonObject answer = new JsonObject();
                answer.add("msgs", messages(unit(params), params.get("from").getAsLong(), params.get("to").getAsLong()));
                return answer;
            }
            case "exec_cmd":
                return execCommand(unit(params), params.get("cmd").getAsString());
            case "driver_quality":
                return driverQuality(unit(params), params.get("from").getAsLong(), params.get("to").getAsLong());
            case "geoitems": {
                JsonObject answer = new JsonObject();
                answer.add("geoitems", geoItems);
                return answer;
            }
            case "create_geozone":
                return createGeozone(params);
            case "reports":
            case "reports_group": {
                JsonObject answer = new JsonObject();
                answer.add("reports", data.get(svc));
                return answer;
            }
            case "notifications":
                return notifications(session, params);
            default:
                throw new Failure(1, "Unknown service: " + svc);
        }
    }

    private JsonObject unit(JsonObject params) {
        return unit(params.get("unit_id").getAsString());
    }

    private JsonObject unit(String id) {
        for (JsonElement e : data.getAsJsonArray("units"))
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        throw new Failure(6, "Unknown unit");
    }

    /** The unit's messages in [from, to] (unix seconds), oldest first. */
    private JsonArray messages(JsonObject unit, long from, long to) {
        JsonArray messages = new JsonArray();
        List<JsonObject> sorted = new ArrayList<>();
        for (JsonElement e : unit.getAsJsonArray("messages")) sorted.add(e.getAsJsonObject());
        sorted.sort(Comparator.comparingLong(m -> -m.get("ago").getAsLong()));
        for (JsonObject m : sorted) {
            long time = started - m.get("ago").getAsLong();
            if (time < from || time > to) continue;
            JsonObject message = m.deepCopy();
            message.remove("ago");
            message.addProperty("time", time);
            messages.add(message);
        }
        return messages;
    }

    /** The unit's last message, or null. */
    private JsonObject last(JsonObject unit) {
        JsonArray all = messages(unit, 0, started);
        return all.size() == 0 ? null : all.get(all.size() - 1).getAsJsonObject();
    }

    /** A unit as the groups answer lists it: its data and its last position; cmd as JSON text. */
    private JsonObject unitState(JsonObject unit) {
        JsonObject state = new JsonObject();
        for (String key : new String[]{"id", "name", "phone", "phone_hide", "icon", "driver_name", "driver_phone", "params", "sensors", "custom"})
            if (unit.has(key)) state.add(key, unit.get(key));
        state.addProperty("cmd", unit.get("cmd").toString());
        JsonObject last = last(unit);
        if (last != null) {
            for (String key : new String[]{"time", "lat", "lon", "speed", "course", "sats", "address", "ign"})
                if (last.has(key)) state.add(key, last.get(key));
            state.addProperty("move", last.get("speed").getAsInt() > 0 ? 1 : 0);
        }
        return state;
    }

    private JsonObject groups() {
        JsonArray groups = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("groups")) {
            JsonObject group = e.getAsJsonObject();
            JsonArray units = new JsonArray();
            for (JsonElement id : group.getAsJsonArray("units")) units.add(unitState(unit(id.getAsString())));
            JsonObject answer = new JsonObject();
            answer.add("id", group.get("id"));
            answer.add("name", group.get("name"));
            answer.add("units", units);
            groups.add(answer);
        }
        JsonObject answer = new JsonObject();
        answer.add("groups", groups);
        return answer;
    }

    private JsonObject unitInfo(JsonObject unit) {
        JsonObject info = new JsonObject();
        for (String key : new String[]{"name", "phone", "phone_hide", "params", "sensors", "custom", "cmd"})
            if (unit.has(key)) info.add(key, unit.get(key));
        JsonObject driver = new JsonObject();
        driver.add("name", unit.get("driver_name"));
        driver.add("phone", unit.get("driver_phone"));
        info.add("driver", driver);
        JsonObject last = last(unit);
        if (last != null) {
            JsonObject pos = new JsonObject();
            pos.add("t", last.get("time"));
            pos.add("x", last.get("lon"));
            pos.add("y", last.get("lat"));
            pos.add("s", last.get("speed"));
            pos.add("c", last.get("course"));
            pos.add("sc", last.get("sats"));
            info.add("pos", pos);
            info.add("address", last.get("address"));
            info.addProperty("speed", last.get("speed").getAsString());
            info.addProperty("move", last.get("speed").getAsInt() > 0 ? 1 : 0);
            if (last.has("ign")) info.add("ign", last.get("ign"));
        }
        JsonObject answer = new JsonObject();
        answer.add("unit_id", unit.get("id"));
        answer.add("info", info);
        return answer;
    }

    private JsonObject execCommand(JsonObject unit, String name) {
        for (JsonElement e : unit.getAsJsonArray("cmd")) {
            if (e.getAsJsonObject().get("name").getAsString().equals(name)) {
                JsonObject answer = new JsonObject();
                answer.addProperty("exec_cmd", "Command \"" + name + "\" sent to " + unit.get("name").getAsString());
                return answer;
            }
        }
        throw new Failure(5, "The unit has no command \"" + name + "\"");
    }

    /**
     * The unit's driving in [from, to]: its events by kind, their count and count per 100 km, the
     * share of messages at night (22:00-06:00 UTC) and of moving messages at city speed (up to
     * 60 km/h); the rating is 1 (good) up to 2 events per 100 km, 2 (medium) up to 5, else 3.
     */
    private JsonObject driverQuality(JsonObject unit, long from, long to) {
        JsonObject answer = new JsonObject();
        for (String kind : new String[]{"acc", "crit", "speed"}) answer.add(kind, new JsonArray());
        int count = 0;
        for (JsonElement e : unit.getAsJsonArray("driving")) {
            JsonObject event = e.getAsJsonObject();
            long time = started - event.get("ago").getAsLong();
            if (time < from || time > to) continue;
            JsonObject value = new JsonObject();
            value.addProperty("time", time);
            value.add("value", event.get("value"));
            answer.getAsJsonArray(event.get("kind").getAsString()).add(value);
            count++;
        }
        JsonArray messages = messages(unit, from, to);
        double km = 0;
        int night = 0, moving = 0, city = 0;
        for (int i = 0; i < messages.size(); i++) {
            JsonObject m = messages.get(i).getAsJsonObject();
            long hour = m.get("time").getAsLong() / 3600 % 24;
            if (hour >= 22 || hour < 6) night++;
            int speed = m.get("speed").getAsInt();
            if (speed > 0) {
                moving++;
                if (speed <= 60) city++;
            }
            if (i > 0) km += distanceKm(messages.get(i - 1).getAsJsonObject(), m);
        }
        double perDistance = km > 0 ? count * 100 / km : count;
        answer.addProperty("count", count);
        answer.addProperty("count_on_distance", Math.round(perDistance));
        answer.addProperty("quality_drivers", perDistance <= 2 ? 1 : perDistance <= 5 ? 2 : 3);
        answer.addProperty("quality_all", Math.max(0, 100 - Math.round(perDistance * 10)));
        answer.addProperty("night_percent", messages.size() == 0 ? 0 : night * 100 / messages.size());
        answer.addProperty("city_speed_percent", moving == 0 ? 0 : city * 100 / moving);
        return answer;
    }

    private static double distanceKm(JsonObject a, JsonObject b) {
        double lat1 = Math.toRadians(a.get("lat").getAsDouble()), lat2 = Math.toRadians(b.get("lat").getAsDouble());
        double dLat = lat2 - lat1, dLon = Math.toRadians(b.get("lon").getAsDouble() - a.get("lon").getAsDouble());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private JsonObject createGeozone(JsonObject params) {
        JsonObject zone = new JsonObject();
        zone.add("name", params.get("name"));
        zone.addProperty("type", "zone");
        JsonArray points = new JsonArray();
        for (JsonElement e : params.getAsJsonArray("points")) {
            JsonObject point = new JsonObject();
            point.add("lat", e.getAsJsonObject().get("lat"));
            point.add("lon", e.getAsJsonObject().get("lon"));
            point.addProperty("r", 0);
            points.add(point);
        }
        if (points.size() == 0) throw new Failure(3, "A geozone needs points");
        zone.add("points", points);
        geoItems.add(zone);
        return new JsonObject();
    }

    /** list: the user's notifications with their switch; on/off: switches one. */
    private JsonObject notifications(Session session, JsonObject params) {
        String login = session.user.get("login").getAsString();
        Map<String, Boolean> switches = notificationSwitches.computeIfAbsent(login, l -> new ConcurrentHashMap<>());
        String mode = params.get("mode").getAsString();
        if (!mode.equals("list")) {
            JsonObject notification = notification(params.get("id").getAsString());
            if (!notification.get("acs").getAsString().contains("w")) throw new Failure(7, "Access denied");
            switches.put(notification.get("id").getAsString(), mode.equals("on"));
            return new JsonObject();
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("notifications")) {
            JsonObject notification = e.getAsJsonObject().deepCopy();
            String id = notification.get("id").getAsString();
            boolean on = switches.getOrDefault(id, notification.get("status").getAsString().equals("on"));
            notification.addProperty("status", on ? "on" : "off");
            list.add(notification);
        }
        JsonObject answer = new JsonObject();
        answer.add("notifications", list);
        return answer;
    }

    /** Whether this user has the notification switched on. */
    public boolean notificationOn(String login, String id) {
        Boolean on = notificationSwitches.getOrDefault(login, Map.of()).get(id);
        return on != null ? on : notification(id).get("status").getAsString().equals("on");
    }

    private JsonObject notification(String id) {
        for (JsonElement e : data.getAsJsonArray("notifications"))
            if (e.getAsJsonObject().get("id").getAsString().equals(id)) return e.getAsJsonObject();
        throw new Failure(6, "Unknown notification");
    }

    /**
     * exec_report and exec_report_group: the report as a CSV file, one line per message of the
     * unit (or of each unit of the group) in [from, to], under a header with the report's name and
     * the period.
     */
    private String report(Map<String, String> q) {
        server(q);
        session(q);
        JsonObject params = JsonParser.parseString(q.get("params")).getAsJsonObject();
        if (!params.get("format").getAsString().equals("csv")) throw new Failure(3, "Unsupported format");
        boolean group = q.get("svc").equals("exec_report_group");
        String reportId = params.get("report_id").getAsString();
        JsonObject report = null;
        for (JsonElement e : data.getAsJsonArray(group ? "reports_group" : "reports"))
            if (e.getAsJsonObject().get("id").getAsString().equals(reportId)) report = e.getAsJsonObject();
        if (report == null) throw new Failure(6, "Unknown report");
        List<JsonObject> units = new ArrayList<>();
        String unitId = params.get("unit_id").getAsString();
        if (group) {
            for (JsonElement g : data.getAsJsonArray("groups"))
                if (g.getAsJsonObject().get("id").getAsString().equals(unitId))
                    for (JsonElement id : g.getAsJsonObject().getAsJsonArray("units")) units.add(unit(id.getAsString()));
            if (units.isEmpty()) throw new Failure(6, "Unknown group");
        } else {
            units.add(unit(params));
        }
        long from = params.get("from").getAsLong(), to = params.get("to").getAsLong();
        StringBuilder csv = new StringBuilder(report.get("name").getAsString())
                .append(";").append(from).append(";").append(to).append("\n")
                .append("unit;time;lat;lon;speed;address\n");
        for (JsonObject unit : units) {
            for (JsonElement e : messages(unit, from, to)) {
                JsonObject m = e.getAsJsonObject();
                csv.append(unit.get("name").getAsString()).append(";").append(m.get("time").getAsLong())
                        .append(";").append(m.get("lat").getAsDouble()).append(";").append(m.get("lon").getAsDouble())
                        .append(";").append(m.get("speed").getAsInt()).append(";").append(m.get("address").getAsString()).append("\n");
            }
        }
        return csv.toString();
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
            case "list_push": {
                JsonArray pushs = new JsonArray();
                long from = params.get("from").getAsLong(), to = params.get("to").getAsLong();
                for (JsonElement e : data.getAsJsonArray("push_history")) {
                    JsonObject push = e.getAsJsonObject();
                    long time = started - push.get("ago").getAsLong();
                    if (!push.get("notif").getAsString().equals(params.get("notif").getAsString()) || time < from || time > to)
                        continue;
                    JsonObject item = new JsonObject();
                    item.addProperty("time", time);
                    item.add("msg", push.get("msg"));
                    pushs.add(item);
                }
                return pushs;
            }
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
