package com.sx.sporeaimod;

/** Decides, each server tick, the fate of a pending humanization or reshaping ritual. */
public final class MindHumanizationRitualRules {
    private MindHumanizationRitualRules() {}

    public enum Outcome {
        /** Keep waiting. */
        WAIT,
        /** The time is up and the nutrients suffice. */
        COMPLETE,
        /** Consent, authority or safety was lost, or the nutrients fall short at the end. */
        INTERRUPT
    }

    /**
     * Losing consent, authority or safety interrupts at once. Before finishAt the ritual waits
     * (strictly: a duration of 0 completes on the next valid tick). At or after finishAt it
     * completes when the nutrients cover the cost; the caller still charges them atomically.
     */
    public static Outcome outcome(boolean consent, boolean authority, boolean safe, long now, long finishAt,
                                  int availableNutrients, int cost) {
        if (!consent || !authority || !safe) return Outcome.INTERRUPT;
        if (now < finishAt) return Outcome.WAIT;
        return availableNutrients >= cost ? Outcome.COMPLETE : Outcome.INTERRUPT;
    }
}
