/*
 * Runs SyncManager and SyncPuller against a StubSyncServer seeded per test. Each test then checks
 * both the local store and what the server holds afterwards. serve must run before any sync call,
 * because it points SyncManager's base address at the stub. The After hook stops the server and
 * skips tests that never started one.
 */
package com.obnonix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syncstub.StubSyncServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ExerciseRepository repo = new ExerciseRepository(context);
    private StubSyncServer server;

    private void serve(String seed) throws Exception {
        // Port 0 lets the stub pick a free port, which is read back through port(). Tests that
        // pass a null seed expect the server to hold only what they upload.
        server = new StubSyncServer(0, seed);
        SyncManager.setBaseUrl("http://localhost:" + server.port());
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    private static String today() {
        return ExerciseRepository.dayOfMillis(System.currentTimeMillis());
    }

    private static JSONArray held(String what) throws Exception {
        // Lists what the server holds, deleted rows included; one page of 50 covers these small
        // seeds.
        return new JSONObject(SyncManager.httpGet("/" + what + "?page=1&page_size=50"
                + "&include_deleted=1")).getJSONArray("items");
    }

    @Test
    public void uploadsExercisesAndClearsPreviousName() throws Exception {
        serve(null);
        long id = repo.insertExercise("卧推", 5, 8, 40);
        assertEquals(1, SyncManager.uploadExercises(repo));
        // The rename after the first upload leaves the row pending and keeps the old name in
        // prevName until the second upload confirms it.
        repo.updateExercise(id, "上斜卧推", 5, 8, 30);
        assertEquals("卧推", repo.findExercise(id).prevName);
        assertEquals(1, SyncManager.uploadExercises(repo));
        Exercise e = repo.findExercise(id);
        assertTrue(e.synced);
        assertEquals("", e.prevName);
        JSONArray items = held("exercises");
        // One server row under the same client ref, renamed in place rather than added as a second
        // exercise.
        assertEquals(1, items.length());
        assertEquals("上斜卧推", items.getJSONObject(0).getString("name"));
        assertEquals(e.clientRef, items.getJSONObject(0).getString("client_ref"));
    }

    @Test
    public void uploadsSessionsAdoptingServerRefsAndDroppingInvalidOnes() throws Exception {
        // The server already holds today's 深蹲 session as se-s with 1 set.
        serve("{\"exercises\": [{\"client_ref\": \"ex-s\", \"name\": \"深蹲\"}],"
                + " \"sessions\": [{\"client_ref\": \"se-s\", \"exercise_client_ref\": \"ex-s\","
                + " \"exercise_name\": \"深蹲\", \"completed_sets\": 1, \"day\": \"" + today() + "\","
                + " \"finished_at\": \"2026-01-01T00:00:00Z\"}]}");
        long squat = repo.insertExercise("深蹲", 5, 8, 60);
        assertEquals(1, SyncManager.uploadExercises(repo));
        long deadlift = repo.insertExercise("硬拉", 5, 5, 80);
        repo.recordProgress(squat, 3, 5, 8, 60);
        repo.recordProgress(deadlift, 2, 5, 5, 80);

        // 深蹲's session of today is held as se-s: confirmed, then renamed; 硬拉 is unknown there.
        assertEquals(1, SyncManager.uploadSessions(repo));
        assertEquals(0, repo.countPendingSessions());
        assertEquals(3, repo.findSessionByClientRef("se-s").completedSets);
        JSONArray items = held("sessions");
        assertEquals(1, items.length());
        // The server's row now carries the uploaded 3 sets instead of its seeded 1.
        assertEquals(3, items.getJSONObject(0).getInt("completed_sets"));
    }

    @Test
    public void secondStorePullsWhatFirstUploaded() throws Exception {
        serve(null);
        long id = repo.insertExercise("深蹲", 5, 8, 60);
        repo.recordProgress(id, 3, 5, 8, 60);
        SyncManager.Result up = SyncManager.sync(repo);
        assertEquals(1, up.exercisesUploaded);
        assertEquals(1, up.sessionsUploaded);
        String ref = repo.findExercise(id).clientRef;
        // Closing and deleting the file leaves an empty store that talks to the same server.
        repo.close();
        context.deleteDatabase("easy_gym.db");

        repo = new ExerciseRepository(context);
        SyncManager.Result down = SyncManager.sync(repo);
        // Nothing was pending in the empty store, so the pull alone brings back the exercise and
        // its session under the same client ref.
        assertEquals(1, down.pulled.exercises);
        assertEquals(1, down.pulled.sessions);
        Exercise e = repo.findExerciseByClientRef(ref);
        assertEquals("深蹲", e.name);
        assertTrue(e.synced);
        // The pulled session counts as today because recordProgress stamped it with today's day.
        assertEquals(Integer.valueOf(3), repo.listTodayProgress(today()).get(e.id));
        assertEquals(0, repo.countPendingSessions());
    }

    @Test
    public void pullMergesTombstonesAdoptsRefsAndRequeuesWhatServerLacks() throws Exception {
        serve("{\"exercises\": ["
                + "{\"client_ref\": \"s-row\", \"name\": \"划船\", \"target_sets\": 4},"
                + "{\"client_ref\": \"s-bench\", \"name\": \"卧推\", \"target_sets\": 6},"
                + "{\"client_ref\": \"s-dl\", \"name\": \"硬拉\", \"deleted\": true},"
                + "{\"client_ref\": \"s-sq\", \"name\": \"深蹲\", \"deleted\": true}],"
                + " \"sessions\": [{\"client_ref\": \"se-1\", \"exercise_client_ref\": \"s-row\","
                + " \"exercise_name\": \"划船\", \"completed_sets\": 2, \"day\": \"20260101\","
                + " \"finished_at\": \"2026-01-01T08:00:00Z\"}]}");
        repo.insertExercise("硬拉", 5, 5, 80, 1);       // synced: the tombstone deletes it
        repo.insertExercise("深蹲", 5, 8, 60);          // unsynced: the tombstone spares it
        long bench = repo.insertExercise("卧推", 5, 8, 40, 1);
        long run = repo.insertExercise("跑步", 1, 1, 0, 1); // synced, unknown to the server

        SyncPuller.Result r = SyncPuller.pull(repo);
        assertEquals(3, r.exercises);
        assertEquals(1, r.sessions);
        assertNull(repo.findExerciseByName("硬拉"));
        assertNotNull(repo.findExerciseByName("深蹲"));
        Exercise row = repo.findExerciseByClientRef("s-row");
        assertTrue(row.synced);
        assertEquals(4, row.targetSets);
        assertEquals(2, repo.listSessionsForExercise(row.id, 10).get(0).completedSets);
        Exercise b = repo.findExercise(bench);
        // The local 卧推 takes the server's ref s-bench and its target of 6.
        assertEquals("s-bench", b.clientRef);
        assertEquals(6, b.targetSets);
        // 跑步 was marked synced, but the server has no row for it, so the pull requeues it.
        // Together with the spared unsynced 深蹲, that makes 2 pending.
        assertFalse(repo.findExercise(run).synced);
        assertEquals(2, repo.countPendingExercises());
    }

    @Test
    public void syncWithNoServerThrowsIOException() throws Exception {
        serve(null);
        // Stopping the server right after starting it leaves nothing listening on that port, so
        // the first POST fails to connect.
        server.stop();
        repo.insertExercise("深蹲", 5, 8, 60);
        try {
            SyncManager.sync(repo);
            fail();
        } catch (IOException expected) {
            // Nothing was confirmed before the failure, so the exercise stays pending.
            assertEquals(1, repo.countPendingExercises());
        }
    }
}
