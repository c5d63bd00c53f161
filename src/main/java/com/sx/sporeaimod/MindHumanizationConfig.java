/*
 * Declares the Humanization section of a Forge config spec and hands its values to the
 * humanization code. register must run on a builder before any getter is used, since the static
 * fields are null until then and current() or the cost getters would throw NullPointerException.
 * current() bundles six values into a MindHumanizationRules.Tuning. The return, restore and
 * reshape values are read through their own getters.
 */
package com.sx.sporeaimod;

import net.minecraftforge.common.ForgeConfigSpec;

public final class MindHumanizationConfig {
    /**
     * Each field is assigned only in register and gives the live config value through get().
     */
    public static ForgeConfigSpec.IntValue CONVERSATIONS;
    public static ForgeConfigSpec.IntValue INTERVAL_SECONDS;
    public static ForgeConfigSpec.IntValue NUTRIENT_COST;
    public static ForgeConfigSpec.IntValue DURATION_SECONDS;
    public static ForgeConfigSpec.IntValue RETURN_NUTRIENT_COST;
    public static ForgeConfigSpec.IntValue RESTORE_NUTRIENT_COST;
    public static ForgeConfigSpec.IntValue RESHAPE_DURATION_SECONDS;
    public static ForgeConfigSpec.DoubleValue TRAVEL_BLOCKS;
    public static ForgeConfigSpec.BooleanValue REQUIRE_CRISIS;

    private MindHumanizationConfig() {
    }

    public static void register(ForgeConfigSpec.Builder builder) {
        // push and pop wrap every define, so all keys sit under the Humanization path in the
        // config file.
        builder.push("Humanization");
        CONVERSATIONS = builder.comment("Completed conversations needed. 0 skips this milestone for testing.")
                .defineInRange("humanizationConversations", 2, 0, 1000);
        // The controller turns this into ticks at 20 per second, so the default 1200 s is a
        // 24000-tick gap between conversations.
        INTERVAL_SECONDS = builder.comment("Minimum server-play seconds between conversations. 0 permits rapid testing.")
                .defineInRange("humanizationConversationIntervalSeconds", 1200, 0, 86400);
        // A double, unlike the other limits, so fractional walked distance can be compared against
        // it.
        TRAVEL_BLOCKS = builder.comment("Normal shared walking distance. Teleports do not count; 0 skips for testing.")
                .defineInRange("humanizationTravelBlocks", 256.0D, 0.0D, 1_000_000.0D);
        REQUIRE_CRISIS = builder.comment("Require a verified shared hostile encounter. Disable to skip for testing.")
                .define("humanizationRequireCrisis", true);
        NUTRIENT_COST = builder.comment("Nutrients charged once on successful voluntary humanization. 0 is free.")
                .defineInRange("humanizationNutrientCost", 1000, 0, 1_000_000);
        // Passed, with the other costs and durations, to MindHumanizationShapeRules.plan, which
        // gives each ritual its cost and length.
        DURATION_SECONDS = builder.comment("Safe companionship seconds needed after consent. 0 completes on the next valid server tick.")
                .defineInRange("humanizationDurationSeconds", 60, 0, 3600);
        RETURN_NUTRIENT_COST = builder.comment("Nutrients charged when an unlocked humanoid returns to primal form. Interrupted reshaping is free.")
                .defineInRange("humanizationReturnNutrientCost", 300, 0, 1_000_000);
        RESTORE_NUTRIENT_COST = builder.comment("Nutrients charged when an unlocked primal body reconstructs its humanoid form. Milestones are not repeated.")
                .defineInRange("humanizationRestoreNutrientCost", 500, 0, 1_000_000);
        RESHAPE_DURATION_SECONDS = builder.comment("Safe seconds required for repeat primal/humanoid reshaping. 0 completes on the next valid server tick.")
                .defineInRange("humanizationReshapeDurationSeconds", 10, 0, 3600);
        builder.pop();
    }

    /**
     * Argument order must match the Tuning constructor: conversations, interval, travel, crisis
     * flag, cost, duration.
     */
    public static MindHumanizationRules.Tuning current() {
        return new MindHumanizationRules.Tuning(CONVERSATIONS.get(), INTERVAL_SECONDS.get(),
                TRAVEL_BLOCKS.get(), REQUIRE_CRISIS.get(), NUTRIENT_COST.get(), DURATION_SECONDS.get());
    }

    public static int returnNutrientCost() {
        return RETURN_NUTRIENT_COST.get();
    }

    public static int restoreNutrientCost() {
        return RESTORE_NUTRIENT_COST.get();
    }

    public static int reshapeDurationSeconds() {
        return RESHAPE_DURATION_SECONDS.get();
    }
}
