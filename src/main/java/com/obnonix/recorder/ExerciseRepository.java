/*
 * Stores gym exercises and their per-day set counts in a local SQLite database, and tracks which
 * rows still need uploading to a server. Opening the helper creates both tables or upgrades older
 * layouts step by step, backfilling dates, sync references and merged per-day rows. Recording
 * calls keep two copies of today's count in step: one accumulating session row per exercise and
 * day, plus progress_sets/progress_day on the exercise row. Every local edit clears the synced
 * flag. Sync code lists the pending rows, then marks them synced by client_ref, or applies server
 * rows, which arrive already marked synced.
 */
package com.obnonix.recorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Each public call fetches the helper's readable or writable database itself, so callers never
 * hold a database handle; the write order inside each method is what keeps the two progress copies
 * consistent.
 */
class ExerciseRepository extends SQLiteOpenHelper {
    private static final String DB_NAME = "easy_gym.db";
    /**
     * Raising this number makes opening an existing database run onUpgrade with the old number;
     * every new schema step must get its own oldVersion guard there.
     */
    private static final int DB_VERSION = 10;

    private static final String TABLE_EXERCISES = "exercises";
    private static final String TABLE_SESSIONS = "sessions";
    /**
     * Package-visible default for reps per set; nothing in this class reads it.
     */
    static final int DEFAULT_REPS_PER_SET = 10;

    /**
     * The order here is the order readExercise reads by index, so a column added or moved must be
     * changed in both places together.
     */
    private static final String[] EXERCISE_COLUMNS = {
            "id", "name", "target_sets", "reps_per_set", "weight_kg",
            "created_at", "client_ref", "temp_target_sets", "synced", "prev_name",
            "progress_sets", "progress_day"
    };

    /**
     * Stays 0 unless onDowngrade ran during this helper's open, in which case it holds the newer
     * version the file came from.
     */
    private int downgradedFromVersion = 0;

    ExerciseRepository(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Gives target_sets a default of 10 and reps_per_set a default of 0; onCreate inserts no
        // rows, so a fresh install starts with an empty exercise list.
        db.execSQL("CREATE TABLE " + TABLE_EXERCISES + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT NOT NULL UNIQUE, "
                + "target_sets INTEGER NOT NULL DEFAULT 10, "
                + "reps_per_set INTEGER NOT NULL DEFAULT 0, "
                + "weight_kg REAL NOT NULL DEFAULT 0, "
                + "temp_target_sets INTEGER NOT NULL DEFAULT 0, "
                + "created_at INTEGER NOT NULL, "
                + "client_ref TEXT NOT NULL DEFAULT '', "
                + "prev_name TEXT NOT NULL DEFAULT '', "
                // 动作级当日进度：已完成组数 + 对应日期(yyyyMMdd)。
                + "progress_sets INTEGER NOT NULL DEFAULT 0, "
                + "progress_day INTEGER NOT NULL DEFAULT 0, "
                // 是否已成功同步到服务器；用于增量上传。
                + "synced INTEGER NOT NULL DEFAULT 0"
                + ")");

        // Each session keeps its own copy of target_sets, reps_per_set, weight_kg and the
        // exercise's client_ref, so a row can be uploaded without its exercise. ON DELETE CASCADE
        // only fires because onConfigure turns foreign keys on.
        db.execSQL("CREATE TABLE " + TABLE_SESSIONS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "exercise_id INTEGER NOT NULL, "
                + "completed_sets INTEGER NOT NULL, "
                + "finished_at INTEGER NOT NULL, "
                + "client_ref TEXT NOT NULL DEFAULT '', "
                + "synced INTEGER NOT NULL DEFAULT 0, "
                + "target_sets INTEGER NOT NULL DEFAULT 0, "
                + "reps_per_set INTEGER NOT NULL DEFAULT 0, "
                + "weight_kg REAL NOT NULL DEFAULT 0, "
                + "exercise_client_ref TEXT NOT NULL DEFAULT '', "
                // is_open=1：当日累计记录。
                + "is_open INTEGER NOT NULL DEFAULT 0, "
                // 所属日期 yyyyMMdd。
                + "day TEXT NOT NULL DEFAULT '', "
                + "FOREIGN KEY(exercise_id) REFERENCES exercises(id) ON DELETE CASCADE"
                + ")");

        // These four indexes match the lookups used below: history ordered by time, the single row
        // per exercise and day, and the pending-upload scans ordered by id.
        db.execSQL("CREATE INDEX idx_sessions_exercise_finished ON "
                + TABLE_SESSIONS + "(exercise_id, finished_at)");
        db.execSQL("CREATE INDEX idx_sessions_exercise_day ON "
                + TABLE_SESSIONS + "(exercise_id, day)");
        db.execSQL("CREATE INDEX idx_sessions_synced ON "
                + TABLE_SESSIONS + "(synced, id)");
        db.execSQL("CREATE INDEX idx_exercises_synced ON "
                + TABLE_EXERCISES + "(synced, id)");
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Runs on every open, before create or upgrade. Without it SQLite ignores the FOREIGN KEY
        // clause, and deleteExercise would leave orphaned sessions behind.
        db.setForeignKeyConstraintsEnabled(true);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Overrides the base behaviour, which throws on a downgrade. Recording the version instead
        // lets the newer file open as is, and callers can then check getDowngradedFromVersion.
        downgradedFromVersion = oldVersion;
    }

    /**
     * Returns 0 when no downgrade happened while this instance opened the database.
     */
    int getDowngradedFromVersion() {
        return downgradedFromVersion;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            // Renames the stored row before seeding, so the seeding below finds the corrected name
            // already present.
            db.execSQL("UPDATE " + TABLE_EXERCISES + " SET name = '俯卧撑' "
                    + "WHERE name = '修卧撑'");
            long now = System.currentTimeMillis();
            // Seeding relies on the UNIQUE name constraint: exercises the user already has are
            // skipped, not duplicated.
            addIfMissing(db, "壶铃直举", 12, now);
            addIfMissing(db, "壶铃摇摆", 15, now);
            addIfMissing(db, "高位下拉", 10, now);
            addIfMissing(db, "弓步蹲", 16, now);
            addIfMissing(db, "平板支撑", 3, now);
        }

