/*
 * Pulls every exercise and session from the server in pages, merges them into the local
 * repository, then flags local rows the server no longer lists. pull runs both fetches before any
 * merge, so a network or parse failure in either one throws IOException before anything is
 * written. Exercises are reduced by name to one live row and one tombstone, settled by
 * SyncMerge.isDeleted, then passed to deleteLocal or mergeOne. Sessions are matched by ref, or by
 * exercise and day, and settled by SyncMerge.decideSession. Pending marking uses the fetched ref
 * sets, and only after a complete page walk.
 */
package com.obnonix.recorder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拉取编排：分页 GET 后台全量动作/会话 → 按 SyncMerge 的决策合并进本地；
 * 某一类完整拉取时，把本地多出来的该类记录标为 pending。
 */
final class SyncPuller {

    /**
     * With 200 items a page, MAX_PAGES limits one fetch to 50 requests.
     */
    private static final int PAGE_SIZE = 200;
    private static final int MAX_PAGES = 50; // 防无限循环（10000 条上限）

    private SyncPuller() {}

    /**
     * Counts rows written by the merge, not items fetched; total adds the two.
     */
    static final class Result {
        final int exercises;
        final int sessions;
        Result(int e, int s) { exercises = e; sessions = s; }
        int total() { return exercises + sessions; }
    }

    /** 拉取并合并。网络/解析异常以 IOException 抛给调用方。 */
    static Result pull(ExerciseRepository repo) throws IOException {
        // Both fetches finish before any merge, so a failure in the second one leaves the local
        // store unchanged.
        Page<ServerExercise> fetchedExercises = fetchExercises();
        Page<ServerSession> fetchedSessions = fetchSessions();
        // Exercises merge before sessions, so sessions can find exercises inserted earlier in this
        // same pull, by ref or by name.
        Result merged = new Result(
                mergeExercises(repo, fetchedExercises.items),
                mergeSessions(repo, fetchedSessions.items));
        // 仅在完整拉到服务器集合时，才把本地多出来的记录标 pending
        if (fetchedExercises.complete) {
            // These refs include tombstones, because fetchExercises asks for deleted rows as well.
            repo.markMissingExercisesPending(exerciseRefs(fetchedExercises.items));
        }
        if (fetchedSessions.complete) {
            repo.markMissingSessionsPending(sessionRefs(fetchedSessions.items));
        }
        return merged;
    }

    private static Set<String> exerciseRefs(List<ServerExercise> items) {
        Set<String> refs = new LinkedHashSet<>();
        // Duplicate refs collapse in the set, and the order follows the server pages.
        for (ServerExercise e : items) refs.add(e.clientRef);
        return refs;
    }

    private static Set<String> sessionRefs(List<ServerSession> items) {
        Set<String> refs = new LinkedHashSet<>();
        for (ServerSession s : items) refs.add(s.clientRef);
        return refs;
    }

    // ------------------------------------------------------------------
    //  抓取
    // ------------------------------------------------------------------

    private static final class ServerExercise {
        final String clientRef;
        final String name;
        final int targetSets;
        final int repsPerSet;
        final double weightKg;
        final int tempTargetSets;
        final boolean deleted;
        /**
         * updatedAt and createdAt are epoch millis, and are 0 when the server text is missing or
         * cannot be parsed.
         */
        final long updatedAt;
        final long createdAt;
        final int progressSets;
        final int progressDay;
        /**
         * The parameters take crtAt before updAt, unlike the field order, so the call in
         * fetchExercises must pass created_at first.
         */
        ServerExercise(String cr, String nm, int ts, int rps, double w,
                       int temp, boolean del, long crtAt, long updAt,
                       int ps, int pd) {
            clientRef = cr; name = nm; targetSets = ts; repsPerSet = rps;
            weightKg = w; tempTargetSets = temp; deleted = del; updatedAt = updAt;
            createdAt = crtAt; progressSets = ps; progressDay = pd;
        }
    }

