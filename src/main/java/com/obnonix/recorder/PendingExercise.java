/*
 * One unsynced exercise as listPendingExercises reads it; SyncProtocol.buildExercisesBody sends
 * previousName, the stored prev_name, as previous_name.
 */
package com.obnonix.recorder;

/**
 * All fields are final and set once here, so an instance never changes after construction and is
 * read through its fields, with no getters.
 */
class PendingExercise {
    final String clientRef;
    final String name;
    final int targetSets;
    final int repsPerSet;
    final double weightKg;
    final int tempTargetSets;
    final String previousName;
    final int progressSets;
    final int progressDay;

    /**
     * Stores each argument unchecked, so null or out-of-range values reach the fields as given;
     * several int parameters sit side by side, so a swapped argument still compiles.
     */
    PendingExercise(String clientRef, String name, int targetSets, int repsPerSet,
            double weightKg, int tempTargetSets, String previousName, int progressSets,
            int progressDay) {
        this.clientRef = clientRef;
        this.name = name;
        this.targetSets = targetSets;
        this.repsPerSet = repsPerSet;
        this.weightKg = weightKg;
        this.tempTargetSets = tempTargetSets;
        this.previousName = previousName;
        this.progressSets = progressSets;
        this.progressDay = progressDay;
    }
}
