/*
 * Talks HTTP to the sync server and runs one sync: pending exercises are uploaded in batches, then
 * pending sessions, then SyncPuller pulls and merges. The server's base address is a setting that
 * the app and the tests set with setBaseUrl. A non-2xx status, a network failure or an unreadable
 * reply throws IOException.
 */
package com.obnonix.recorder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * 同步编排：先分批上传待同步动作、再上传待同步记录，最后拉取合并。
 */
final class SyncManager {

    /**
     * Upper bound on rows per POST. The loops keep posting until a read finds no pending rows or a
     * reply marks none.
     */
    private static final int BATCH_SIZE = 100;

    /**
     * Read by whichever thread runs the sync; volatile makes a value set on another thread visible
     * to it.
     */
    private static volatile String baseUrl;

    private SyncManager() {}

    /** 一次同步的结果：上传确认的条数 + 拉取合并的结果。 */
    static final class Result {
        final int exercisesUploaded;
        final int sessionsUploaded;
        final SyncPuller.Result pulled;
        Result(int e, int s, SyncPuller.Result p) {
            exercisesUploaded = e; sessionsUploaded = s; pulled = p;
        }
    }

    static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /** 上传后拉取。任何一步失败都以 IOException 抛出，已确认的上传保留。 */
    static Result sync(ExerciseRepository repo) throws IOException {
        // An IOException from any step skips the later ones, so a failed exercise upload means no
        // session upload and no pull in that run.
        int exercises = uploadExercises(repo);
        int sessions = uploadSessions(repo);
        return new Result(exercises, sessions, SyncPuller.pull(repo));
    }

    static int uploadExercises(ExerciseRepository repo) throws IOException {
        int n = 0;
        while (true) {
            // Each pass reads the pending rows again, so rows marked in the previous pass drop
            // out. For example, 250 pending rows that are all confirmed take posts of 100, 100 and
            // 50, then a fourth read that finds none.
            List<PendingExercise> batch = repo.listPendingExercises(BATCH_SIZE);
            if (batch.isEmpty()) return n;
            String body = httpPost("/exercises", SyncProtocol.buildExercisesBody(batch));
            int marked;
            try {
                marked = repo.markExercisesSynced(
                        SyncProtocol.toList(SyncProtocol.parseExercisesResponse(body)));
            } catch (JSONException e) {
                throw new IOException("后台应答看不懂", e);
            }
            // 一批都没确认：停止，剩下的留待下次同步
            if (marked == 0) return n;
            // Only confirmed rows add to n, which becomes Result.exercisesUploaded.
            n += marked;
        }
    }

    static int uploadSessions(ExerciseRepository repo) throws IOException {
        int n = 0;
        while (true) {
            List<PendingSession> batch = repo.listPendingSessions(BATCH_SIZE);
            if (batch.isEmpty()) return n;
            String body = httpPost("/sessions", SyncProtocol.buildSessionsBody(batch));
            int marked;
            try {
                Set<String> confirmed = SyncProtocol.parseSessionsResponse(body);
                marked = repo.markSessionsSynced(SyncProtocol.toList(confirmed));
                // n is updated before the invalid refs are added below, so refused sessions never
                // count as uploaded but still keep the loop moving.
                n += marked;
                // 标记之后再收编服务器 ref，被改名的行保持已同步
                for (Map.Entry<String, String> e
                        : SyncProtocol.parseSessionServerRefs(body).entrySet()) {
                    repo.adoptSessionClientRef(e.getKey(), e.getValue());
                }
                // 服务器永远不收的记录也标为已同步，免得一直堵在批次前面
                marked += repo.markSessionsSynced(
                        SyncProtocol.toList(SyncProtocol.parseInvalidRefs(body)));
            } catch (JSONException e) {
                throw new IOException("后台应答看不懂", e);
            }
            // marked includes refused rows here, so a batch that held only refused sessions moves
            // on to the next batch instead of ending the upload.
            if (marked == 0) return n;
        }
    }

    static String httpGet(String path) throws IOException {
        return request("GET", path, null);
    }

    static String httpPost(String path, String json) throws IOException {
        return request("POST", path, json);
    }

    /**
     * Serves both GET and POST; a null json sends no body. The outer finally disconnects on every
     * path, and the inner finally blocks close each stream even when a write or read throws.
     */
    private static String request(String method, String path, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        try {
            conn.setRequestMethod(method);
            if (json != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                try {
                    // Encodes as UTF-8 to match the charset named in the Content-Type header
                    // rather than relying on the platform default.
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            // Any status outside 200 to 299 throws before the body is read, so callers only ever
            // parse successful replies.
            if (status < 200 || status >= 300) {
                throw new IOException("后台返回 HTTP " + status + "：" + method + " " + path);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // Collects the whole reply in 8 KB chunks until end of stream and decodes it once,
                // so a multi-byte UTF-8 character split across two chunks still decodes whole.
                for (int r; (r = in.read(chunk)) != -1; ) buf.write(chunk, 0, r);
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
