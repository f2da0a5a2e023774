/*
 * Builds JSON request bodies from pending exercises and sessions, reads the client_ref lists in
 * server replies, and converts between epoch milliseconds and UTC ISO-8601 text. The build methods
 * send every field through putString or putNumber, which write null strings as empty strings and
 * wrap JSONException in IllegalStateException, so callers handle no checked errors while building.
 * The parse methods each take the same reply body on their own, rebuild the JSONObject, and skip
 * entries without a usable client_ref. Nothing is cached between calls.
 */
package com.obnonix.recorder;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 同步的协议层：全部是纯 JSON 与纯算法，不碰网络、不碰数据库。
 *
 * 这里只做：
 *  1) 把本地待同步条目序列化成请求体；
 *  2) 把后台应答里“已落库”的 client_ref 解析出来，供调用方标记 synced；
 *  3) UTC（Z）<-> 毫秒 时间戳转换。
 */
final class SyncProtocol {

    private SyncProtocol() {}

    /** 把待同步动作序列化成 {"exercises": [...]} 请求体。 */
    static String buildExercisesBody(List<PendingExercise> exercises) {
        JSONArray items = new JSONArray();
        // Every entry gets the same fixed set of keys, and a null string field is still written as
        // an empty string, so the server always sees each key.
        for (PendingExercise e : exercises) {
            JSONObject o = new JSONObject();
            putString(o, "client_ref", e.clientRef);
            putString(o, "name", e.name);
            putNumber(o, "target_sets", e.targetSets);
            putNumber(o, "reps_per_set", e.repsPerSet);
            putNumber(o, "weight_kg", e.weightKg);
            putNumber(o, "temp_target_sets", e.tempTargetSets);
            putString(o, "previous_name", e.previousName);
            putNumber(o, "progress_sets", e.progressSets);
            putNumber(o, "progress_day", e.progressDay);
            items.put(o);
        }
        JSONObject root = new JSONObject();
        try {
            // The checked JSONException from put is wrapped as IllegalStateException, so this
            // method stays unchecked like the field helpers.
            root.put("exercises", items);
        } catch (JSONException ex) {
            throw new IllegalStateException("构造动作请求体失败", ex);
        }
        return root.toString();
    }

    /** 把待同步会话序列化成 {"sessions": [...]} 请求体。 */
    static String buildSessionsBody(List<PendingSession> sessions) {
        JSONArray items = new JSONArray();
        for (PendingSession s : sessions) {
            JSONObject o = new JSONObject();
            putString(o, "client_ref", s.clientRef);
            putString(o, "exercise_name", s.exerciseName);
            putNumber(o, "target_sets", s.targetSets);
            putNumber(o, "completed_sets", s.completedSets);
            putNumber(o, "reps_per_set", s.repsPerSet);
            putNumber(o, "weight_kg", s.weightKg);
            // finishedAt is sent as whole-second UTC text and its milliseconds are dropped; e.g.
            // 1500 ms formats as one second past the epoch.
            putString(o, "finished_at", formatUtc(s.finishedAt));
            putString(o, "exercise_client_ref", s.exerciseClientRef);
            // is_open goes out as the number 1 or 0, not as a JSON boolean.
            putNumber(o, "is_open", s.isOpen ? 1 : 0);
            putString(o, "day", s.day);
            items.put(o);
        }
        JSONObject root = new JSONObject();
        try {
            root.put("sessions", items);
        } catch (JSONException ex) {
            throw new IllegalStateException("构造记录请求体失败", ex);
        }
        return root.toString();
    }

    /** 解析动作应答，返回 created / updated 中的 client_ref 集合。 */
    static Set<String> parseExercisesResponse(String body) throws JSONException {
        JSONObject root = new JSONObject(body);
        Set<String> success = new LinkedHashSet<>();
        // A missing or non-array group yields null and is skipped; the LinkedHashSet keeps reply
        // order and holds a ref only once if it appears in both groups.
        collectRefs(root.optJSONArray("created"), success);
        collectRefs(root.optJSONArray("updated"), success);
        return success;
    }

    /**
     * 解析记录应答，返回“服务器已确认落库”的 client_ref 集合。
     * 成功 = created / updated / duplicates 三类；duplicates 表示此 client_ref 已落库，同样算成功。
     */
    static Set<String> parseSessionsResponse(String body) throws JSONException {
        JSONObject root = new JSONObject(body);
        Set<String> keys = new LinkedHashSet<>();
        collectRefs(root.optJSONArray("created"), keys);
        collectRefs(root.optJSONArray("updated"), keys);
        // Unlike the exercise reply, the duplicates group counts as confirmed here too.
        collectRefs(root.optJSONArray("duplicates"), keys);
        return keys;
    }