    private static final class ServerSession {
        final String clientRef;
        final String exerciseName;
        final int targetSets;
        final int completedSets;
        final int repsPerSet;
        final double weightKg;
        final long finishedAt;
        final String exerciseClientRef;
        final boolean isOpen;
        final String day;
        ServerSession(String cr, String en, int ts, int cs, int rps, double w,
                      long fat, String ecr, boolean io, String d) {
            clientRef = cr; exerciseName = en; targetSets = ts; completedSets = cs;
            repsPerSet = rps; weightKg = w; finishedAt = fat; exerciseClientRef = ecr;
            // day is never null, so mergeSessions can call isEmpty on it directly.
            isOpen = io; day = (d == null) ? "" : d;
        }
    }

    /** 一轮分页拉取的结果：items + 是否完整拉到服务器集合。 */
    private static final class Page<T> {
        final List<T> items = new ArrayList<>();
        /**
         * complete starts true and is cleared only when the last allowed page was still full.
         */
        boolean complete = true;
    }

    /** 分页拉取后台动作，含已删除的墓碑。 */
    private static Page<ServerExercise> fetchExercises() throws IOException {
        Page<ServerExercise> out = new Page<>();
        for (int page = 1; page <= MAX_PAGES; page++) {
            // include_deleted=1：存活与已删（墓碑）记录一并返回
            JSONObject resp = parse(SyncManager.httpGet(
                    "/exercises?page=" + page + "&page_size=" + PAGE_SIZE
                            + "&include_deleted=1"));
            JSONArray arr = resp.optJSONArray("items");
            // An empty or missing items array ends the walk, and the page set still counts as
            // complete.
            if (arr == null || arr.length() == 0) break;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String cr = o.optString("client_ref", "");
                String name = o.optString("name", "");
                // Items without a ref or a name are dropped, so they are also left out of the ref
                // set passed to the pending marking.
                if (cr.isEmpty() || name.isEmpty()) continue;
                out.items.add(new ServerExercise(
                        cr,
                        name,
                        o.optInt("target_sets", 0),
                        o.optInt("reps_per_set", 0),
                        o.optDouble("weight_kg", 0),
                        o.optInt("temp_target_sets", 0),
                        o.optBoolean("deleted", false),
                        SyncProtocol.parseIsoToMillis(o.optString("created_at", "")),
                        SyncProtocol.parseIsoToMillis(o.optString("updated_at", "")),
                        o.optInt("progress_sets", 0),
                        o.optInt("progress_day", 0)));
            }
            // Example: 450 items arrive as pages of 200, 200 and 50, and the third page ends the
            // loop; an exact multiple such as 400 needs one more request that returns an empty
            // page.
            if (arr.length() < PAGE_SIZE) break; // 最后一页
            // Example: 10000 or more items fill all 50 pages, so complete becomes false and pull
            // skips the pending marking for this type.
            if (page == MAX_PAGES) {
                // 到达页数上限仍是满页：可能还有未拉到的数据
                out.complete = false;
            }
        }
        return out;
    }

    private static Page<ServerSession> fetchSessions() throws IOException {
        Page<ServerSession> out = new Page<>();
        for (int page = 1; page <= MAX_PAGES; page++) {
            JSONObject resp = parse(SyncManager.httpGet(
                    "/sessions?page=" + page + "&page_size=" + PAGE_SIZE));
            JSONArray arr = resp.optJSONArray("items");
            if (arr == null || arr.length() == 0) break;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String cr = o.optString("client_ref", "");
                String en = o.optString("exercise_name", "");
                // Sessions without a ref or an exercise name are dropped before merging.
                if (cr.isEmpty() || en.isEmpty()) continue;
                out.items.add(new ServerSession(
                        cr,
                        en,
                        o.optInt("target_sets", 0),
                        o.optInt("completed_sets", 0),
                        o.optInt("reps_per_set", 0),
                        o.optDouble("weight_kg", 0),
                        SyncProtocol.parseIsoToMillis(o.optString("finished_at", "")),
                        o.optString("exercise_client_ref", ""),
                        o.optBoolean("is_open", false),
                        o.optString("day", "")));
            }
            if (arr.length() < PAGE_SIZE) break;
            if (page == MAX_PAGES) {
                // 到达页数上限仍是满页：可能还有未拉到的数据
                out.complete = false;
            }
        }
        return out;
    }

    /**
     * Any parse error is rethrown as IOException, so pull reports a single failure type.
     */
    private static JSONObject parse(String body) throws IOException {
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            throw new IOException("后台应答看不懂", e);
        }
    }

    // ------------------------------------------------------------------
    //  合并
    // ------------------------------------------------------------------

    private static int mergeExercises(ExerciseRepository repo, List<ServerExercise> items) {
        // 按名分存活 / 墓碑两表，同名各只保留 updatedAt 最新的一条
        Map<String, ServerExercise> live = new LinkedHashMap<>();
        Map<String, ServerExercise> deleted = new LinkedHashMap<>();
        for (ServerExercise item : items) {
            // Example: two live rows named Squat with updatedAt 100 and 200 keep the one at 200;
            // on equal updatedAt the first one seen stays.
            Map<String, ServerExercise> into = item.deleted ? deleted : live;
            ServerExercise prev = into.get(item.name);
            if (prev == null || item.updatedAt > prev.updatedAt) {
                into.put(item.name, item);
            }
        }
        // 墓碑 vs 存活同名：无存活记录或墓碑严格更新才删本地，否则按存活记录合并
        Set<String> names = new LinkedHashSet<>(live.keySet());
        // Taking the union means each name is settled exactly once, whether it has a live row, a
        // tombstone, or both.
        names.addAll(deleted.keySet());
        int n = 0;
        for (String name : names) {
            ServerExercise liveItem = live.get(name);
            ServerExercise delItem = deleted.get(name);
            long lu = (liveItem == null) ? SyncMerge.NO_ROW : liveItem.updatedAt;
            long du = (delItem == null) ? SyncMerge.NO_ROW : delItem.updatedAt;
            // Example: live 300 against tombstone 500 deletes, while live 500 against tombstone
            // 500 merges the live row.
            if (SyncMerge.isDeleted(lu, du)) {
                // delItem is always non-null here, because isDeleted is true only when there is no
                // live row or the tombstone is newer; the tombstone's ref and name drive the local
                // lookup.
                ServerExercise server = (delItem != null) ? delItem : liveItem;
                if (server != null) n += deleteLocal(repo, server);
            } else if (liveItem != null) {
                n += mergeOne(repo, liveItem);
            }
        }
        return n;
    }

    /**
     * 服务器判定已删除 → 清掉本地按 ref / 按名命中且已 synced 的记录；
     * 未 synced 的本地记录不动。
     */
    private static int deleteLocal(ExerciseRepository repo, ServerExercise item) {
        int n = 0;
        // The ref and the name can point at different local rows; each one is removed if it is
        // synced, and the id check stops the same row from being deleted twice.
        Exercise byRef = repo.findExerciseByClientRef(item.clientRef);
        // Unsynced local rows carry changes not yet pushed, so a tombstone leaves them in place.
        if (byRef != null && byRef.synced) {
            repo.deleteExercise(byRef.id);
            n++;
        }
        Exercise byName = repo.findExerciseByName(item.name);
        if (byName != null && byName.synced && (byRef == null || byName.id != byRef.id)) {
            repo.deleteExercise(byName.id);
            n++;
        }
        // Returns 0, 1 or 2, the number of rows removed.
        return n;
    }

    private static int mergeOne(ExerciseRepository repo, ServerExercise item) {
        Exercise byRef = repo.findExerciseByClientRef(item.clientRef);
        // A ref hit takes priority; the name lookup runs only when the ref is unknown locally.
        Exercise row = byRef != null ? byRef : repo.findExerciseByName(item.name);
        boolean exists = row != null;
        // “ref 已一致”只看按 ref 的命中；只按名命中时走收编分支
        SyncMerge.Action action = SyncMerge.decide(
                false, exists, exists && byRef != null, exists && row.synced);
        switch (action) {
            // If mergeOneByName then finds no row with that name, the item counts as 0.
            case INSERT_FROM_SERVER:
                // 插入失败（返回 <= 0）时降级为按名合入
                return repo.insertExerciseFromServer(item.clientRef, item.name,
                        item.targetSets, item.repsPerSet, item.weightKg,
                        item.tempTargetSets, item.createdAt,
                        item.progressSets, item.progressDay) <= 0L
                        ? mergeOneByName(repo, item) : 1;
            case OVERWRITE_FROM_SERVER:
                // row 一定非空：OVERWRITE_FROM_SERVER 只在 exists && byRef != null && row.synced 时选出
                repo.applyServerExercise(row.id, item.clientRef, item.name,
                        item.targetSets, item.repsPerSet, item.weightKg,
                        item.tempTargetSets, item.createdAt,
                        item.progressSets, item.progressDay);
                return 1;
            // This is the same write as the ref-matched overwrite; applyServerExercise receives
            // the server ref, so the row takes the server identity along with the data.
            case ADOPT_AND_OVERWRITE:
                repo.applyServerExercise(row.id, item.clientRef, item.name,
                        item.targetSets, item.repsPerSet, item.weightKg,
                        item.tempTargetSets, item.createdAt,
                        item.progressSets, item.progressDay);
                return 1;
            case ADOPT_AND_KEEP:
                // Only the ref changes; the unsynced local fields stay as they are.
                repo.adoptServerIdentity(row.id, item.clientRef);
                return 1;
            // NOTHING never occurs here, because deleted is passed as false; a kept row adds
            // nothing to the count.
            case KEEP_LOCAL:
            case NOTHING:
            default:
                return 0;     // 本地保留 / 跳过，不计数
        }
    }

    /** 插入失败时的降级：按名找到本地行，补上服务器 ref 并用服务器数据覆盖。 */
    private static int mergeOneByName(ExerciseRepository repo, ServerExercise item) {
        Exercise byName = repo.findExerciseByName(item.name);
        // With no row of that name, the item is dropped and not counted.
        if (byName == null) return 0;
        repo.applyServerExercise(byName.id, item.clientRef, item.name,
                item.targetSets, item.repsPerSet, item.weightKg,
                item.tempTargetSets, item.createdAt,
                item.progressSets, item.progressDay);
        return 1;
    }

    private static int mergeSessions(ExerciseRepository repo, List<ServerSession> items) {
        int n = 0;
        for (ServerSession item : items) {
            // 所属动作先按 exercise_client_ref 找，找不到再按名
            Exercise ex = repo.findExerciseByClientRef(item.exerciseClientRef);
            if (ex == null) ex = repo.findExerciseByName(item.exerciseName);
            ExerciseRepository.SessionRow existed =
                    repo.findSessionByClientRef(item.clientRef);
            // The exercise-and-day fallback needs a resolved exercise and a non-empty day.
            // Example: a session ref unknown locally, for the same exercise on the same day,
            // updates that local session instead of adding a second one.
            if (existed == null && ex != null && !item.day.isEmpty()) {
                existed = repo.findSessionByExerciseAndDay(ex.id, item.day);
            }
            SyncMerge.SessionAction action = SyncMerge.decideSession(
                    existed != null,
                    existed == null ? 0 : existed.finishedAt,
                    item.finishedAt);
            if (action == SyncMerge.SessionAction.SKIP) {
                continue;                 // 本地已是最新，无事可做
            }
            // The exercise check comes after the decision, so SKIP applies even without an
            // exercise; a session whose exercise cannot be found is neither written nor counted.
            if (ex == null) continue;     // 找不到所属动作，跳过
            if (action == SyncMerge.SessionAction.INSERT) {
                repo.insertSessionFromServer(item.clientRef, ex.id,
                        item.completedSets, item.targetSets, item.repsPerSet,
                        item.weightKg, item.finishedAt,
                        item.exerciseClientRef, item.isOpen, item.day);
            } else {
                // existed is non-null here, because UPDATE is chosen only when a local session
                // exists.
                repo.updateSessionFromServer(existed.id,
                        item.completedSets, item.targetSets, item.repsPerSet,
                        item.weightKg, item.finishedAt, item.isOpen, item.day);
                // A match found through exercise and day has a different local ref, which is
                // rewritten to the server ref so that later pulls find the session by ref.
                if (!item.clientRef.equals(existed.clientRef)) {
                    repo.updateSessionClientRef(existed.id, item.clientRef);
                }
            }
            // Only inserts and updates are counted; skipped items add nothing.
            n++;
        }
        return n;
    }
}
