/*
 * Checks ExerciseRepository against a real SQLite file under Robolectric. It covers the schema of
 * a fresh store, the step-by-step upgrade of an old file, opening a file of a newer version, and
 * the row operations for exercises, today's progress, history lists and upload bookkeeping.
 * Several tests close the repository and build a new one on the same file so that its version
 * checks run again. "Today" is dayOfMillis of the current time, so the day under test is whatever
 * day the suite runs.
 */
package com.obnonix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExerciseRepositoryTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Not final because some tests close it and replace it with a new instance on the same file.
     */
    private ExerciseRepository repo = new ExerciseRepository(context);

    private static long count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    private static String today() {
        return ExerciseRepository.dayOfMillis(System.currentTimeMillis());
    }

    @Test
    public void freshStoreHasBothTablesIndexesAndForeignKeys() {
        SQLiteDatabase db = repo.getReadableDatabase();
        // Six names: two tables and four indexes. Counting them by name in sqlite_master fails if
        // any one of them is missing or renamed.
        assertEquals(6, count(db, "SELECT COUNT(*) FROM sqlite_master WHERE name IN ('exercises',"
                + " 'sessions', 'idx_sessions_exercise_finished', 'idx_sessions_exercise_day',"
                + " 'idx_sessions_synced', 'idx_exercises_synced')"));
        assertEquals(1, count(db, "PRAGMA foreign_keys"));
        assertTrue(repo.listExercises().isEmpty());
    }

    @Test
    public void upgradesVersionOneFileStepByStep() {
        // The repository object already exists, but SQLiteOpenHelper opens its file lazily. This
        // hand-written version-1 file is therefore what the first query upgrades, running each
        // step in turn.
        SQLiteDatabase old = context.openOrCreateDatabase("easy_gym.db", 0, null);
        old.execSQL("CREATE TABLE exercises (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " name TEXT NOT NULL UNIQUE, target_sets INTEGER NOT NULL DEFAULT 10,"
                + " created_at INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE sessions (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " exercise_id INTEGER NOT NULL, completed_sets INTEGER NOT NULL,"
                + " finished_at INTEGER NOT NULL)");
        long now = System.currentTimeMillis();
        // The assertions below expect the upgrade to rename this row in place, keeping id 1.
        old.execSQL("INSERT INTO exercises (name, target_sets, created_at) VALUES ('修卧撑', 4, 1)");
        old.execSQL("INSERT INTO sessions (exercise_id, completed_sets, finished_at)"
                + " VALUES (1, 2, ?), (1, 3, ?)", new Object[] { now - 1, now });
        old.setVersion(1);
        old.close();

        Exercise pushUp = repo.findExerciseByName("俯卧撑");
        assertEquals(1, pushUp.id);
        assertNull(repo.findExerciseByName("修卧撑"));
        List<Exercise> all = repo.listExercises();
        // The single old row becomes 16, so the upgrade steps add 15 exercises, and each exercise
        // gets 10 reps per set.
        assertEquals(16, all.size());
        for (Exercise e : all) assertEquals(10, e.repsPerSet);
        assertFalse(pushUp.clientRef.isEmpty());
        // The two sessions of the same day are merged into the later one, with a day and refs.
        assertEquals(Collections.singletonMap(1L, 3), repo.listTodayProgress(today()));
        List<PendingSession> pending = repo.listPendingSessions(10);
        assertEquals(1, pending.size());
        assertEquals(pushUp.clientRef, pending.get(0).exerciseClientRef);
        // Version-1 sessions had no target column, so the upgraded session carries its exercise's
        // target of 4.
        assertEquals(4, pending.get(0).targetSets);

        // From version 9, today's progress on the exercise row moves into a session; a synced
        // row that it raises waits for upload again.
        repo.markSessionsSynced(Collections.singletonList(pending.get(0).clientRef));
        // Exercise 1 already has a synced session today with 3 sets, which 7 raises. The second
        // exercise has no session today, so its 5 must start a new one.
        repo.updateProgress(1, 7, ExerciseRepository.dayOfMillisInt(now));
        long deadliftId = repo.findExerciseByName("硬拉").id;
        repo.updateProgress(deadliftId, 5, ExerciseRepository.dayOfMillisInt(now));
        // Rewinding the version to 9 and reopening makes the helper run the steps after 9 again,
        // this time on rows that now carry progress.
        repo.getWritableDatabase().setVersion(9);
        repo.close();
        repo = new ExerciseRepository(context);
        assertEquals(Integer.valueOf(5), repo.listTodayProgress(today()).get(deadliftId));
        assertEquals(0, repo.findExercise(deadliftId).progressSets);
        assertEquals(7, repo.listPendingSessions(10).get(0).completedSets);
    }

    @Test
    public void opensFileOfNewerVersion() {
        // A version above the code's own makes the helper take its downgrade path. The test
        // expects the store to open and list normally, and the old version to be recorded.
        repo.getWritableDatabase().setVersion(12);
        repo.close();
        repo = new ExerciseRepository(context);
        assertTrue(repo.listExercises().isEmpty());
        assertEquals(12, repo.getDowngradedFromVersion());
    }

    @Test
    public void addsExerciseAndCatchesDuplicateName() {
        long id = repo.insertExercise("深蹲", 5, 8, 60);
        // The second argument is the id to leave out of the check: -1 compares against every row,
        // while the row's own id lets an edit keep its name.
        assertTrue(repo.isDuplicateName("深蹲", -1));
        assertFalse(repo.isDuplicateName("深蹲", id));
        // -1 signals that the insert was refused because the name is taken; the list still holds
        // one row.
        assertEquals(-1, repo.insertExercise("深蹲", 3, 3, 0));
        assertEquals(1, repo.listExercises().size());
    }

    @Test
    public void editKeepsFirstNameAndWaitsForUpload() {
        long id = repo.insertExercise("深蹲", 5, 8, 60);
        repo.markExercisesSynced(Arrays.asList(repo.findExercise(id).clientRef));
        repo.updateExercise(id, "前蹲", 6, 8, 50);
        repo.updateExercise(id, "箱式深蹲", 6, 8, 50);
        Exercise e = repo.findExercise(id);
        assertEquals("箱式深蹲", e.name);
        assertEquals("深蹲", e.prevName);
        assertEquals(6, e.targetSets);
        assertFalse(e.synced);
    }

    @Test
    public void deletesExerciseWithItsSessions() {
        long id = repo.insertExercise("深蹲", 5, 8, 60);
        repo.recordProgress(id, 2, 5, 8, 60);
        // The count of removed exercise rows is 1, and the session recorded for that exercise goes
        // with it.
        assertEquals(1, repo.deleteExercise(id));
        assertNull(repo.findExercise(id));
        assertEquals(0, count(repo.getReadableDatabase(), "SELECT COUNT(*) FROM sessions"));
    }

    @Test
    public void temporaryTargetNeverGoesBelowZero() {
        long id = repo.insertExercise("深蹲", 5, 8, 60);
        repo.updateTempTarget(id, 3);
        assertEquals(3, repo.findExercise(id).tempTargetSets);
        repo.updateTempTarget(id, -2);
        assertEquals(0, repo.findExercise(id).tempTargetSets);
    }

    @Test
    public void listsInCreationOrderAndFindsByIdRefOrName() {
        long first = repo.insertExercise("深蹲", 5, 8, 60);
        long second = repo.insertExercise("卧推", 5, 8, 40);
        List<Exercise> all = repo.listExercises();
        assertEquals("深蹲", all.get(0).name);
        assertEquals("卧推", all.get(1).name);
        assertEquals("卧推", repo.findExercise(second).name);
        assertEquals(second, repo.findExerciseByClientRef(all.get(1).clientRef).id);
        assertEquals(first, repo.findExerciseByName("深蹲").id);
        assertNull(repo.findExerciseByClientRef(""));
    }

    @Test
    public void recordsTodaysSets() {
        long id = repo.insertExercise("深蹲", 5, 8, 60);
        assertFalse(repo.recordProgress(id, 2, 5, 8, 60));
        assertTrue(repo.recordProgress(id, 3, 5, 8, 60));
        // The second call replaces the first rather than adding to it: today shows 3, not 5.
        assertEquals(Collections.singletonMap(id, 3), repo.listTodayProgress(today()));
        assertEquals(3, repo.findExercise(id).progressSets);
        repo.reduceProgress(id, 1);
        assertEquals(Integer.valueOf(1), repo.listTodayProgress(today()).get(id));
        // ensureTodayProgress only raises the count: 4 and then 2 leaves 4.
        repo.ensureTodayProgress(id, 4);
        repo.ensureTodayProgress(id, 2);
        assertEquals(Integer.valueOf(4), repo.listTodayProgress(today()).get(id));
        repo.resetTodayProgress(id);
        assertTrue(repo.listTodayProgress(today()).isEmpty());
        assertEquals(0, repo.findExercise(id).progressSets);
        // With no row today, ensureTodayProgress starts one.
        long other = repo.insertExercise("卧推", 5, 8, 40);
        repo.ensureTodayProgress(other, 2);
        assertEquals(Integer.valueOf(2), repo.listTodayProgress(today()).get(other));
        // Every call for the first exercise went to its single row for today, so there is still
        // only one session for it.
        assertEquals(1, count(repo.getReadableDatabase(), "SELECT COUNT(*) FROM sessions"
                + " WHERE exercise_id = " + id));
    }

    /** 深蹲: sets 2 at 1000, 0 at 3000, 4 at 2000; 卧推: 5 at 2500; 硬拉: none. */
    private long[] history() {
        long squat = repo.insertExercise("深蹲", 5, 8, 60);
        long bench = repo.insertExercise("卧推", 5, 8, 40);
        repo.insertExercise("硬拉", 5, 5, 80);
        repo.insertSessionFromServer("a", squat, 2, 5, 8, 60, 1000, "", false, "19700101");
        repo.insertSessionFromServer("b", squat, 0, 5, 8, 60, 3000, "", false, "19700103");
        repo.insertSessionFromServer("c", squat, 4, 5, 8, 60, 2000, "", false, "19700102");
        repo.insertSessionFromServer("d", bench, 5, 5, 8, 40, 2500, "", false, "19700102");
        return new long[] { squat, bench };
    }

    @Test
    public void listsOneExercisesHistoryOldestFirst() {
        long squat = history()[0];
        List<SessionRecord> all = repo.listSessionsForExercise(squat, 10);
        // The session with 0 sets at 3000 is left out, leaving two sessions in ascending
        // finishedAt order: 1000, then 2000.
        assertEquals(2, all.size());
        assertEquals(1000, all.get(0).finishedAt);
        assertEquals(4, all.get(1).completedSets);
        // With a limit of 1 the oldest session comes back, so the limit keeps the start of the
        // ascending order.
        assertEquals(1000, repo.listSessionsForExercise(squat, 1).get(0).finishedAt);
    }

    @Test
    public void listsRecentFeedNewestFirst() {
        history();
        List<ExerciseRepository.RecentEntry> recent = repo.listRecent(2);
        // Only sessions with sets appear, newest first: 卧推 at 2500, then 深蹲 at 2000. The 0-set
        // session at 3000 is absent, which is why the full list holds 3.
        assertEquals("卧推", recent.get(0).exerciseName);
        assertEquals(2000, recent.get(1).finishedAt);
        assertEquals(3, repo.listRecent(10).size());
    }

    @Test
    public void listsMostUsedExercisesInRisingOrder() {
        long[] ids = history();
        List<ExerciseRepository.RecentExercise> used = repo.listRecentExercises(2);
        assertEquals(2, used.size());
        // 卧推, with one session, comes before 深蹲. 深蹲's useCount of 3 counts all its sessions,
        // including the one with 0 sets.
        assertEquals(ids[1], used.get(0).id);
        assertEquals(3, used.get(1).useCount);
    }

    @Test
    public void countsWhatWaitsForUpload() {
        long id = repo.insertExercise("深蹲", 5, 8, 60);
        repo.recordProgress(id, 2, 5, 8, 60);
        // A new exercise and its first session both start out pending.
        assertEquals(1, repo.countPendingExercises());
        assertEquals(1, repo.countPendingSessions());
        repo.markExercisesSynced(Arrays.asList(repo.findExercise(id).clientRef));
        repo.markSessionsSynced(Arrays.asList(repo.listPendingSessions(1).get(0).clientRef));
        assertEquals(0, repo.countPendingExercises());
        assertEquals(0, repo.countPendingSessions());
    }
}
