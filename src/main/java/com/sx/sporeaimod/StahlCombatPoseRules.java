package com.sx.sporeaimod;

import java.util.Set;

/**
 * The Stahl's combat-ready pose: a looping extra animation ("extra4" with the saw arm, "extra6"
 * without) held while the server reports the Stahl engaged. The one-shot actions it must not cut
 * short are the bridge's shot, melee and hurt ("extra0" to "extra2") and StahlYsmState's jump and
 * sawless melee ("extra3", "extra5").
 */
public final class StahlCombatPoseRules {
    /** Engaged snapshots arrive every 10 ticks; one older than this no longer counts. */
    private static final long ENGAGED_MAX_AGE_TICKS = 30L;
    private static final String SAW_POSE = "extra4";
    private static final String SAWLESS_POSE = "extra6";
    private static final Set<String> POSES = Set.of(SAW_POSE, SAWLESS_POSE);
    private static final Set<String> ACTIONS = Set.of("extra0", "extra1", "extra2", "extra3", "extra5");

    private StahlCombatPoseRules() {
    }

    /**
     * What to do this frame: the pose to play, "STOP" to end a pose that no longer applies, or
     * "" to leave the extra animation alone. A living Stahl with an engaged snapshot at most 30
     * ticks old gets its pose unless that pose, or a one-shot action, is already playing. A dead
     * or disengaged Stahl whose pose is playing gets "STOP".
     */
    public static String next(boolean alive, boolean hasSaw, boolean engaged, long snapshotAgeTicks,
            boolean extraPlaying, String currentExtraName) {
        String pose = hasSaw ? SAW_POSE : SAWLESS_POSE;
        boolean inCombat = alive && engaged && snapshotAgeTicks >= 0
                && snapshotAgeTicks <= ENGAGED_MAX_AGE_TICKS;
        if (inCombat) {
            if (extraPlaying && (pose.equals(currentExtraName) || ACTIONS.contains(currentExtraName))) {
                return "";
            }
            return pose;
        }
        return extraPlaying && POSES.contains(currentExtraName) ? "STOP" : "";
    }

    /**
     * True when an animation managed here (a pose or a one-shot action) is still flagged as
     * playing although its controller reports it stopped; the caller then stops it, so the next
     * frame can start the pose again.
     */
    public static boolean finishedAction(boolean extraPlaying, String currentExtraName,
            boolean stageStopped) {
        return extraPlaying && stageStopped
                && (POSES.contains(currentExtraName) || ACTIONS.contains(currentExtraName));
    }
}
