/*
 * Runs MainActivity end to end under Robolectric against StubSyncServer on its default port. No
 * setBaseUrl is called, so the app's server_url string must point at that port. The test runs the
 * activity twice on the same store, first with a seeded server and then with the server stopped.
 * It checks the status line each time, and checks that rows pulled by the first run still show
 * after the failed second run.
 */
package com.obnonix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import syncstub.StubSyncServer;

/** Also the README's start run: it prints what the screen shows once the sync has finished. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Two exercises, plus one 3-set session on 深蹲. The %s holes take today's day key and a UTC
     * time, so the session counts as today on whatever day the test runs.
     */
    private static final String SEED = "{\"exercises\": ["
            + "{\"client_ref\": \"ex-1\", \"name\": \"深蹲\", \"target_sets\": 5,"
            + " \"created_at\": \"2026-01-01T00:00:00Z\"},"
            + "{\"client_ref\": \"ex-2\", \"name\": \"卧推\", \"target_sets\": 4,"
            + " \"created_at\": \"2026-01-02T00:00:00Z\"}],"
            + " \"sessions\": [{\"client_ref\": \"se-1\", \"exercise_client_ref\": \"ex-1\","
            + " \"exercise_name\": \"深蹲\", \"completed_sets\": 3, \"day\": \"%s\","
            + " \"finished_at\": \"%s\"}]}";

    /** Starts MainActivity and returns its screen once the status line shows the sync's end. */
    private static String startAndWait() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.status);
        String syncing = activity.getString(R.string.syncing);
        // Polls up to 200 times at 50 ms, about ten seconds, while the status still shows the
        // syncing text. Idling the main looper lets the update posted by the worker thread run.
        for (int i = 0; i < 200 && syncing.contentEquals(status.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView exercises = activity.findViewById(R.id.exercises);
        String screen = status.getText() + "\n" + exercises.getText();
        System.out.println(screen);
        return screen;
    }

    @Test
    public void showsPulledExercisesAndSyncStatusThenFailureWithNoServer() throws Exception {
        long now = System.currentTimeMillis();
        StubSyncServer server = new StubSyncServer(StubSyncServer.DEFAULT_PORT, String.format(SEED,
                ExerciseRepository.dayOfMillis(now), SyncProtocol.formatUtc(now)));
        try {
            // Nothing local was pending, so both upload counts are 0. The pull brings 2 exercises
            // and 1 session, and 卧推 has no session today, so it shows 0 sets.
            assertEquals("同步完成：上传动作 0、记录 0；拉取动作 2、记录 1；待上传动作 0、记录 0\n"
                    + "深蹲：今日 3 组\n卧推：今日 0 组\n", startAndWait());
        } finally {
            server.stop();
        }
        // Same database but no server: the sync fails, while the rows pulled in the first run
        // still appear below the failure line.
        String screen = startAndWait();
        assertTrue(screen, screen.startsWith("同步失败："));
        assertTrue(screen, screen.endsWith("深蹲：今日 3 组\n卧推：今日 0 组\n"));
    }
}
