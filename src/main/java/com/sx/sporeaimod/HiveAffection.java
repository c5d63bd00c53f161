package com.sx.sporeaimod;

/**
 * One player's affection with one mind, from -100 to 200; 50 is neutral. At the possessive
 * threshold (HiveConfig.YANDERE_AFFECTION_THRESHOLD) the mind protects the player instead of
 * hunting them.
 */
public final class HiveAffection {
    private static final double MIN = -100.0D;
    private static final double MAX = 200.0D;
    private static final double NEUTRAL = 50.0D;

    private double value;

    public HiveAffection(double value) {
        set(value);
    }

    public double get() {
        return value;
    }

    /** Clamped to -100..200; a value that is not a number resets to neutral. */
    public void set(double value) {
        this.value = Double.isNaN(value) ? NEUTRAL : Math.max(MIN, Math.min(MAX, value));
    }

    /** A short label of the relationship, at most 32 characters. */
    public String stage() {
        double threshold = possessiveThreshold();
        if (value >= threshold) return "病娇执念";
        if (value >= 100.0D) return "依恋";
        if (value >= 60.0D) return "亲近";
        if (value >= 30.0D) return "中立观察";
        if (value >= 0.0D) return "警惕";
        return "敌视";
    }

    /**
     * Scales how many units the mind commits for this player: 0.5 at -100, 1.0 at neutral, 1.5 at
     * 200.
     */
    public double summonMultiplier() {
        return Math.max(0.5D, Math.min(1.5D, 1.0D + (value - NEUTRAL) / 300.0D));
    }

    private static double possessiveThreshold() {
        try {
            int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
            return threshold <= 0 ? Double.MAX_VALUE : threshold;
        } catch (IllegalStateException configNotLoaded) {
            return 150.0D;
        }
    }
}
