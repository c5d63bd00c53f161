package com.sx.sporeaimod;

/**
 * One side's record of how long its target has been continuously weak. Invalidation ends the
 * current streak and remembers when, so a decision taken before it cannot start a raid.
 */
public final class WarCoreRaidWeakness {
    private boolean weak;
    private long weakSince;
    private long invalidatedAt = Long.MIN_VALUE;

    public WarCoreRaidWeakness() {
    }

    public void invalidate(long now) {
        weak = false;
        invalidatedAt = Math.max(invalidatedAt, now);
    }

    /** A weak sample starts a streak if none runs; a strong one ends it. */
    public void sample(long now, boolean weak) {
        if (!weak) {
            this.weak = false;
        } else if (!this.weak) {
            this.weak = true;
            weakSince = now;
        }
    }

    /**
     * True when a streak has run for at least requiredStableTicks and the decision was taken during
     * it: not before the streak began or the last invalidation, and not after now.
     */
    public boolean ready(long now, long requiredStableTicks, long decisionTick) {
        return weak
                && now - weakSince >= requiredStableTicks
                && decisionTick >= weakSince
                && decisionTick >= invalidatedAt
                && decisionTick <= now;
    }
}