    /** 解析记录应答的 invalid 节点，返回其中非空的 client_ref 集合。 */
    static Set<String> parseInvalidRefs(String body) throws JSONException {
        JSONObject root = new JSONObject(body);
        Set<String> refs = new LinkedHashSet<>();
        JSONArray arr = root.optJSONArray("invalid");
        // With no invalid array the result is an empty set, never null.
        if (arr == null) return refs;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // Entries that are not objects, or whose client_ref is empty, are skipped.
            if (item == null) continue;
            String ref = item.optString("client_ref", "");
            if (ref != null && !ref.isEmpty()) refs.add(ref);
        }
        return refs;
    }

    /**
     * 解析记录应答 created / updated 中的 client_ref → server_client_ref 映射。
     * server_client_ref 缺失/空/与自身 ref 相同一律不入映射。
     */
    static Map<String, String> parseSessionServerRefs(String body) throws JSONException {
        JSONObject root = new JSONObject(body);
        Map<String, String> map = new LinkedHashMap<>();
        collectServerRefs(root.optJSONArray("created"), map);
        collectServerRefs(root.optJSONArray("updated"), map);
        return map;
    }

    private static void collectServerRefs(JSONArray arr, Map<String, String> out) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            String local = item.optString("client_ref", "");
            String server = item.optString("server_client_ref", "");
            // An entry is mapped only when both refs are non-empty and differ: client_ref a1 with
            // server_client_ref a1 is dropped, while a1 with s9 maps a1 to s9. updated is read
            // after created, so a ref present in both keeps its value from updated.
            if (local.isEmpty() || server.isEmpty() || local.equals(server)) continue;
            out.put(local, server);
        }
    }

    /** 从一组应答分组里收集 client_ref，跳过空/缺失。 */
    private static void collectRefs(JSONArray arr, Set<String> out) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) continue;
            String ref = item.optString("client_ref", "");
            if (ref != null && !ref.isEmpty()) out.add(ref);
        }
    }

    /** 毫秒时间戳 -> UTC 的 “yyyy-MM-dd'T'HH:mm:ss'Z'”。 */
    static String formatUtc(long epochMillis) {
        // A new formatter is built on every call, so no SimpleDateFormat instance, which is not
        // thread-safe, is ever shared; Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(epochMillis));
    }

    /**
     * ISO-8601 字符串 -> 毫秒（兼容带偏移、Z、以及无时区）。
     * 依次尝试 OffsetDateTime、Instant、LocalDateTime（按 UTC）；
     * 任何解析不到的输入返回 0。
     */
    static long parseIsoToMillis(String iso) {
        if (iso == null) return 0L;
        String s = iso.trim();
        if (s.isEmpty()) return 0L;
        try {
            // Order matters: OffsetDateTime takes both offset and Z forms, Instant is the fallback
            // for Z text, and LocalDateTime catches text with no zone at all.
            return OffsetDateTime.parse(s).toInstant().toEpochMilli();
        } catch (Exception ignored) { }
        try {
            return Instant.parse(s).toEpochMilli();
        } catch (Exception ignored) { }
        try {
            // 无时区：按 UTC 解读
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli();
        } catch (Exception ignored) { }
        // 0 doubles as the failure value, so callers cannot tell unparseable text from the epoch
        // itself.
        return 0L;
    }

    // ---- 安全写入小工具：null 字符串写成空串，JSONException 转为 IllegalStateException ----

    private static void putString(JSONObject o, String key, String value) {
        try {
            // Writing null as an empty string keeps every key present in the request body.
            o.put(key, value == null ? "" : value);
        } catch (JSONException e) {
            throw new IllegalStateException("写入字段失败：" + key, e);
        }
    }

    /**
     * The double overload serves weight_kg, and the int overload below serves the counts and the
     * is_open flag.
     */
    private static void putNumber(JSONObject o, String key, double value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException("写入字段失败：" + key, e);
        }
    }

    private static void putNumber(JSONObject o, String key, int value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException("写入字段失败：" + key, e);
        }
    }

    /** 把集合转成列表。 */
    static List<String> toList(Set<String> refs) {
        // Returns a new list in the set's iteration order, which for a LinkedHashSet is the reply
        // order.
        return new ArrayList<>(refs);
    }
}
