package com.sx.sporeaimod;

/**
 * Why a core raid ended, saved by name and shown through "spore_ai.core_raid.reason.&lt;NAME&gt;".
 * NONE marks a raid that has not ended.
 */
public enum WarCoreRaidEndReason {
    NONE,
    NOT_FOUND,
    TIMED_OUT,
    RECOVERY_PROTECTED,
    SCOUT_LOST,
    LIFECYCLE_CHANGED,
    SENSING_EXPIRED,
    RESTORE_INCOMPLETE,
    PROBE_BUSY,
    TARGET_MOVED,
    NO_SAFE_ROUTE,
    NO_SUITABLE_SQUAD,
    ARMY_LIMIT,
    INSUFFICIENT_NUTRIENTS,
    CANDIDATES_CHANGED,
    LANDING_BLOCKED,
    SPAWN_REJECTED,
    /** The source's player cancelled the raid. */
    PLAYER_CANCELLED,
    UNKNOWN;

    /**
     * A blank name (saves without the key) gives UNKNOWN for a cancelled raid and NONE otherwise.
     * An unknown name throws IllegalArgumentException.
     */
    public static WarCoreRaidEndReason decode(String name, WarCoreRaidRules.Phase phase) {
        if (name == null || name.isBlank()) {
            return phase == WarCoreRaidRules.Phase.CANCELLED ? UNKNOWN : NONE;
        }
        return valueOf(name);
    }
}
