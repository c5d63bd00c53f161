package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/** Decides whether a native recovery still has enough brain remnants to go on. */
public final class MindRemnantReconciliationRules {
    private MindRemnantReconciliationRules() {}

    /**
     * One remnant record of a mind. loaded: its chunk is loaded; present: the remnant block is
     * still there (only known when loaded).
     */
    public record Remnant(UUID mindId, int generation, boolean loaded, boolean present) {}

    /**
     * Counts this mind's current-generation remnants that may still exist: present ones, and
     * unloaded ones, whose state is unknown and assumed present. Fewer than minimumRemnants means
     * the recovery must fall back. For example, two remnants left of three needed fall back.
     */
    public static boolean mustFallback(UUID mindId, int currentGeneration, List<Remnant> observations,
                                       int minimumRemnants) {
        int remaining = 0;
        if (observations != null) {
            for (Remnant remnant : observations) {
                if (remnant == null || mindId == null || !mindId.equals(remnant.mindId())
                        || remnant.generation() != currentGeneration) continue;
                if (remnant.present() || !remnant.loaded()) remaining++;
            }
        }
        return remaining < minimumRemnants;
    }
}
