package com.sx.sporeaimod;

import java.util.UUID;

/** Decides a native Spore target selector's answer once mind rules are laid over it. */
public final class NativeRivalTargetRules {
    private NativeRivalTargetRules() {
    }

    /**
     * Protected players, peaceful helpers and protected cores are never targets, nor anything of
     * the source's own mind. A spore or mind entity of another mind is a target exactly when the
     * conflict rules allow it, whatever the native answer. Everything else keeps the native answer.
     */
    public static boolean accepts(UUID sourceMind, UUID targetMind, boolean nativeAccepted, boolean rivalCandidate,
                                  boolean conflictAllows, boolean coreAttackProtected, boolean peacefulHelper,
                                  boolean playerProtected) {
        if (playerProtected || peacefulHelper || coreAttackProtected) return false;
        if (sourceMind != null && sourceMind.equals(targetMind)) return false;
        if (rivalCandidate && sourceMind != null && targetMind != null) return conflictAllows;
        return nativeAccepted;
    }
}
