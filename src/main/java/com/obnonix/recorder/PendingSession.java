/*
 * One unsynced session as listPendingSessions reads it, with its exercise's current name;
 * SyncProtocol.buildSessionsBody sends it.
 */
package com.obnonix.recorder;

/**
 * All fields are final and set once by the constructor, so a built instance does not change;
 * callers read the fields directly rather than through getters.
 */
class PendingSession {
    final long id;
    final String clientRef;
    final String exerciseName;
    final int targetSets;
    final int completedSets;
    final int repsPerSet;
    final double weightKg;
    final String exerciseClientRef;
    final long finishedAt;
    final boolean isOpen;
    final String day;

    /**
     * Stores arguments unchecked and in this exact order: exerciseClientRef follows weightKg
     * rather than exerciseName, and neighbouring ints or strings passed in swapped positions still
     * compile without error.
     */
    PendingSession(long id, String clientRef, String exerciseName, int targetSets,
            int completedSets, int repsPerSet, double weightKg, String exerciseClientRef,
            long finishedAt, boolean isOpen, String day) {
        this.id = id;
        this.clientRef = clientRef;
        this.exerciseName = exerciseName;
        this.targetSets = targetSets;
        this.completedSets = completedSets;
        this.repsPerSet = repsPerSet;
        this.weightKg = weightKg;
        this.exerciseClientRef = exerciseClientRef;
        this.finishedAt = finishedAt;
        this.isOpen = isOpen;
        this.day = day;
    }
}
