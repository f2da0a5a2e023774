/*
 * STAND-IN: the real sync server is not part of this project, so this small in-memory server takes
 * its place for the tests and the start run. It serves the four calls that SyncPuller and
 * SyncManager make (GET /exercises, GET /sessions, POST /exercises, POST /sessions), from what it
 * holds: rows in the GET item format, optionally seeded from JSON text
 * {"exercises": [...], "sessions": [...]}. Times are UTC ISO-8601 text.
 */
package syncstub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubSyncServer {

    /** The port of the app's default server address (res/values/strings.xml, server_url). */
    public static final int DEFAULT_PORT = 18787;

    private static final String[] EXERCISE_FIELDS = {
            "name", "target_sets", "reps_per_set", "weight_kg", "temp_target_sets",
            "progress_sets", "progress_day"
    };
    private static final String[] SESSION_FIELDS = {
            "target_sets", "completed_sets", "reps_per_set", "weight_kg", "finished_at", "day"
    };

    private final Map<String, JSONObject> exercises = new LinkedHashMap<>();
    private final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    private final HttpServer server;

    /** Listens on localhost:port (0 picks a free port); seedJson may be null. */
    public StubSyncServer(int port, String seedJson) throws IOException, JSONException {
        if (seedJson != null) {
            JSONObject seed = new JSONObject(seedJson);
            hold(seed.optJSONArray("exercises"), exercises);
            hold(seed.optJSONArray("sessions"), sessions);
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/exercises", this::handle);
        server.createContext("/sessions", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void hold(JSONArray items, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject row = items.getJSONObject(i);
            into.put(row.getString("client_ref"), row);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        boolean forExercises = exchange.getRequestURI().getPath().equals("/exercises");
        int status = 200;
        String reply;
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                reply = page(forExercises ? exercises : sessions,
                        query(exchange.getRequestURI().getRawQuery()));
            } else if (exchange.getRequestMethod().equals("POST")) {
                JSONObject body = new JSONObject(read(exchange.getRequestBody()));
                reply = forExercises
                        ? postExercises(body.getJSONArray("exercises"))
                        : postSessions(body.getJSONArray("sessions"));
            } else {
                status = 405;
                reply = "{\"error\":\"method\"}";
            }
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            reply = JSONObject.quote(String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String page(Map<String, JSONObject> rows, Map<String, String> q)
            throws JSONException {
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        int size = Integer.parseInt(q.getOrDefault("page_size", "200"));
        boolean withDeleted = "1".equals(q.get("include_deleted"));
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject row : rows.values()) {
            if (withDeleted || !row.optBoolean("deleted", false)) shown.add(row);
        }
        JSONArray items = new JSONArray();
        for (int i = Math.max(0, (page - 1) * size); i < Math.min(shown.size(), page * size); i++) {
            items.put(shown.get(i));
        }
        return new JSONObject().put("items", items).toString();
    }

    /** Matches by client_ref, else by a live row named name or previous_name, else inserts. */
    private String postExercises(JSONArray items) throws JSONException {
        JSONArray created = new JSONArray();
        JSONArray updated = new JSONArray();
        String now = now();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String ref = item.getString("client_ref");
            JSONObject row = exercises.get(ref);
            if (row == null) row = liveExercise(item.getString("name"));
            if (row == null) row = liveExercise(item.optString("previous_name", ""));
            if (row == null) {
                row = new JSONObject().put("client_ref", ref).put("created_at", now);
                exercises.put(ref, row);
                created.put(refItem(ref));
            } else {
                updated.put(refItem(ref));
            }
            for (String field : EXERCISE_FIELDS) row.put(field, item.get(field));
            row.put("deleted", false).put("updated_at", now);
        }
        return new JSONObject().put("created", created).put("updated", updated).toString();
    }

    /**
     * Unknown exercise: invalid. Known ref: duplicates when nothing changed, else updated. Same
     * exercise and day held under another ref: that session is updated, and its ref goes back as
     * server_client_ref. Else the session is inserted.
     */
    private String postSessions(JSONArray items) throws JSONException {
        JSONObject reply = new JSONObject();
        for (String group : new String[] { "created", "updated", "duplicates", "invalid" }) {
            reply.put(group, new JSONArray());
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String ref = item.getString("client_ref");
            JSONObject exercise = exercises.get(item.optString("exercise_client_ref", ""));
            if (exercise == null || exercise.optBoolean("deleted", false)) {
                exercise = liveExercise(item.optString("exercise_name", ""));
            }
            if (exercise == null) {
                reply.getJSONArray("invalid").put(refItem(ref));
                continue;
            }
            JSONObject held = sessions.get(ref);
            String group = "created";
            String heldRef = ref;
            if (held != null) {
                group = unchanged(held, item, exercise) ? "duplicates" : "updated";
            } else {
                held = sameDay(exercise.getString("client_ref"), item.optString("day", ""));
                if (held != null) {
                    group = "updated";
                    heldRef = held.getString("client_ref");
                }
            }
            JSONObject answer = refItem(ref);
            if (!heldRef.equals(ref)) answer.put("server_client_ref", heldRef);
            reply.getJSONArray(group).put(answer);
            sessions.put(heldRef, session(heldRef, item, exercise));
        }
        return reply.toString();
    }

    private JSONObject session(String ref, JSONObject item, JSONObject exercise)
            throws JSONException {
        JSONObject row = new JSONObject()
                .put("client_ref", ref)
                .put("exercise_name", exercise.getString("name"))
                .put("exercise_client_ref", exercise.getString("client_ref"))
                .put("is_open", item.optInt("is_open", 0) != 0);
        for (String field : SESSION_FIELDS) row.put(field, item.get(field));
        return row;
    }

    private boolean unchanged(JSONObject held, JSONObject item, JSONObject exercise)
            throws JSONException {
        JSONObject row = session(held.getString("client_ref"), item, exercise);
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!String.valueOf(row.get(key)).equals(String.valueOf(held.opt(key)))) return false;
        }
        return true;
    }

    private JSONObject liveExercise(String name) {
        if (name.isEmpty()) return null;
        for (JSONObject row : exercises.values()) {
            if (!row.optBoolean("deleted", false) && name.equals(row.optString("name"))) return row;
        }
        return null;
    }

    private JSONObject sameDay(String exerciseRef, String day) {
        if (day.isEmpty()) return null;
        for (JSONObject row : sessions.values()) {
            if (exerciseRef.equals(row.optString("exercise_client_ref"))
                    && day.equals(row.optString("day"))) {
                return row;
            }
        }
        return null;
    }

    private static JSONObject refItem(String ref) throws JSONException {
        return new JSONObject().put("client_ref", ref);
    }

    private static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        in.transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }
}
