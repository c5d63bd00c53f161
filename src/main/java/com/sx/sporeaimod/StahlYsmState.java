package com.sx.sporeaimod;

import java.util.Locale;
import java.util.Set;

/**
 * Per-entity Stahl attack edges. A melee swing plays "extra1" with the saw arm and "extra5"
 * without it; a jump plays "extra3". StahlCombatPoseRules owns the looping combat poses.
 */
public final class StahlYsmState {
    /** Shortest gap between two melee actions, in game ticks. */
    private static final long MELEE_GAP_TICKS = 10L;
    private static final Set<String> IDLE_STATES = Set.of("IDLE", "NONE");

    private Integer meleeOffset;
    private int jumpOffset;
    private String meleeState = "";
    private long lastMelee = Long.MIN_VALUE;

    /**
     * Called every frame. A melee starts when the melee state changes to a state other than
     * idle ("IDLE" or "NONE"), or when the melee offset changes while the state is not idle; it
     * plays at most once per 10 game ticks. A jump starts when the jump offset rises from 0
     * (or below) to a positive value. The jump wins when both start together; "" otherwise.
     */
    public String poll(long gameTime, int meleeAnimationOffset, int jumpOffset,
            String meleeStateName, boolean hasSaw) {
        String state = meleeStateName == null ? "" : meleeStateName.toUpperCase(Locale.ROOT);
        boolean attacking = !state.isEmpty() && !IDLE_STATES.contains(state);
        boolean swing = attacking && (!state.equals(meleeState)
                || meleeOffset != null && meleeOffset != meleeAnimationOffset);
        boolean jump = this.jumpOffset <= 0 && jumpOffset > 0;
        meleeOffset = meleeAnimationOffset;
        meleeState = state;
        this.jumpOffset = jumpOffset;
        if (jump) return "extra3";
        if (swing && (lastMelee == Long.MIN_VALUE || gameTime - lastMelee >= MELEE_GAP_TICKS
                || gameTime < lastMelee)) {
            lastMelee = gameTime;
            return hasSaw ? "extra1" : "extra5";
        }
        return "";
    }

    /** "calamity_stahl_saw", or "calamity_stahl_sawless" once the sword arm is gone. */
    public static String model(boolean hasSwordArm) {
        return "calamity_stahl_" + (hasSwordArm ? "saw" : "sawless");
    }
}
