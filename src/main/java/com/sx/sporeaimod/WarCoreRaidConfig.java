/*
 * Defines the core raid options in the coreRaid section of a Forge config and reads them back as
 * an immutable Settings record. register must run on the builder before snapshot is used. snapshot
 * clamps each value to the same range as its definition and turns second-based options into ticks
 * at 20 per second. startTuning picks out the six values that WarCoreRaidAutonomy compares to
 * decide whether to restart its weakness windows.
 */
package com.sx.sporeaimod;

import java.util.Objects;

import net.minecraftforge.common.ForgeConfigSpec;

/** Config values for core raids. */
public final class WarCoreRaidConfig {
    /**
     * Null until register runs.
     */
    public static ForgeConfigSpec.BooleanValue ENABLED;
    public static ForgeConfigSpec.IntValue SCOUT_COST, LIFETIME_SECONDS, COOLDOWN_SECONDS,
        SCAN_INTERVAL_TICKS, DETECTION_RADIUS, MAX_UNITS, MAX_BATCH, MAX_CONCURRENT,
        WEAK_NUTRIENTS, WEAK_STRENGTH, WEAK_STABLE_SECONDS;
    public static ForgeConfigSpec.DoubleValue COST_MULTIPLIER;

    private WarCoreRaidConfig() {
    }

    static void register(ForgeConfigSpec.Builder builder) {
        // Every define up to the pop lands under coreRaid.
        builder.push("coreRaid");
        // WarCoreRaidAutonomy clears all its windows on every tick while this is false.
        ENABLED = builder.comment("Allow new paid core reconnaissance tasks. Does not create additional AI requests.")
            .translation("spore_ai.configuration.coreRaid.enabled").define("enabled", true);
        SCOUT_COST = builder.comment("Nutrients charged to the exact Mind after successful scout insertion.")
            .translation("spore_ai.configuration.coreRaid.scoutCost").defineInRange("scoutCost", 100, 1, 1_000_000);
        LIFETIME_SECONDS = builder.comment("Maximum reconnaissance/deployment task lifetime. Existing deadlines are not reset.")
            .translation("spore_ai.configuration.coreRaid.lifetimeSeconds").defineInRange("lifetimeSeconds", 60, 1, 3600);
        COOLDOWN_SECONDS = builder.comment("Cooldown per source Mind after starting a task. Existing cooldowns are not reset.")
            .translation("spore_ai.configuration.coreRaid.cooldownSeconds").defineInRange("cooldownSeconds", 300, 1, 86_400);
        SCAN_INTERVAL_TICKS = builder.comment("Ticks between loaded local core sensing attempts; lower values cost more server work.")
            .translation("spore_ai.configuration.coreRaid.scanIntervalTicks").defineInRange("scanIntervalTicks", 40, 1, 1200);
        DETECTION_RADIUS = builder.comment("Spherical loaded-entity sensing radius. Never loads chunks or reads global enemy positions.")
            .translation("spore_ai.configuration.coreRaid.detectionRadius").defineInRange("detectionRadius", 48, 1, 128);
        MAX_UNITS = builder.comment("Maximum paid members per raid or manual dispatch (1-256). Arrivals remain batched; nutrient, local army and lifetime limits still apply.")
            .translation("spore_ai.configuration.coreRaid.maxUnits").defineInRange("maxUnits", 4, 1, 256);
        MAX_BATCH = builder.comment("Maximum arrivals each second; hard safety cap is two.")
            .translation("spore_ai.configuration.coreRaid.maxBatch").defineInRange("maxBatch", 2, 1, 2);
        MAX_CONCURRENT = builder.comment("Maximum active raids server-wide; source Minds are still limited to one each.")
            .translation("spore_ai.configuration.coreRaid.maxConcurrent").defineInRange("maxConcurrent", 4, 1, 16);
        COST_MULTIPLIER = builder.comment("Multiplier on existing unit nutrient costs, rounded up for each successful arrival.")
            .translation("spore_ai.configuration.coreRaid.costMultiplier").defineInRange("costMultiplier", 1.5D, 1.0D, 16.0D);
        // Compared inclusively with the target's balance; at 0, only an empty balance qualifies.
        WEAK_NUTRIENTS = builder.comment("Maximum enemy nutrient balance for autonomous eligibility; never exposed as dialogue.")
            .translation("spore_ai.configuration.coreRaid.weakNutrients").defineInRange("weakNutrients", 200, 0, 1_000_000);
        // Compared inclusively; at 0, only a complete strength of 0 qualifies.
        WEAK_STRENGTH = builder.comment("Maximum complete deduplicated enemy strength. Unknown or incomplete armies never qualify.")
            .translation("spore_ai.configuration.coreRaid.weakStrength").defineInRange("weakStrength", 6, 0, 100_000);
        WEAK_STABLE_SECONDS = builder.comment("Required continuous weakness duration before an autonomous raid may start.")
            .translation("spore_ai.configuration.coreRaid.weakStableSeconds").defineInRange("weakStableSeconds", 10, 1, 3600);
        builder.pop();
    }

    /** Immutable bounded snapshot of the current config values. */
    public static Settings snapshot() {
        // Throws NullPointerException while HiveConfig.SPEC is null, before any value is read.
        Objects.requireNonNull(HiveConfig.SPEC);
        // The clamps repeat the defined ranges, so out-of-range stored values cannot pass. Seconds
        // become ticks: the defaults of 60, 300 and 10 seconds give 1200, 6000 and 200 ticks.
        return new Settings(
            ENABLED.get(), clamp(SCOUT_COST.get(), 1, 1_000_000),
            20L * clamp(LIFETIME_SECONDS.get(), 1, 3600),
            20L * clamp(COOLDOWN_SECONDS.get(), 1, 86_400),
            clamp(SCAN_INTERVAL_TICKS.get(), 1, 1200),
            clamp(DETECTION_RADIUS.get(), 1, 128),
            clamp(MAX_UNITS.get(), 1, 256),
            clamp(MAX_BATCH.get(), 1, 2),
            clamp(MAX_CONCURRENT.get(), 1, 16),
            multiplier(COST_MULTIPLIER.get()),
            clamp(WEAK_NUTRIENTS.get(), 0, 1_000_000),
            clamp(WEAK_STRENGTH.get(), 0, 100_000),
            20L * clamp(WEAK_STABLE_SECONDS.get(), 1, 3600));
    }

    /**
     * Example: clamp(0, 1, 256) gives 1 and clamp(300, 1, 256) gives 256.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * NaN or infinity falls back to 1.5; otherwise 20.0 becomes 16.0 and 0.5 becomes 1.0.
     */
    private static double multiplier(double value) {
        return Double.isFinite(value) ? Math.max(1.0D, Math.min(16.0D, value)) : 1.5D;
    }

    /**
     * The three long fields are already in ticks.
     */
    public record Settings(
        boolean enabled,
        int scoutCost,
        long lifetimeTicks,
        long cooldownTicks,
        int scanIntervalTicks,
        int detectionRadius,
        int maxUnits,
        int maxBatch,
        int maxConcurrent,
        double costMultiplier,
        int weakNutrients,
        int weakStrength,
        long weaknessStableTicks
    ) {
        /**
         * Only enabled, scoutCost, weakNutrients, weakStrength, weaknessStableTicks and
         * maxConcurrent feed this value, so changing something like detectionRadius alone never
         * reaches it.
         */
        public WarCoreRaidRules.Tuning startTuning() {
            return new WarCoreRaidRules.Tuning(
                enabled, scoutCost, weakNutrients, weakStrength, weaknessStableTicks,
                maxConcurrent);
        }
    }

}
