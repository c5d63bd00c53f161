/*
 * Exposes the multi-mind settings through a separate holder by pointing each field at the very
 * same ForgeConfigSpec value held in HiveConfig, so reading either name returns one shared config
 * entry. Each field is a static final copy taken when this class initializes, so it is null if the
 * HiveConfig entry was still null at that moment; the rebirth manager null-checks the three
 * rebirth fields and falls back to defaults.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;

import net.minecraftforge.common.ForgeConfigSpec;

/** 多心智相关配置项，引用 HiveConfig 中的同名设置。 */
public final class MultiMindConfig {
    /**
     * Conflict switches: the master toggle followed by its jealousy, territorial, dialogue and
     * hostile border defense parts, each read separately by callers.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_MIND_CONFLICT_SYSTEM = HiveConfig.ENABLE_MIND_CONFLICT_SYSTEM;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MIND_JEALOUSY = HiveConfig.ENABLE_MIND_JEALOUSY;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MIND_TERRITORIAL_CONFLICT = HiveConfig.ENABLE_MIND_TERRITORIAL_CONFLICT;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MIND_CONFLICT_DIALOGUE = HiveConfig.ENABLE_MIND_CONFLICT_DIALOGUE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HOSTILE_BORDER_DEFENSE = HiveConfig.ENABLE_HOSTILE_BORDER_DEFENSE;
    public static final ForgeConfigSpec.DoubleValue CONFLICT_INTENSITY_MULTIPLIER = HiveConfig.CONFLICT_INTENSITY_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue CONFLICT_CORE_RADIUS = HiveConfig.CONFLICT_CORE_RADIUS;
    public static final ForgeConfigSpec.IntValue CONFLICT_WARNING_RADIUS = HiveConfig.CONFLICT_WARNING_RADIUS;
    public static final ForgeConfigSpec.DoubleValue CONFLICT_TENSION_DECAY_PER_MINUTE = HiveConfig.CONFLICT_TENSION_DECAY_PER_MINUTE;
    public static final ForgeConfigSpec.DoubleValue CONFLICT_TIMEOUT_MINUTES = HiveConfig.CONFLICT_TIMEOUT_MINUTES;
    public static final ForgeConfigSpec.IntValue CONFLICT_HOSTILE_THRESHOLD = HiveConfig.CONFLICT_HOSTILE_THRESHOLD;
    public static final ForgeConfigSpec.IntValue CONFLICT_WAR_THRESHOLD = HiveConfig.CONFLICT_WAR_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue CONFLICT_TRUCE_MINIMUM_MINUTES = HiveConfig.CONFLICT_TRUCE_MINIMUM_MINUTES;
    public static final ForgeConfigSpec.DoubleValue MIND_GIRL_SPORE_DAMAGE_MULTIPLIER = HiveConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP = HiveConfig.MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP;
    /**
     * Enum-typed entry, so get() yields a MindAIProfilePermissionMode constant instead of a raw
     * string.
     */
    public static final ForgeConfigSpec.EnumValue<MindAIProfilePermissionMode> AI_PROFILE_PERMISSION_MODE = HiveConfig.AI_PROFILE_PERMISSION_MODE;
    /**
     * Read by MindWorldRebirthManager, which treats a null switch as enabled, a null mode as
     * REPLACE_PERMADEAD and a null duration as 20 minutes.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_WORLD_MIND_REBIRTH = HiveConfig.ENABLE_WORLD_MIND_REBIRTH;
    public static final ForgeConfigSpec.EnumValue<MindLifecycleRules.WorldRebirthMode> WORLD_MIND_REBIRTH_MODE = HiveConfig.WORLD_MIND_REBIRTH_MODE;
    public static final ForgeConfigSpec.DoubleValue WORLD_MIND_REBIRTH_MINUTES = HiveConfig.WORLD_MIND_REBIRTH_MINUTES;

    /**
     * Private constructor, since the class holds only static references.
     */
    private MultiMindConfig() {
    }
}
