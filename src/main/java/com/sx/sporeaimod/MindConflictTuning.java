package com.sx.sporeaimod;

import net.minecraftforge.common.ForgeConfigSpec;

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
                read(MultiMindConfig.ENABLE_MIND_CONFLICT_SYSTEM, true),
                read(MultiMindConfig.ENABLE_MIND_JEALOUSY, true),
                read(MultiMindConfig.ENABLE_MIND_TERRITORIAL_CONFLICT, true),
                read(MultiMindConfig.ENABLE_HOSTILE_BORDER_DEFENSE, true),
                read(MultiMindConfig.CONFLICT_INTENSITY_MULTIPLIER, 1.0D),
                read(MultiMindConfig.CONFLICT_CORE_RADIUS, 48),
                read(MultiMindConfig.CONFLICT_WARNING_RADIUS, 96),
                read(MultiMindConfig.CONFLICT_TENSION_DECAY_PER_MINUTE, 1.0D),
                Math.round(read(MultiMindConfig.CONFLICT_TIMEOUT_MINUTES, 30.0D) * TICKS_PER_MINUTE),
                read(MultiMindConfig.CONFLICT_HOSTILE_THRESHOLD, 60),
                read(MultiMindConfig.CONFLICT_WAR_THRESHOLD, 85),
                Math.round(read(MultiMindConfig.CONFLICT_TRUCE_MINIMUM_MINUTES, 10.0D) * TICKS_PER_MINUTE)
        );
    }

    /** Tension from which a neutral pair turns uneasy: half the hostile threshold. */
    public double uneasyThreshold() {
        return hostileThreshold / 2.0D;
    }

    private static <T> T read(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        if (value == null) return fallback;
        try {
            T configured = value.get();
            return configured == null ? fallback : configured;
        } catch (IllegalStateException ignored) {
            return fallback;
        }
    }
}
