package com.sx.sporeaimod.tacz;

/**
 * Pure rules of a Mind's gun engagement: where the main-hand item goes when a gun is drawn from
 * the inventory, and how to move relative to the target while shooting.
 */
public final class MindGunEngagementRules {
    /** Closer than this the Mind backs away while shooting. */
    private static final double RETREAT_DISTANCE = 5.0D;
    /** Farther than this (or without line of sight) the Mind closes in. */
    private static final double APPROACH_DISTANCE = 20.0D;

    public enum Movement {
        RETREAT,
        APPROACH,
        HOLD
    }

    private MindGunEngagementRules() {
    }

    /**
     * Returns -1 when the main hand is empty (nothing to displace), the gun's own slot when the
     * gun is a single item (the slot frees up), otherwise firstEmptyUnlockedExcludingGunSlot, or
     * -2 when there is no free slot and the main-hand item cannot be displaced.
     */
    public static int displacedMainSlot(int gunSlot, int gunStackCount, boolean mainHandEmpty,
                                        int firstEmptyUnlockedExcludingGunSlot) {
        if (mainHandEmpty) {
            return -1;
        }
        if (gunStackCount <= 1) {
            return gunSlot;
        }
        return firstEmptyUnlockedExcludingGunSlot >= 0 ? firstEmptyUnlockedExcludingGunSlot : -2;
    }

    /**
     * APPROACH without line of sight or beyond APPROACH_DISTANCE, RETREAT inside
     * RETREAT_DISTANCE, HOLD between. A NaN distance never retreats.
     */
    public static Movement movement(double distance, boolean hasLineOfSight) {
        if (!hasLineOfSight || distance > APPROACH_DISTANCE) {
            return Movement.APPROACH;
        }
        return distance < RETREAT_DISTANCE ? Movement.RETREAT : Movement.HOLD;
    }
}
