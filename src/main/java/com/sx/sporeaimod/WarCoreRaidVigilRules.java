package com.sx.sporeaimod;

/** When a task-owned Vigil scout may act natively, and when it leaves. */
public final class WarCoreRaidVigilRules {
    /** Ticks the emerge animation needs before the scout may leave again. */
    private static final long ENTRANCE_TICKS = 60L;
    /** Ticks a scout lingers after its raid has done its work. */
    private static final long LINGER_TICKS = 40L;

    private WarCoreRaidVigilRules() {
    }

    /** A task-owned Vigil never summons, escapes or re-emerges by itself. */
    public static boolean suppressNative(boolean hasRaidTask) {
        return hasRaidTask;
    }

    /** A task-owned Vigil burrows natively only once its departure is due. */
    public static boolean suppressBurrowing(boolean hasRaidTask, boolean departing) {
        return hasRaidTask && !departing;
    }

    /**
     * The departure tick: a completed raid lingers briefly, a failed one leaves at once, but never
     * before the entrance has played. It lies between 0 and now + 400.
     */
    public static long departureAt(long startedAt, long now, boolean completed) {
        long earliest = startedAt + ENTRANCE_TICKS;
        long wanted = completed ? now + LINGER_TICKS : now;
        return clamp(Math.max(wanted, earliest), now);
    }

    /**
     * The departure tick after a raid failed. A raid that got as far as locating the core lets its
     * scout linger; one that never found it, or lost its scout, leaves at once (after the entrance).
     */
    public static long failureDepartureAt(long startedAt, long now, WarCoreRaidEndReason reason) {
        boolean linger = switch (reason == null ? WarCoreRaidEndReason.UNKNOWN : reason) {
            case SENSING_EXPIRED, RESTORE_INCOMPLETE, PROBE_BUSY, TARGET_MOVED, NO_SAFE_ROUTE, NO_SUITABLE_SQUAD,
                    ARMY_LIMIT, INSUFFICIENT_NUTRIENTS, CANDIDATES_CHANGED, LANDING_BLOCKED, SPAWN_REJECTED -> true;
            default -> false;
        };
        return clamp(Math.max(linger ? now + LINGER_TICKS : now, startedAt + ENTRANCE_TICKS), now);
    }

    private static long clamp(long value, long now) {
        return Math.max(0L, Math.min(now + 400L, value));
    }
}
