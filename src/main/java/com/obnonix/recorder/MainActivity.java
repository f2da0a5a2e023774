/*
 * The app's start: opens the local store, shows every exercise with today's completed sets, then
 * syncs with the server on a background thread and shows one status line with the result and what
 * still waits for upload, or the failure.
 */
package com.obnonix.recorder;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;
import java.util.Map;

public class MainActivity extends Activity {

    private ExerciseRepository repo;
    private TextView statusView;
    private TextView exercisesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        statusView = (TextView) findViewById(R.id.status);
        exercisesView = (TextView) findViewById(R.id.exercises);
        repo = new ExerciseRepository(this);
        // The address must be set before the sync thread starts, because SyncManager builds every
        // request URL from it.
        SyncManager.setBaseUrl(getString(R.string.server_url));
        // Fills the list from the local store first, so the screen has content before the network
        // answers.
        showExercises();
        statusView.setText(R.string.syncing);
        // SyncManager's HTTP calls block, so the sync runs on a worker thread. Its result comes
        // back through runOnUiThread, because views may only be touched on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String status = sync();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the list again because the pull may have added, changed or removed
                        // exercises and sessions.
                        showExercises();
                        statusView.setText(status);
                    }
                });
            }
        }).start();
    }

    /**
     * Turns both outcomes into text for the status line. The pending counts are read after the
     * sync, so they show what the next sync would still upload.
     */
    private String sync() {
        try {
            SyncManager.Result r = SyncManager.sync(repo);
            return getString(R.string.sync_done, r.exercisesUploaded, r.sessionsUploaded,
                    r.pulled.exercises, r.pulled.sessions,
                    repo.countPendingExercises(), repo.countPendingSessions());
        } catch (IOException e) {
            return getString(R.string.sync_failed, e.getMessage());
        }
    }

    private void showExercises() {
        // The day key decides which sessions count as today; the tests build it the same way for
        // listTodayProgress.
        Map<Long, Integer> today = repo.listTodayProgress(
                ExerciseRepository.dayOfMillis(System.currentTimeMillis()));
        StringBuilder text = new StringBuilder();
        for (Exercise e : repo.listExercises()) {
            // An exercise with no session today is absent from the map, so the null is shown as 0
            // sets.
            Integer done = today.get(e.id);
            text.append(getString(R.string.exercise_line, e.name, done == null ? 0 : done))
                    .append('\n');
        }
        exercisesView.setText(text);
    }
}
