package com.sx.sporeaimod;


/**
 * The mind-conflict settings of MultiMindConfig read once into plain values. Minutes are turned
 * into ticks (1200 per minute). A setting that is null or not loaded yet takes the config default.
 */
public record MindConflictTuning(
        boolean enabled,
        boolean jealousy,
        boolean territoryEnabled,
        boolean hostileBorderDefense,
        double intensityMultiplier,
        int coreRadius,
        int warningRadius,
        double tensionDecayPerMinute,
        long timeoutTicks,
        double hostileThreshold,
        double warThreshold,
        long truceMinimumTicks
) {
    private static final long TICKS_PER_MINUTE = 1200L;

    public static MindConflictTuning fromConfig() {
        return new MindConflictTuning(
                HiveConfig.valueOr(MultiMindConfig.ENABLE_MIND_CONFLICT_SYSTEM, true),
                HiveConfig.valueOr(MultiMindConfig.ENABLE_MIND_JEALOUSY, true),
                HiveConfig.valueOr(MultiMindConfig.ENABLE_MIND_TERRITORIAL_CONFLICT, true),
                HiveConfig.valueOr(MultiMindConfig.ENABLE_HOSTILE_BORDER_DEFENSE, true),
                HiveConfig.valueOr(MultiMindConfig.CONFLICT_INTENSITY_MULTIPLIER, 1.0D),
                HiveConfig.valueOr(MultiMindConfig.CONFLICT_CORE_RADIUS, 48),
                HiveConfig.valueOr(MultiMindConfig.CONFLICT_WARNING_RADIUS, 96),
                HiveConfig.valueOr(MultiMindConfig.CONFLICT_TENSION_DECAY_PER_MINUTE, 1.0D),
                Math.round(HiveConfig.valueOr(MultiMindConfig.CONFLICT_TIMEOUT_MINUTES, 30.0D) * TICKS_PER_MINUTE),
                HiveConfig.valueOr(MultiMindConfig.CONFLICT_HOSTILE_THRESHOLD, 60),
                HiveConfig.valueOr(MultiMindConfig.CONFLICT_WAR_THRESHOLD, 85),
                Math.round(HiveConfig.valueOr(MultiMindConfig.CONFLICT_TRUCE_MINIMUM_MINUTES, 10.0D) * TICKS_PER_MINUTE)
        );
    }

    /** Tension from which a neutral pair turns uneasy: half the hostile threshold. */
    public double uneasyThreshold() {
        return hostileThreshold / 2.0D;
    }
}
