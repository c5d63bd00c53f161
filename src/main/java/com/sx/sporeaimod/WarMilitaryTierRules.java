/*
 * Computes a mind's military tier from its war phase and its nutrient points, and takes the lower
 * of the two as the effective tier. Nutrient tiers are read against five thresholds from the
 * tuning. Missing, short or null tuning falls back to the defaults. Configured values are clamped
 * to be non-negative and non-decreasing.
 */
package com.sx.sporeaimod;

import java.util.List;

/**
 * Deterministic mobilization calculation. Phase and nutrient readiness are
 * lowered to their shared tier.
 */
public final class WarMilitaryTierRules {
    private WarMilitaryTierRules() {}

    /**
     * A null phase gives NONE, and each phase maps to exactly one tier, from MOBILIZATION at
     * TIER_1 up to CALAMITY at TIER_5.
     */
    public static WarMilitaryTier phaseTier(WarPhase phase) {
        if (phase == null) return WarMilitaryTier.NONE;
        return switch (phase) {
            case MOBILIZATION -> WarMilitaryTier.TIER_1;
            case SKIRMISH -> WarMilitaryTier.TIER_2;
            case BATTLE -> WarMilitaryTier.TIER_3;
            case ESCALATION -> WarMilitaryTier.TIER_4;
            case CALAMITY -> WarMilitaryTier.TIER_5;
        };
    }

    /**
     * Negative points count as zero; with thresholds 10, 20, 30, 40, 50, a value of 25 fails 25 <
     * 20 and passes 25 < 30, giving TIER_2.
     */
    public static WarMilitaryTier nutrientTier(int nutrientPoints, WarTuning tuning) {
        int points = Math.max(0, nutrientPoints);
        List<Integer> thresholds = thresholds(tuning);
        if (points < thresholds.get(0)) return WarMilitaryTier.NONE;
        if (points < thresholds.get(1)) return WarMilitaryTier.TIER_1;
        if (points < thresholds.get(2)) return WarMilitaryTier.TIER_2;
        if (points < thresholds.get(3)) return WarMilitaryTier.TIER_3;
        if (points < thresholds.get(4)) return WarMilitaryTier.TIER_4;
        return WarMilitaryTier.TIER_5;
    }

    /**
     * For example, BATTLE gives TIER_3, and with nutrients only at TIER_1 the result is whichever
     * tier lowerOf picks.
     */
    public static WarMilitaryTier effectiveTier(WarPhase phase, int nutrientPoints, WarTuning tuning) {
        return WarMilitaryTier.lowerOf(phaseTier(phase), nutrientTier(nutrientPoints, tuning));
    }

    // Clamps the configured thresholds to be non-negative and non-decreasing.
    private static List<Integer> thresholds(WarTuning tuning) {
        List<Integer> values = tuning == null ? List.of() : tuning.militaryNutrientThresholds();
        // Fewer than five values falls back to the defaults, which are returned unclamped; entries
        // beyond the fifth are ignored.
        if (values == null || values.size() < 5) return WarTuning.defaults().militaryNutrientThresholds();
        // For example, 10, 5, -3, 40, 30 becomes 10, 10, 10, 40, 40.
        int t1 = Math.max(0, values.get(0));
        int t2 = Math.max(t1, Math.max(0, values.get(1)));
        int t3 = Math.max(t2, Math.max(0, values.get(2)));
        int t4 = Math.max(t3, Math.max(0, values.get(3)));
        int t5 = Math.max(t4, Math.max(0, values.get(4)));
        return List.of(t1, t2, t3, t4, t5);
    }
}