        if (oldVersion < 3) {
            addColumnIfMissing(db, TABLE_EXERCISES, "reps_per_set",
                    "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(db, TABLE_EXERCISES, "weight_kg",
                    "REAL NOT NULL DEFAULT 0");
            long now = System.currentTimeMillis();
            addIfMissing(db, "哑铃卧推", 10, now);
            addIfMissing(db, "坐姿划船", 10, now);
            addIfMissing(db, "引体向上", 8, now);
            addIfMissing(db, "臀桥", 15, now);
            addIfMissing(db, "硬拉", 10, now);
        }

        if (oldVersion < 4) {
            addColumnIfMissing(db, TABLE_EXERCISES, "client_ref",
                    "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(db, TABLE_EXERCISES, "synced",
                    "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(db, TABLE_SESSIONS, "client_ref",
                    "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(db, TABLE_SESSIONS, "synced",
                    "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(db, TABLE_SESSIONS, "target_sets",
                    "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(db, TABLE_SESSIONS, "reps_per_set",
                    "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(db, TABLE_SESSIONS, "weight_kg",
                    "REAL NOT NULL DEFAULT 0");
            addColumnIfMissing(db, TABLE_SESSIONS, "exercise_client_ref",
                    "TEXT NOT NULL DEFAULT ''");
            createIndexIfMissing(db, "idx_sessions_synced",
                    TABLE_SESSIONS + "(synced, id)");
            createIndexIfMissing(db, "idx_exercises_synced",
                    TABLE_EXERCISES + "(synced, id)");
            // Must run after the columns above exist, because it writes client_ref,
            // exercise_client_ref and the per-session snapshot columns.
            backfillForSync(db);
        }

        if (oldVersion < 5) {
            long now = System.currentTimeMillis();
            addIfMissing(db, "俯卧撑", 10, now);
            addIfMissing(db, "卷腹", 12, now);
            addIfMissing(db, "提踵", 15, now);
            addIfMissing(db, "哑铃弯举", 12, now);
            addIfMissing(db, "双杠臂屈伸", 8, now);
            addIfMissing(db, "开合跳", 12, now);
        }

        if (oldVersion < 6) {
            // Resetting synced to 0 makes every exercise changed here upload again, so the server
            // receives the new reps value too.
            db.execSQL("UPDATE " + TABLE_EXERCISES
                    + " SET reps_per_set = 10, synced = 0"
                    + " WHERE reps_per_set = 0");
        }

        if (oldVersion < 7) {
            addColumnIfMissing(db, TABLE_EXERCISES, "temp_target_sets",
                    "INTEGER NOT NULL DEFAULT 0");
        }

        if (oldVersion < 8) {
            addColumnIfMissing(db, TABLE_EXERCISES, "prev_name",
                    "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(db, TABLE_SESSIONS, "is_open",
                    "INTEGER NOT NULL DEFAULT 0");
        }

        if (oldVersion < 9) {
            addColumnIfMissing(db, TABLE_EXERCISES, "progress_sets",
                    "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(db, TABLE_EXERCISES, "progress_day",
                    "INTEGER NOT NULL DEFAULT 0");
        }

