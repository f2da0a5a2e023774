/*
 * One exercises row as readExercise reads it, in EXERCISE_COLUMNS order; synced is the stored
 * integer turned into a boolean.
 */
package com.obnonix.recorder;

/**
 * Every field is final, so a change made through ExerciseRepository is seen only by reading the
 * row again, as the tests do with findExercise after each update.
 */
class Exercise {
    final long id;
    final String name;
    final int targetSets;
    final int repsPerSet;
    final double weightKg;
    final long createdAt;
    final String clientRef;
    /**
     * Never below zero: the tests show updateTempTarget storing -2 as 0.
     */
    final int tempTargetSets;
    final boolean synced;
    /**
     * Across renames made before the next upload it keeps the name from before the first of them;
     * after a confirmed upload the tests read it as an empty string.
     */
    final String prevName;
    final int progressSets;
    final int progressDay;

    Exercise(long id, String name, int targetSets, int repsPerSet, double weightKg,
            long createdAt, String clientRef, int tempTargetSets, boolean synced,
            String prevName, int progressSets, int progressDay) {
        this.id = id;
        this.name = name;
        this.targetSets = targetSets;
        this.repsPerSet = repsPerSet;
        this.weightKg = weightKg;
        this.createdAt = createdAt;
        this.clientRef = clientRef;
        this.tempTargetSets = tempTargetSets;
        this.synced = synced;
        this.prevName = prevName;
        this.progressSets = progressSets;
        this.progressDay = progressDay;
    }
}
