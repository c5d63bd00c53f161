package com.sx.sporeaimod;

/**
 * Decides whether an unhatched Proto hunts its favoured player, how many leased hunters it keeps
 * and how often it sends them. The service owns the entities; this class only does the numbers.
 */
final class ProtoHostilePursuitPolicy {
    private ProtoHostilePursuitPolicy() {
    }

    /** Escalation of a hunt: the further affection lies below the threshold, the later the stage. */
    enum Stage {
        NONE,
        WARNING,
        HUNTING,
        FRENZY
    }

    /**
     * hostile: whether to hunt at all. maxHunters: cap on live leased hunters (1..maxUnits when
     * hostile, else 0). intervalSeconds: at least 1; the cooldown is 20 ticks and the lease 10
     * ticks per second of it.
     */
    record Plan(boolean hostile, Stage stage, int maxHunters, int intervalSeconds) {
    }

    /**
     * A routine hunt. Hostile only when the feature is on, threshold and maxUnits are positive and
     * affection is below the threshold. Below a third of the way down the player meets a third of
     * the hunters (WARNING), below two thirds two thirds (HUNTING), further down all (FRENZY).
     */
    static Plan plan(double affection, int threshold, boolean hostileBelowThreshold, int maxUnits,
            int intervalSeconds) {
        if (!hostile(affection, threshold, hostileBelowThreshold, maxUnits)) {
            return calm(intervalSeconds);
        }
        double deficit = (threshold - affection) / threshold;
        Stage stage = deficit < 1.0D / 3.0D ? Stage.WARNING : deficit < 2.0D / 3.0D ? Stage.HUNTING : Stage.FRENZY;
        int hunters = (int) Math.ceil(maxUnits * stage.ordinal() / 3.0D);
        return new Plan(true, stage, Math.max(1, Math.min(maxUnits, hunters)), Math.max(1, intervalSeconds));
    }

    /** A counter-hunt after a provocation: under the same gate it goes straight to FRENZY. */
    static Plan planProvocation(double affection, int threshold, boolean provocationEnabled, int maxUnits,
            int intervalSeconds) {
        if (!hostile(affection, threshold, provocationEnabled, maxUnits)) {
            return calm(intervalSeconds);
        }
        return new Plan(true, Stage.FRENZY, maxUnits, Math.max(1, intervalSeconds));
    }

    private static boolean hostile(double affection, int threshold, boolean enabled, int maxUnits) {
        return enabled && threshold > 0 && maxUnits > 0 && affection < threshold;
    }

    private static Plan calm(int intervalSeconds) {
        return new Plan(false, Stage.NONE, 0, Math.max(1, intervalSeconds));
    }
}
