/*
 * Stand-in for the gate server that GateApi talks to (the real one can't be had here). It reads
 * its events and tickets from a JSON data file, keeps their state in memory and answers GateApi's
 * calls under any base path, on 127.0.0.1:
 *   POST gates/open, POST gates/add_event, GET tickets/updated, POST tickets/used, POST gates/close.
 * A ticket is delivered at its deliveredAt time; one that a gate reports used comes down to the
 * other gates at their next sync. An unknown or closed token gets 401.
 *
 * Run: GateServer <data.json> <port>
 */
package gateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class GateServer {

    private static class Gate {
        final String device;
        final Set<String> events = new LinkedHashSet<>();

        Gate(String device) {
            this.device = device;
        }
    }

    private final JSONObject data;
    private final Map<String, JSONObject> events = new LinkedHashMap<>();
    /** Per ticket key: the time (ms) it was reported used, and the token that reported it. */
    private final Map<String, Long> usedTimes = new HashMap<>();
    private final Map<String, String> usedBy = new HashMap<>();
    private final Map<String, Gate> gates = new HashMap<>();
    private final HttpServer server;
    private long lastTime;

    public GateServer(String dataFile, int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("events");
        for (int i = 0; i < list.length(); i++) {
            events.put(list.getJSONObject(i).getString("code"), list.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        GateServer gateServer = new GateServer(args[0], Integer.parseInt(args[1]));
        gateServer.start();
        System.out.println("Gate server on http://127.0.0.1:" + gateServer.getPort() + "/");
    }

    /** A strictly rising clock, so that no two changes share a timestamp. */
    private synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static long millis(String time) {
        if (time == null || time.isEmpty() || time.equals("null")) {
            return Long.MIN_VALUE;
        }
        return LocalDateTime.parse(time.replace("Z", "")).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static String stamp(long millis) {
        return Instant.ofEpochMilli(millis).toString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        JSONObject answer = new JSONObject();
        String error = null;
        try {
            URI uri = exchange.getRequestURI();
            Map<String, String> query = new HashMap<>();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                status = answer(uri.getPath(), query, body, answer);
            }
        } catch (Exception e) {
            status = 400;
            error = e.toString();
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = (error != null ? JSONObject.quote(error) : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private int answer(String path, Map<String, String> query, String body, JSONObject answer) throws Exception {
        if (path.endsWith("/gates/open")) {
            String token = UUID.randomUUID().toString();
            gates.put(token, new Gate(new JSONObject(body).getJSONObject("device").getString("identifier")));
            answer.put("token", token);
            answer.put("checkInterval", data.optInt("checkInterval", 20));
            return 201;
        }
        String token = query.get("token");
        Gate gate = gates.get(token);
        if (gate == null) {
            return 401;
        }
        if (path.endsWith("/gates/close")) {
            gates.remove(token);
            return 200;
        }
        if (path.endsWith("/gates/add_event")) {
            JSONObject event = events.get(new JSONObject(body).getString("code"));
            if (event == null) {
                return 400;
            }
            gate.events.add(event.getString("code"));
            long time = now();
            answer.put("event", new JSONObject().put("title", event.getString("title"))
                    .put("start", event.getString("start")).put("end", event.getString("end")));
            answer.put("tickets", tickets(event, Long.MIN_VALUE, time));
            answer.put("timestamp", stamp(time));
            return 201;
        }
        if (path.endsWith("/tickets/updated")) {
            long since = millis(query.get("since"));
            long time = now();
            JSONArray list = new JSONArray();
            for (String code : gate.events) {
                JSONObject event = events.get(code);
                list.put(new JSONObject().put("code", code)
                        .put("usedTickets", used(event, since, token))
                        .put("newTickets", tickets(event, since, time)));
            }
            answer.put("timestamp", stamp(time));
            answer.put("events", list);
            return 200;
        }
        if (path.endsWith("/tickets/used")) {
            JSONArray list = new JSONObject(body).getJSONArray("events");
            for (int i = 0; i < list.length(); i++) {
                JSONObject event = events.get(list.getJSONObject(i).getString("code"));
                JSONArray used = list.getJSONObject(i).getJSONArray("tickets");
                for (int u = 0; event != null && u < used.length(); u++) {
                    JSONObject ticket = find(event, used.getJSONObject(u).getString("key"));
                    if (ticket != null && !"used".equals(ticket.optString("status"))) {
                        ticket.put("status", "used");
                        ticket.put("usedAt", used.getJSONObject(u).getString("usedAt"));
                        ticket.put("deviceIdentifier", gate.device);
                        usedTimes.put(ticket.getString("key"), now());
                        usedBy.put(ticket.getString("key"), token);
                    }
                }
            }
            return 201;
        }
        return 404;
    }

    private static JSONObject find(JSONObject event, String key) throws Exception {
        JSONArray list = event.getJSONArray("tickets");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("key").equals(key)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The event's tickets delivered after since and by until. */
    private static JSONArray tickets(JSONObject event, long since, long until) throws Exception {
        JSONArray found = new JSONArray();
        JSONArray list = event.getJSONArray("tickets");
        for (int i = 0; i < list.length(); i++) {
            long delivered = millis(list.getJSONObject(i).optString("deliveredAt"));
            if (delivered > since && delivered <= until) {
                found.put(list.getJSONObject(i));
            }
        }
        return found;
    }

    /** The event's tickets that other gates reported used after since. */
    private JSONArray used(JSONObject event, long since, String token) throws Exception {
        JSONArray found = new JSONArray();
        JSONArray list = event.getJSONArray("tickets");
        for (int i = 0; i < list.length(); i++) {
            String key = list.getJSONObject(i).getString("key");
            if (usedTimes.containsKey(key) && usedTimes.get(key) > since && !token.equals(usedBy.get(key))) {
                found.put(list.getJSONObject(i));
            }
        }
        return found;
    }
}
