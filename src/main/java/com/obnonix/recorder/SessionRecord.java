/*
 * One row of listSessionsForExercise: a session with at least one completed set.
 */
package com.obnonix.recorder;

class SessionRecord {
    final long id;
    final long exerciseId;
    final int completedSets;
    final long finishedAt;

    SessionRecord(long id, long exerciseId, int completedSets, long finishedAt) {
        this.id = id;
        this.exerciseId = exerciseId;
        this.completedSets = completedSets;
        this.finishedAt = finishedAt;
    }
}