        // The three calls must run in this order. mergeSameDaySessions skips rows with an empty
        // day, so days are backfilled first. moveExerciseProgressIntoSessions expects at most one
        // row per exercise and day, so the merge runs before it.
        if (oldVersion < 10) {
            // 每条记录带日期，每天每动作最多一条累计记录。
            addColumnIfMissing(db, TABLE_SESSIONS, "day",
                    "TEXT NOT NULL DEFAULT ''");
            createIndexIfMissing(db, "idx_sessions_exercise_day",
                    TABLE_SESSIONS + "(exercise_id, day)");
            // 老库行的 day 为空：按完成时间回填。
            backfillSessionDays(db);
            // 同动作同天多条 → 保留 finished_at 最新的一条。
            mergeSameDaySessions(db);
            // 把主表上当天的进度迁入当日累计记录，并清零主表进度。
            moveExerciseProgressIntoSessions(db);
        }
    }

    private static void addColumnIfMissing(SQLiteDatabase db, String table,
            String column, String definition) {
        if (hasColumn(db, table, column)) {
            return;
        }
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column
                + " " + definition);
    }

    private static void createIndexIfMissing(SQLiteDatabase db, String name,
            String targetClause) {
        db.execSQL("CREATE INDEX IF NOT EXISTS " + name + " ON " + targetClause);
    }

    private static boolean hasColumn(SQLiteDatabase db, String table,
            String column) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int nameIndex = cursor.getColumnIndex("name");
            if (nameIndex < 0) {
                return false;
            }
            while (cursor.moveToNext()) {
                if (column.equals(cursor.getString(nameIndex))) {
                    return true;
                }
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    /**
     * Collects all ids first and closes the cursor before updating, so rows are never changed
     * while a cursor over the same query is still open.
     */
    private static void backfillSessionDays(SQLiteDatabase db) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = db.query(TABLE_SESSIONS, new String[] { "id" },
                "day IS NULL OR day = ''", null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        for (Long id : ids) {
            ContentValues values = new ContentValues();
            // Each row's day comes from its own finished_at in the device's current time zone, so
            // a session finished just after local midnight lands on the new day.
            values.put("day", dayOfRow(db, id));
            db.update(TABLE_SESSIONS, values, "id = ?", new String[] { String.valueOf(id) });
        }
    }

    /**
     * Returns an empty string when the id no longer exists, which leaves the row's day still
     * empty.
     */
    private static String dayOfRow(SQLiteDatabase db, long id) {
        Cursor c = db.query(TABLE_SESSIONS, new String[] { "finished_at" }, "id = ?",
                new String[] { String.valueOf(id) }, null, null, null);
        try {
            if (!c.moveToFirst()) {
                return "";
            }
            return dayOfMillis(c.getLong(0));
        } finally {
            c.close();
        }
    }

    /** 毫秒戳 → 所属日期 "yyyyMMdd"（按设备本地时区）。 */
    static String dayOfMillis(long millis) {
        // Calendar months start at 0, hence the +1. Locale.CHINA keeps the digits ASCII, and the
        // zero padding makes the strings sort like dates: MONTH 2 and day 5 print as "0305".
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return String.format(Locale.CHINA, "%04d%02d%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /** 毫秒戳 → 日期数值 yyyyMMdd（year*10000+month*100+day）。 */
    static int dayOfMillisInt(long millis) {
        // Gives the same day as dayOfMillis, but as a number: MONTH 2 and day 5 add 3*100 + 5 =
        // 305 to year*10000. The progress_day column uses this form; the sessions.day column uses
        // the string form.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.YEAR) * 10000
                + (c.get(Calendar.MONTH) + 1) * 100
                + c.get(Calendar.DAY_OF_MONTH);
    }

    private static void mergeSameDaySessions(SQLiteDatabase db) {
        // 每个 (动作, 日) 只留 finished_at 最新的一条（相同时取 id 较大者），其余删除。
        Map<String, long[]> best = new LinkedHashMap<>(); // key -> [finished_at, id]
        Map<Long, String> keyOf = new LinkedHashMap<>();
        Cursor c = db.query(TABLE_SESSIONS, new String[] { "id", "exercise_id", "day", "finished_at" },
                "day IS NOT NULL AND day <> ''", null, null, null, "id ASC");
        try {
            while (c.moveToNext()) {
                long id = c.getLong(0);
                long exerciseId = c.getLong(1);
                String day = c.getString(2);
                long finishedAt = c.getLong(3);
                String key = exerciseId + "|" + day;
                keyOf.put(id, key);
                long[] cur = best.get(key);
                if (cur == null || finishedAt >= cur[0]) {
                    best.put(key, new long[] { finishedAt, id });
                }
            }
        } finally {
            c.close();
        }
        // Deletes run only after the cursor is closed. Every row whose id differs from its key's
        // winner is removed; each key has exactly one winner, so one row per key always survives.
        for (Map.Entry<Long, String> e : keyOf.entrySet()) {
            long[] keep = best.get(e.getValue());
            if (keep != null && keep[1] != e.getKey()) {
                db.delete(TABLE_SESSIONS, "id = ?", new String[] { String.valueOf(e.getKey()) });
            }
        }
    }

    private static void moveExerciseProgressIntoSessions(SQLiteDatabase db) {
        // 只迁移迁移日当天的进度；更早日期的进度不迁。
        String today = dayOfMillis(System.currentTimeMillis());
        String todayInt = String.valueOf(dayOfMillisInt(System.currentTimeMillis()));
        List<long[]> moves = new ArrayList<>(); // [exerciseId, progressSets]
        Cursor c = db.query(TABLE_EXERCISES, new String[] { "id", "progress_sets" },
                "progress_sets > 0 AND progress_day = ?",
                new String[] { todayInt }, null, null, "id ASC");
        try {
            while (c.moveToNext()) {
                // Fetches all candidates up front, since the loop below inserts sessions and
                // updates exercises, and it should not do so while reading.
                moves.add(new long[] { c.getLong(0), c.getInt(1) });
            }
        } finally {
            c.close();
        }
        for (long[] m : moves) {
            long exerciseId = m[0];
            int sets = (int) m[1];
            // 今天已有当日行则取较大值，否则新建一条当日累计记录。
            Cursor s = db.query(TABLE_SESSIONS, new String[] { "id", "completed_sets" },
                    "exercise_id = ? AND day = ?",
                    new String[] { String.valueOf(exerciseId), today }, null, null, null, "1");
            try {
                if (s.moveToFirst()) {
                    long sessionId = s.getLong(0);
                    int existing = s.getInt(1);
                    // Only raises an existing count, never lowers it, and a raised row waits for
                    // upload again. If today's row holds 4 and the exercise row holds 3, the row
                    // keeps 4, and the exercise progress is still cleared.
                    if (sets > existing) {
                        ContentValues u = new ContentValues();
                        u.put("completed_sets", sets);
                        u.put("synced", 0);
                        db.update(TABLE_SESSIONS, u, "id = ?",
                                new String[] { String.valueOf(sessionId) });
                    }
                } else {
                    // The new accumulating row is unsynced with a fresh client_ref, so it uploads.
                    // Target, reps and weight are stored as 0 because the exercise row's progress
                    // holds no such snapshot.
                    ContentValues v = new ContentValues();
                    v.put("exercise_id", exerciseId);
                    v.put("completed_sets", sets);
                    v.put("finished_at", System.currentTimeMillis());
                    v.put("client_ref", newClientRef());
                    v.put("synced", 0);
                    v.put("target_sets", 0);
                    v.put("reps_per_set", 0);
                    v.put("weight_kg", 0);
                    v.put("is_open", 1);
                    v.put("day", today);
                    v.put("exercise_client_ref", exerciseClientRef(db, exerciseId));
                    db.insert(TABLE_SESSIONS, null, v);
                }
            } finally {
                s.close();
            }
            // Runs whether the session was updated, left alone or inserted, so after the upgrade
            // today's count lives only in sessions.
            ContentValues clear = new ContentValues();
            clear.put("progress_sets", 0);
            clear.put("progress_day", 0);
            db.update(TABLE_EXERCISES, clear, "id = ?",
                    new String[] { String.valueOf(exerciseId) });
        }
    }

    /**
     * Only fills name, target_sets and created_at; other columns take their defaults, and
     * client_ref stays empty until backfillForSync or a later write gives it one.
     */
    private static void addIfMissing(SQLiteDatabase db, String name,
            int targetSets, long createdAt) {
        db.execSQL("INSERT OR IGNORE INTO " + TABLE_EXERCISES
                + "(name, target_sets, created_at) VALUES (?, ?, ?)",
                new Object[] { name, targetSets, createdAt });
    }

    private static void backfillForSync(SQLiteDatabase db) {
        // Each correlated subquery copies the parent exercise's current values onto every session.
        // COALESCE turns a missing parent into 0 instead of NULL, which the NOT NULL columns would
        // reject.
        db.execSQL("UPDATE " + TABLE_SESSIONS + " SET target_sets = COALESCE("
                + "(SELECT e.target_sets FROM " + TABLE_EXERCISES + " e "
                + "WHERE e.id = " + TABLE_SESSIONS + ".exercise_id), 0), "
                + "reps_per_set = COALESCE("
                + "(SELECT e.reps_per_set FROM " + TABLE_EXERCISES + " e "
                + "WHERE e.id = " + TABLE_SESSIONS + ".exercise_id), 0), "
                + "weight_kg = COALESCE("
                + "(SELECT e.weight_kg FROM " + TABLE_EXERCISES + " e "
                + "WHERE e.id = " + TABLE_SESSIONS + ".exercise_id), 0)");

        // Exercise refs are generated before they are copied into sessions.exercise_client_ref.
        // The reverse order would copy empty strings.
        fillClientRefs(db, TABLE_EXERCISES);
        db.execSQL("UPDATE " + TABLE_SESSIONS + " SET exercise_client_ref = "
                + "COALESCE((SELECT e.client_ref FROM " + TABLE_EXERCISES + " e "
                + "WHERE e.id = " + TABLE_SESSIONS + ".exercise_id), '')");
        fillClientRefs(db, TABLE_SESSIONS);
    }

    /**
     * Gives each row whose client_ref is NULL or empty its own random UUID. Ids are gathered
     * first, because each update removes its row from the query's result set.
     */
    private static void fillClientRefs(SQLiteDatabase db, String table) {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = db.query(table, new String[] { "id" },
                "client_ref IS NULL OR client_ref = ''", null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        for (long id : ids) {
            ContentValues values = new ContentValues();
            values.put("client_ref", newClientRef());
            db.update(table, values, "id = ?", new String[] { String.valueOf(id) });
        }
    }

    /**
     * Random version-4 UUID string; all client_ref values created in this class come from here, so
     * two devices are not expected to produce the same ref.
     */
    private static String newClientRef() {
        return UUID.randomUUID().toString();
    }

    /**
     * Ignores the row whose id is excludeId, so editing an exercise without renaming it does not
     * report the exercise's own name as a duplicate. LIMIT 1 is enough, since only existence
     * matters.
     */
    boolean isDuplicateName(String name, long excludeId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_EXERCISES,
                new String[] { "id" },
                "name = ? AND id <> ?",
                new String[] { name, String.valueOf(excludeId) },
                null,
                null,
                null,
                "1"
        );
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }

    /**
     * Local creation: synced 0 queues the new row for upload.
     */
    long insertExercise(String name, int targetSets, int repsPerSet, double weightKg) {
        return insertExercise(name, targetSets, repsPerSet, weightKg, 0);
    }

    /**
     * Returns the new row id, or -1 when the insert fails, for example on a name that already
     * exists, since name is UNIQUE.
     */
    long insertExercise(String name, int targetSets, int repsPerSet,
            double weightKg, int synced) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("target_sets", targetSets);
        values.put("reps_per_set", repsPerSet);
        values.put("weight_kg", weightKg);
        values.put("created_at", System.currentTimeMillis());
        values.put("client_ref", newClientRef());
        values.put("synced", synced);
        return db.insert(TABLE_EXERCISES, null, values);
    }

    /**
     * Always resets synced to 0, even when nothing changed, so each save queues an upload.
     */
    int updateExercise(long id, String name, int targetSets, int repsPerSet,
            double weightKg) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("target_sets", targetSets);
        values.put("reps_per_set", repsPerSet);
        values.put("weight_kg", weightKg);
        values.put("synced", 0);
        // 改名：记下原名作 prev_name（多次改名仍指向最初名）。
        Exercise old = findExercise(id);
        if (old != null && !old.name.equals(name) && old.prevName.isEmpty()) {
            values.put("prev_name", old.name);
        }
        return db.update(TABLE_EXERCISES, values, "id = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Sessions of this exercise are deleted by the foreign-key cascade, not by this method. The
     * return value is the number of exercise rows removed, 0 or 1.
     */
    int deleteExercise(long id) {
        return getWritableDatabase().delete(TABLE_EXERCISES, "id = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Negative values are clamped to 0, the column's default.
     */
    int updateTempTarget(long id, int tempTargetSets) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("temp_target_sets", Math.max(0, tempTargetSets));
        values.put("synced", 0);
        return db.update(TABLE_EXERCISES, values, "id = ?",
                new String[] { String.valueOf(id) });
    }

    /** 服务器权威的动作状态直接落盘（标为已同步，清空 prev_name）。 */
    int applyServerExercise(long id, String clientRef, String name, int targetSets,
            int repsPerSet, double weightKg, int tempTargetSets, long createdAt,
            int progressSets, int progressDay) {
        // Overwrites every synced field, including client_ref. Setting synced to 1 keeps the row
        // out of listPendingExercises, and prev_name is emptied because the server now carries the
        // current name.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("client_ref", clientRef);
        values.put("name", name);
        values.put("target_sets", targetSets);
        values.put("reps_per_set", repsPerSet);
        values.put("weight_kg", weightKg);
        values.put("temp_target_sets", tempTargetSets);
        values.put("created_at", createdAt);
        values.put("progress_sets", progressSets);
        values.put("progress_day", progressDay);
        values.put("synced", 1);
        values.put("prev_name", "");
        return db.update(TABLE_EXERCISES, values, "id = ?",
                new String[] { String.valueOf(id) });
    }

    /** 采用服务器的 client_ref 作为该动作的身份。 */
    int adoptServerIdentity(long id, String clientRef) {
        // Only the identity changes; the synced flag and the other fields stay as they were.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("client_ref", clientRef);
        return db.update(TABLE_EXERCISES, values, "id = ?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Like insertExercise, but trusts the server's client_ref and created_at and starts as synced.
     * A name that clashes with a local one makes the insert fail and return -1.
     */
    long insertExerciseFromServer(String clientRef, String name, int targetSets,
            int repsPerSet, double weightKg, int tempTargetSets, long createdAt,
            int progressSets, int progressDay) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("target_sets", targetSets);
        values.put("reps_per_set", repsPerSet);
        values.put("weight_kg", weightKg);
        values.put("temp_target_sets", tempTargetSets);
        values.put("created_at", createdAt);
        values.put("client_ref", clientRef);
        values.put("synced", 1);
        values.put("progress_sets", progressSets);
        values.put("progress_day", progressDay);
        return db.insert(TABLE_EXERCISES, null, values);
    }

    /** 写入动作级当日进度（已完成组数 + 对应日期），并标为待同步。 */
    int updateProgress(long id, int progressSets, int progressDay) {
        // Negative counts are clamped to 0. progressDay is the numeric yyyyMMdd form from
        // dayOfMillisInt.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("progress_sets", Math.max(0, progressSets));
        values.put("progress_day", progressDay);
        values.put("synced", 0);
        return db.update(TABLE_EXERCISES, values, "id = ?",
                new String[] { String.valueOf(id) });
    }

    /** 服务器记录直接落盘（标为已同步，沿用传入的 client_ref）。 */
    int insertSessionFromServer(String clientRef, long exerciseId, int completedSets,
            int targetSets, int repsPerSet, double weightKg, long finishedAt,
            String exerciseClientRef, boolean isOpen, String day) {
        // Does not check for an existing row for the same exercise and day; callers that want to
        // update one use findSessionByClientRef or findSessionByExerciseAndDay first.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("exercise_id", exerciseId);
        values.put("completed_sets", completedSets);
        values.put("finished_at", finishedAt);
        values.put("client_ref", clientRef);
        values.put("synced", 1);
        values.put("target_sets", targetSets);
        values.put("reps_per_set", repsPerSet);
        values.put("weight_kg", weightKg);
        // Null references and days are stored as empty strings because both columns are NOT NULL.
        values.put("exercise_client_ref", exerciseClientRef == null ? "" : exerciseClientRef);
        values.put("is_open", isOpen ? 1 : 0);
        values.put("day", day != null ? day : "");
        return (int) db.insert(TABLE_SESSIONS, null, values);
    }

    /**
     * Ordered by creation time, with id breaking ties between rows created in the same
     * millisecond.
     */
    List<Exercise> listExercises() {
        SQLiteDatabase db = getReadableDatabase();
        List<Exercise> items = new ArrayList<>();
        Cursor cursor = db.query(
                TABLE_EXERCISES,
                EXERCISE_COLUMNS,
                null,
                null,
                null,
                null,
                "created_at ASC, id ASC"
        );
        try {
            while (cursor.moveToNext()) {
                items.add(readExercise(cursor));
            }
        } finally {
            cursor.close();
        }
        return items;
    }

    Exercise findExercise(long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(
                TABLE_EXERCISES,
                EXERCISE_COLUMNS,
                "id = ?",
                new String[] { String.valueOf(id) },
                null,
                null,
                null
        );
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return readExercise(cursor);
        } finally {
            cursor.close();
        }
    }

    Exercise findExerciseByClientRef(String clientRef) {
        // An empty ref would otherwise match every exercise still holding the column default, so
        // it is treated as not found.
        if (clientRef == null || clientRef.isEmpty()) return null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_EXERCISES, EXERCISE_COLUMNS, "client_ref = ?",
                new String[] { clientRef }, null, null, null, "1");
        try {
            return c.moveToFirst() ? readExercise(c) : null;
        } finally {
            c.close();
        }
    }

    Exercise findExerciseByName(String name) {
        // Same guard as the client_ref lookup; name is UNIQUE, so at most one row can match
        // anyway.
        if (name == null || name.isEmpty()) return null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_EXERCISES, EXERCISE_COLUMNS, "name = ?",
                new String[] { name }, null, null, null, "1");
        try {
            return c.moveToFirst() ? readExercise(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Reads by position, in EXERCISE_COLUMNS order; the stored synced integer becomes a boolean
     * (non-zero is true).
     */
    private static Exercise readExercise(Cursor cursor) {
        return new Exercise(
                cursor.getLong(0),
                cursor.getString(1),
                cursor.getInt(2),
                cursor.getInt(3),
                cursor.getDouble(4),
                cursor.getLong(5),
                cursor.getString(6),
                cursor.getInt(7),
                cursor.getInt(8) != 0,
                cursor.getString(9),
                cursor.getInt(10),
                cursor.getInt(11)
        );
    }

    /** 写入今日进度；返回今天是否已有当日记录。 */
    boolean recordProgress(long exerciseId, int completedSets, int targetSets,
            int repsPerSet, double weightKg) {
        // Reads the clock once, so the session row and the exercise row get the same day even
        // across midnight. An existing row only gets its count and time replaced; its target, reps
        // and weight snapshot stay as first inserted.
        long now = System.currentTimeMillis();
        String day = dayOfMillis(now);
        SessionRow row = findSessionByExerciseAndDay(exerciseId, day);
        if (row != null) {
            updateSessionProgress(row.id, completedSets, now);
        } else {
            insertSessionRow(exerciseId, completedSets, targetSets, repsPerSet, weightKg, now, day);
        }
        // 同时写入动作级进度并标为待同步。
        updateProgress(exerciseId, completedSets, dayOfMillisInt(now));
        // Reports whether a row existed before this call, not whether the write succeeded.
        return row != null;
    }

    void reduceProgress(long exerciseId, int sets) {
        long now = System.currentTimeMillis();
        // Values below 0 become 0. The exercise-level progress is only touched when today's
        // session row exists, so both copies are left alone when it does not.
        int next = Math.max(0, sets);
        SessionRow row = findSessionByExerciseAndDay(exerciseId, dayOfMillis(now));
        if (row == null) return;
        updateSessionProgress(row.id, next, now);
        updateProgress(exerciseId, next, dayOfMillisInt(now));
    }

    /**
     * Same as reduceProgress with 0. The session row is kept with 0 sets, so it remains today's
     * single row for this exercise.
     */
    void resetTodayProgress(long exerciseId) {
        long now = System.currentTimeMillis();
        SessionRow row = findSessionByExerciseAndDay(exerciseId, dayOfMillis(now));
        if (row == null) return;
        updateSessionProgress(row.id, 0, now);
        updateProgress(exerciseId, 0, dayOfMillisInt(now));
    }

    /**
     * Only raises progress: counts at or below the stored value, or at most 0, are ignored. When
     * no row exists, it inserts one with a zero snapshot and leaves the exercise-level progress
     * unchanged.
     */
    void ensureTodayProgress(long exerciseId, int completedSets) {
        if (completedSets <= 0) return;
        long now = System.currentTimeMillis();
        String day = dayOfMillis(now);
        SessionRow row = findSessionByExerciseAndDay(exerciseId, day);
        if (row != null) {
            if (completedSets > row.completedSets) {
                updateSessionProgress(row.id, completedSets, now);
                updateProgress(exerciseId, completedSets, dayOfMillisInt(now));
            }
            return;
        }
        ContentValues values = new ContentValues();
        values.put("exercise_id", exerciseId);
        values.put("completed_sets", completedSets);
        values.put("finished_at", now);
        values.put("client_ref", newClientRef());
        values.put("synced", 0);
        values.put("target_sets", 0);
        values.put("reps_per_set", 0);
        values.put("weight_kg", 0);
        values.put("is_open", 1);
        values.put("day", day);
        // Reads the exercise's ref before the insert; an unknown exerciseId yields an empty ref.
        values.put("exercise_client_ref", exerciseClientRef(getReadableDatabase(), exerciseId));
        getWritableDatabase().insert(TABLE_SESSIONS, null, values);
    }

    /**
     * day must be the string form from dayOfMillis. If duplicates exist despite the merge, the
     * highest id is returned.
     */
    SessionRow findSessionByExerciseAndDay(long exerciseId, String day) {
        if (day == null || day.isEmpty()) return null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_SESSIONS,
                new String[] { "id", "client_ref", "completed_sets", "finished_at" },
                "exercise_id = ? AND day = ?",
                new String[] { String.valueOf(exerciseId), day }, null, null, "id DESC", "1");
        try {
            return c.moveToFirst() ? readSessionRow(c) : null;
        } finally {
            c.close();
        }
    }

    /** 某日各动作的进度：动作 id → 当日完成组数（>0 才有条目）。 */
    Map<Long, Integer> listTodayProgress(String day) {
        // Gives one entry per exercise. If two rows for the same day existed, the one the cursor
        // returned last would win, as the query has no ORDER BY.
        Map<Long, Integer> map = new LinkedHashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_SESSIONS,
                new String[] { "exercise_id", "completed_sets" },
                "day = ? AND completed_sets > 0",
                new String[] { day }, null, null, null);
        try {
            while (c.moveToNext()) {
                map.put(c.getLong(0), c.getInt(1));
            }
        } finally {
            c.close();
        }
        return map;
    }

    /**
     * Only used by recordProgress; unlike ensureTodayProgress, it keeps the caller's target, reps
     * and weight as the row's snapshot.
     */
    private void insertSessionRow(long exerciseId, int completedSets, int targetSets,
            int repsPerSet, double weightKg, long finishedAt, String day) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("exercise_id", exerciseId);
        values.put("completed_sets", completedSets);
        values.put("finished_at", finishedAt);
        values.put("client_ref", newClientRef());
        values.put("synced", 0);
        values.put("target_sets", targetSets);
        values.put("reps_per_set", repsPerSet);
        values.put("weight_kg", weightKg);
        values.put("is_open", 1);
        values.put("day", day);
        values.put("exercise_client_ref", exerciseClientRef(db, exerciseId));
        db.insert(TABLE_SESSIONS, null, values);
    }

    /**
     * Moves finished_at to the time of this change and marks the row unsynced; the day column is
     * left alone.
     */
    int updateSessionProgress(long sessionId, int completedSets, long finishedAt) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("completed_sets", completedSets);
        values.put("finished_at", finishedAt);
        values.put("synced", 0);
        return db.update(TABLE_SESSIONS, values, "id = ?",
                new String[] { String.valueOf(sessionId) });
    }

    int updateSessionClientRef(long sessionId, String clientRef) {
        // Refuses an empty ref, which would make the row invisible to listPendingSessions and to
        // the ref lookups.
        if (clientRef == null || clientRef.isEmpty()) return 0;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("client_ref", clientRef);
        return db.update(TABLE_SESSIONS, values, "id = ?",
                new String[] { String.valueOf(sessionId) });
    }

    /**
     * 采用服务器的 ref：若本地已有使用新 ref 的行，删除旧 ref 的行并返回 0；
     * 否则把旧 ref 的行改为新 ref。
     */
    int adoptSessionClientRef(String oldRef, String newRef) {
        // Empty refs or identical refs change nothing and return 0.
        if (oldRef == null || oldRef.isEmpty() || newRef == null || newRef.isEmpty() || oldRef.equals(newRef)) {
            return 0;
        }
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.query(TABLE_SESSIONS, new String[] { "id" }, "client_ref = ?",
                new String[] { newRef }, null, null, null, "1");
        boolean newRefTaken;
        try {
            newRefTaken = c.moveToFirst();
        } finally {
            c.close();
        }
        // Example: the server calls local row "a" "b", and a row "b" already exists. Row "a" is
        // then deleted rather than renamed, so no two rows ever share "b", and 0 is returned.
        // Otherwise every "a" row becomes "b", and the count is returned.
        if (newRefTaken) {
            db.delete(TABLE_SESSIONS, "client_ref = ?", new String[] { oldRef });
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("client_ref", newRef);
        return db.update(TABLE_SESSIONS, values, "client_ref = ?", new String[] { oldRef });
    }

    SessionRow findSessionByClientRef(String clientRef) {
        // An empty ref is treated as not found, so rows with an empty client_ref are never
        // returned.
        if (clientRef == null || clientRef.isEmpty()) return null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query(TABLE_SESSIONS,
                new String[] { "id", "client_ref", "completed_sets", "finished_at" },
                "client_ref = ?", new String[] { clientRef }, null, null, null, "1");
        try {
            return c.moveToFirst() ? readSessionRow(c) : null;
        } finally {
            c.close();
        }
    }

    /** 用服务器状态覆盖本地记录并标为已同步；day 为空时保留原值。 */
    int updateSessionFromServer(long sessionId, int completedSets, int targetSets,
            int repsPerSet, double weightKg, long finishedAt, boolean isOpen, String day) {
        // Leaves client_ref and exercise_client_ref untouched, and sets synced to 1 so the
        // overwrite itself is not uploaded back.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("completed_sets", completedSets);
        values.put("target_sets", targetSets);
        values.put("reps_per_set", repsPerSet);
        values.put("weight_kg", weightKg);
        values.put("finished_at", finishedAt);
        values.put("is_open", isOpen ? 1 : 0);
        if (day != null && !day.isEmpty()) values.put("day", day);
        values.put("synced", 1);
        return db.update(TABLE_SESSIONS, values, "id = ?",
                new String[] { String.valueOf(sessionId) });
    }

    /**
     * Column order must match the projections in both session lookups: id, client_ref,
     * completed_sets, finished_at.
     */
    private static SessionRow readSessionRow(Cursor c) {
        return new SessionRow(c.getLong(0), c.getString(1), c.getInt(2), c.getLong(3));
    }

    /**
     * Returns an empty string for an unknown exercise or a NULL ref, so the NOT NULL
     * exercise_client_ref column always gets a value.
     */
    private static String exerciseClientRef(SQLiteDatabase db, long exerciseId) {
        Cursor cursor = db.query(
                TABLE_EXERCISES,
                new String[] { "client_ref" },
                "id = ?",
                new String[] { String.valueOf(exerciseId) },
                null,
                null,
                null
        );
        try {
            if (!cursor.moveToFirst()) {
                return "";
            }
            String ref = cursor.getString(0);
            return ref == null ? "" : ref;
        } finally {
            cursor.close();
        }
    }

    /**
     * 某动作完成组数大于 0 的训练记录（按时间正序）。
     */
    List<SessionRecord> listSessionsForExercise(long exerciseId, int limit) {
        // Rows with 0 sets, such as days reset by resetTodayProgress, are skipped. Because the
        // order is ascending, the limit keeps the oldest records, not the newest.
        SQLiteDatabase db = getReadableDatabase();
        List<SessionRecord> records = new ArrayList<>();
        Cursor cursor = db.query(
                TABLE_SESSIONS,
                new String[] {
                        "id", "exercise_id", "completed_sets", "finished_at"
                },
                "exercise_id = ? AND completed_sets > 0",
                new String[] { String.valueOf(exerciseId) },
                null,
                null,
                "finished_at ASC, id ASC",
                String.valueOf(limit)
        );
        try {
            while (cursor.moveToNext()) {
                records.add(new SessionRecord(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        cursor.getInt(2),
                        cursor.getLong(3)
                ));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /**
     * 最近的训练记录流（跨动作，按时间倒序）。
     */
    List<RecentEntry> listRecent(int limit) {
        SQLiteDatabase db = getReadableDatabase();
        List<RecentEntry> records = new ArrayList<>();
        // The inner JOIN drops sessions whose exercise row is missing. limit is added to the SQL
        // as a number; it is an int, so only digits can appear there.
        Cursor cursor = db.rawQuery(
                "SELECT s.id, s.exercise_id, e.name, s.completed_sets, s.finished_at "
                        + "FROM sessions s JOIN exercises e ON s.exercise_id = e.id "
                        + "WHERE s.completed_sets > 0 "
                        + "ORDER BY s.finished_at DESC, s.id DESC LIMIT " + limit,
                null
        );
        try {
            while (cursor.moveToNext()) {
                records.add(new RecentEntry(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getLong(4)
                ));
            }
        } finally {
            cursor.close();
        }
        return records;
    }

    /**
     * 取使用次数最多的前 limit 个动作（含使用次数），结果按使用次数升序返回。
     */
    List<RecentExercise> listRecentExercises(int limit) {
        SQLiteDatabase db = getReadableDatabase();
        List<RecentExercise> records = new ArrayList<>();
        // LEFT JOIN with COUNT(s.id) gives exercises without sessions a count of 0, so they can
        // still fill the limit. Sessions of any size count, including rows with 0 sets.
        Cursor cursor = db.rawQuery(
                "SELECT e.id, e.name, e.target_sets, e.reps_per_set, e.weight_kg, "
                        + "COUNT(s.id) AS use_count "
                        + "FROM exercises e LEFT JOIN sessions s ON s.exercise_id = e.id "
                        + "GROUP BY e.id, e.name, e.target_sets, e.reps_per_set, e.weight_kg "
                        + "ORDER BY use_count DESC, e.id ASC LIMIT " + limit,
                null
        );
        try {
            while (cursor.moveToNext()) {
                records.add(new RecentExercise(
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getInt(2),
                        cursor.getInt(3),
                        cursor.getDouble(4),
                        cursor.getInt(5)
                ));
            }
        } finally {
            cursor.close();
        }
        // 次数越多越靠下。
        Collections.sort(records, new Comparator<RecentExercise>() {
            @Override
            public int compare(RecentExercise a, RecentExercise b) {
                return Integer.compare(a.useCount, b.useCount);
            }
        });
        return records;
    }

    // ---- 同步增量支持 ----

    List<PendingExercise> listPendingExercises(int limit) {
        // Rows without a client_ref are left out, since they could not be matched when marked
        // synced. Oldest ids come first, and limit sets the batch size.
        SQLiteDatabase db = getReadableDatabase();
        List<PendingExercise> out = new ArrayList<>();
        Cursor cursor = db.query(
                TABLE_EXERCISES,
                new String[] { "client_ref", "name", "target_sets", "reps_per_set",
                        "weight_kg", "temp_target_sets", "prev_name",
                        "progress_sets", "progress_day" },
                "synced = 0 AND client_ref <> ''",
                null, null, null,
                "id ASC",
                String.valueOf(limit)
        );
        try {
            while (cursor.moveToNext()) {
                out.add(new PendingExercise(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getInt(2),
                        cursor.getInt(3),
                        cursor.getDouble(4),
                        cursor.getInt(5),
                        cursor.getString(6),
                        cursor.getInt(7),
                        cursor.getInt(8)
                ));
            }
        } finally {
            cursor.close();
        }
        return out;
    }

    /**
     * Counts every unsynced exercise, including rows with an empty client_ref, which
     * listPendingExercises skips.
     */
    int countPendingExercises() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM exercises WHERE synced = 0", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    List<PendingSession> listPendingSessions(int limit) {
        SQLiteDatabase db = getReadableDatabase();
        List<PendingSession> out = new ArrayList<>();
        // The JOIN supplies the exercise name as it is now, not as it was when the session
        // happened, and drops sessions whose exercise no longer exists.
        Cursor cursor = db.rawQuery(
                "SELECT s.id, s.client_ref, e.name, s.target_sets, s.completed_sets, "
                        + "s.reps_per_set, s.weight_kg, s.exercise_client_ref, s.finished_at, "
                        + "s.is_open, s.day "
                        + "FROM sessions s JOIN exercises e ON s.exercise_id = e.id "
                        + "WHERE s.synced = 0 AND s.client_ref <> '' "
                        + "ORDER BY s.id ASC LIMIT " + limit,
                null
        );
        try {
            while (cursor.moveToNext()) {
                out.add(new PendingSession(
                        cursor.getLong(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getInt(4),
                        cursor.getInt(5),
                        cursor.getDouble(6),
                        cursor.getString(7),
                        cursor.getLong(8),
                        cursor.getInt(9) != 0,
                        cursor.getString(10)
                ));
            }
        } finally {
            cursor.close();
        }
        return out;
    }

    /**
     * Marks rows synced, then clears their prev_name. A rename that was just uploaded is no longer
     * reported, and the next rename records the name it had at that point.
     */
    int markExercisesSynced(List<String> clientRefs) {
        int updated = markSynced(TABLE_EXERCISES, clientRefs);
        // 已同步的动作清空 prev_name。
        clearPrevNames(clientRefs);
        return updated;
    }

    private void clearPrevNames(List<String> clientRefs) {
        if (clientRefs == null || clientRefs.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        // Builds one placeholder per ref, so three refs give "client_ref IN (?,?,?)", with the
        // refs bound as arguments instead of pasted into the SQL.
        StringBuilder in = new StringBuilder("client_ref IN (");
        String[] args = new String[clientRefs.size()];
        for (int i = 0; i < clientRefs.size(); i++) {
            if (i > 0) in.append(',');
            in.append('?');
            args[i] = clientRefs.get(i);
        }
        in.append(')');
        ContentValues values = new ContentValues();
        values.put("prev_name", "");
        db.update(TABLE_EXERCISES, values, in.toString(), args);
    }

    int markSessionsSynced(List<String> clientRefs) {
        return markSynced(TABLE_SESSIONS, clientRefs);
    }

    /**
     * An empty or null list returns 0 before opening the database. Refs that match no row are
     * simply not counted in the result.
     */
    private int markSynced(String table, List<String> clientRefs) {
        if (clientRefs == null || clientRefs.isEmpty()) return 0;
        SQLiteDatabase db = getWritableDatabase();
        StringBuilder in = new StringBuilder("client_ref IN (");
        String[] args = new String[clientRefs.size()];
        for (int i = 0; i < clientRefs.size(); i++) {
            if (i > 0) in.append(',');
            in.append('?');
            args[i] = clientRefs.get(i);
        }
        in.append(')');
        ContentValues values = new ContentValues();
        values.put("synced", 1);
        return db.update(table, values, in.toString(), args);
    }

    /**
     * Like countPendingExercises, counts unsynced rows whether or not they have a client_ref.
     */
    int countPendingSessions() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM sessions WHERE synced = 0", null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Passes every local session ref and the server's ref set to SyncMerge.missingRefs, then flags
     * for re-upload whatever refs it returns.
     */
    int markMissingSessionsPending(Set<String> serverRefs) {
        return markPending(TABLE_SESSIONS, SyncMerge.missingRefs(listClientRefs(TABLE_SESSIONS), serverRefs));
    }

    int markMissingExercisesPending(Set<String> serverRefs) {
        return markPending(TABLE_EXERCISES, SyncMerge.missingRefs(listClientRefs(TABLE_EXERCISES), serverRefs));
    }

    /**
     * Returns every row's ref in id order, empty strings included.
     */
    private List<String> listClientRefs(String table) {
        SQLiteDatabase db = getReadableDatabase();
        List<String> out = new ArrayList<>();
        Cursor cursor = db.query(table, new String[] { "client_ref" }, null, null, null, null, "id ASC");
        try {
            while (cursor.moveToNext()) {
                out.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return out;
    }

    /**
     * Only rows currently marked synced are flipped, so the total counts only rows that newly
     * became pending, not rows already waiting.
     */
    private int markPending(String table, List<String> clientRefs) {
        if (clientRefs == null || clientRefs.isEmpty()) return 0;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("synced", 0);
        int updated = 0;
        for (String ref : clientRefs) {
            updated += db.update(table, values, "client_ref = ? AND synced = 1", new String[] { ref });
        }
        return updated;
    }

    /**
     * A light copy of one session row, filled by readSessionRow in that method's column order;
     * findSessionByExerciseAndDay and findSessionByClientRef return it.
     */
    static class SessionRow {
        final long id;
        final String clientRef;
        final int completedSets;
        final long finishedAt;

        SessionRow(long id, String clientRef, int completedSets, long finishedAt) {
            this.id = id;
            this.clientRef = clientRef;
            this.completedSets = completedSets;
            this.finishedAt = finishedAt;
        }
    }

    /**
     * One row of listRecent, with the exercise name read through the join at query time.
     */
    static class RecentEntry {
        final long id;
        final long exerciseId;
        final String exerciseName;
        final int completedSets;
        final long finishedAt;

        RecentEntry(long id, long exerciseId, String exerciseName,
                int completedSets, long finishedAt) {
            this.id = id;
            this.exerciseId = exerciseId;
            this.exerciseName = exerciseName;
            this.completedSets = completedSets;
            this.finishedAt = finishedAt;
        }
    }

    /**
     * One row of listRecentExercises; useCount is the number of session rows joined to the
     * exercise, 0 when it has none.
     */
    static class RecentExercise {
        final long id;
        final String name;
        final int targetSets;
        final int repsPerSet;
        final double weightKg;
        final int useCount;

        RecentExercise(long id, String name, int targetSets,
                int repsPerSet, double weightKg, int useCount) {
            this.id = id;
            this.name = name;
            this.targetSets = targetSets;
            this.repsPerSet = repsPerSet;
            this.weightKg = weightKg;
            this.useCount = useCount;
        }
    }
}
