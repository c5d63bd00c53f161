package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;


/**
 * Campaign and mobilization settings read once from the War config section. The thresholds are
 * the lowest nutrient points of TIER_1..TIER_5; WarMilitaryTierRules clamps them and replaces a
 * list shorter than five by the defaults. The break-truce multiplier is the declaration multiplier
 * of a war that breaks a truce.
 */
public record WarTuning(List<Integer> militaryNutrientThresholds, double breakTrucePenaltyMultiplier) {
    private static final List<Integer> DEFAULT_THRESHOLDS = List.of(20, 200, 500, 1000, 2000);
    private static final double DEFAULT_BREAK_TRUCE_MULTIPLIER = 1.5D;

    /** A null list becomes empty; a multiplier that is not finite or below 1 becomes 1. */
    public WarTuning {
        militaryNutrientThresholds = militaryNutrientThresholds == null
                ? List.of() : List.copyOf(militaryNutrientThresholds);
        if (!Double.isFinite(breakTrucePenaltyMultiplier) || breakTrucePenaltyMultiplier < 1.0D) {
            breakTrucePenaltyMultiplier = 1.0D;
        }
    }

    public static WarTuning defaults() {
        return new WarTuning(DEFAULT_THRESHOLDS, DEFAULT_BREAK_TRUCE_MULTIPLIER);
    }

    /** Falls back to the defaults for any value that is unset or not loaded yet. */
    public static WarTuning fromConfig() {
        List<? extends Integer> configured = HiveConfig.valueOr(HiveConfig.WAR_MILITARY_NUTRIENT_THRESHOLDS, DEFAULT_THRESHOLDS);
        List<Integer> thresholds = new ArrayList<>();
        // Entries are copied as numbers, so a value the config file stored as a long still counts.
        for (Object value : configured) {
            if (value instanceof Number number) thresholds.add(number.intValue());
        }
        return new WarTuning(thresholds,
                HiveConfig.valueOr(HiveConfig.WAR_BREAK_TRUCE_PENALTY_MULTIPLIER, DEFAULT_BREAK_TRUCE_MULTIPLIER));
    }
}
