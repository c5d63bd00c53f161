/*
 * Declares the mod's tunables as static ForgeConfigSpec values, grouped into the sections General,
 * Mind_Conflict, Mind_Girl, Metamorphosis, Proto_Pursuit, Mounts, War, Economy_Costs, AI and
 * Client. The static block fills the fields section by section, hands the same builder to
 * WarCoreRaidConfig and MindHumanizationConfig, and builds SPEC only after the last define.
 * Callers read a value through get(), or through valueOr when they need a fallback before the file
 * is loaded or when the value object may be null.
 */
package com.sx.sporeaimod;

import java.util.List;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * The mod's one config spec, registered as COMMON. It is built in the static initializer, so every
 * value object exists as soon as the class loads (MultiMindConfig and HomeProtectionConfig copy them
 * at their own class init). A value's get() throws IllegalStateException until the file is loaded.
 */
public final class HiveConfig {
    /**
     * Assigned last in the static block from builder.build(). It covers every value defined on the
     * builder before that call, including anything WarCoreRaidConfig and MindHumanizationConfig
     * define on it.
     */
    public static final ForgeConfigSpec SPEC;

    /**
     * The fields are blank finals, each assigned once in the static block below. Java's
     * definite-assignment rule means a field added here without a matching define there does not
     * compile.
     */
    public static final ForgeConfigSpec.IntValue INITIAL_INFECTION_POINTS;
    public static final ForgeConfigSpec.IntValue MAX_MIND_COUNT;
    public static final ForgeConfigSpec.IntValue MAX_OVERDRAFT_POINTS;
    public static final ForgeConfigSpec.IntValue MAX_REVIVE_COUNT;
    public static final ForgeConfigSpec.BooleanValue AUTO_CREATE_PROTO;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MULTIPLAYER;
    public static final ForgeConfigSpec.BooleanValue ENABLE_SUMMON;
    public static final ForgeConfigSpec.BooleanValue AFFECTION_AFFECTS_SUMMON;
    public static final ForgeConfigSpec.BooleanValue AFFECTION_AFFECTS_TRACKING;
    /**
     * HiveAffection reads this value. A setting of 0 or less becomes Double.MAX_VALUE, so no
     * affection reaches the possessive stage. While the file is not loaded it uses 150, the same
     * as this default.
     */
    public static final ForgeConfigSpec.IntValue YANDERE_AFFECTION_THRESHOLD;
    public static final ForgeConfigSpec.IntValue SPORE_IMMUNITY_AFFECTION_THRESHOLD;
    public static final ForgeConfigSpec.ConfigValue<String> PERSONALITY;
    public static final ForgeConfigSpec.EnumValue<MindAIProfilePermissionMode> AI_PROFILE_PERMISSION_MODE;

    /** The global AI every mind without an independent provider profile uses. */
    public static final ForgeConfigSpec.ConfigValue<String> AI_API_URL;
    public static final ForgeConfigSpec.ConfigValue<String> AI_API_KEY;
    public static final ForgeConfigSpec.ConfigValue<String> AI_MODEL;
    public static final ForgeConfigSpec.IntValue AI_MAX_OUTPUT_TOKENS;
    /**
     * Typed by the nested MindReplyColor enum, so the file can hold only one of its three constant
     * names.
     */
    public static final ForgeConfigSpec.EnumValue<MindReplyColor> MIND_REPLY_COLOR;
    public static final ForgeConfigSpec.BooleanValue ENABLE_PLAYER_DEATH_DROP_RECOVERY;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HOME_PROTECTION;
    public static final ForgeConfigSpec.IntValue HOME_PROTECTION_RADIUS;

    public static final ForgeConfigSpec.BooleanValue ENABLE_WORLD_MIND_REBIRTH;
    /**
     * Typed by MindLifecycleRules.WorldRebirthMode, so only that enum's constant names are valid
     * in the file.
     */
    public static final ForgeConfigSpec.EnumValue<MindLifecycleRules.WorldRebirthMode> WORLD_MIND_REBIRTH_MODE;
    public static final ForgeConfigSpec.DoubleValue WORLD_MIND_REBIRTH_MINUTES;
    /** Legacy key; a value other than 20 overrides a default WORLD_MIND_REBIRTH_MINUTES. */
    public static final ForgeConfigSpec.DoubleValue PERMADEATH_REBIRTH_MINUTES;

    public static final ForgeConfigSpec.BooleanValue ENABLE_MIND_CONFLICT_SYSTEM;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MIND_JEALOUSY;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MIND_TERRITORIAL_CONFLICT;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MIND_CONFLICT_DIALOGUE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HOSTILE_BORDER_DEFENSE;
    public static final ForgeConfigSpec.DoubleValue CONFLICT_INTENSITY_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue CONFLICT_CORE_RADIUS;
    public static final ForgeConfigSpec.IntValue CONFLICT_WARNING_RADIUS;
    public static final ForgeConfigSpec.DoubleValue CONFLICT_TENSION_DECAY_PER_MINUTE;
    public static final ForgeConfigSpec.DoubleValue CONFLICT_TIMEOUT_MINUTES;
    public static final ForgeConfigSpec.IntValue CONFLICT_HOSTILE_THRESHOLD;
    public static final ForgeConfigSpec.IntValue CONFLICT_WAR_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue CONFLICT_TRUCE_MINIMUM_MINUTES;
    public static final ForgeConfigSpec.IntValue CONFLICT_KILL_NUTRIENTS;
    public static final ForgeConfigSpec.IntValue CONFLICT_KILL_NUTRIENT_CAP;
    public static final ForgeConfigSpec.IntValue CONFLICT_KILL_NUTRIENT_WINDOW_SECONDS;

    public static final ForgeConfigSpec.DoubleValue MIND_GIRL_FOLLOW_SPEED;
    public static final ForgeConfigSpec.IntValue MIND_GIRL_FARM_RADIUS;
    public static final ForgeConfigSpec.BooleanValue MIND_GIRL_HOSTILE_BELOW_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue MIND_GIRL_SPORE_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP;
    public static final ForgeConfigSpec.IntValue MIND_GIRL_INVENTORY_MAX_PAGES;
    public static final ForgeConfigSpec.IntValue MAX_SIMULTANEOUS_HAND_CRANKS;
    public static final ForgeConfigSpec.DoubleValue MIND_DRIVE_STRESS_PER_NUTRIENT;
    public static final ForgeConfigSpec.DoubleValue MIND_DRIVE_MAX_STRESS_SU;

    public static final ForgeConfigSpec.BooleanValue ENABLE_METAMORPHOSIS;
    public static final ForgeConfigSpec.IntValue METAMORPHOSIS_AFFECTION_REQ;
    public static final ForgeConfigSpec.DoubleValue METAMORPHOSIS_COCOON_HEALTH;
    public static final ForgeConfigSpec.DoubleValue METAMORPHOSIS_COCOON_MINUTES;

    public static final ForgeConfigSpec.BooleanValue PROTO_HOSTILE_BELOW_THRESHOLD;
    public static final ForgeConfigSpec.BooleanValue PROTO_PROVOCATION_PURSUIT_ENABLED;
    public static final ForgeConfigSpec.IntValue PROTO_PURSUIT_MAX_UNITS;
    public static final ForgeConfigSpec.IntValue PROTO_PURSUIT_INTERVAL_SECONDS;

    public static final ForgeConfigSpec.BooleanValue ENABLE_SPORE_MOUNTS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MOUNT_SKILLS;

    public static final ForgeConfigSpec.BooleanValue ENABLE_STRATEGIC_WAR_THEATER;
    public static final ForgeConfigSpec.BooleanValue ENABLE_WAR_AI_STRATEGY;
    public static final ForgeConfigSpec.IntValue WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT;
    public static final ForgeConfigSpec.IntValue WAR_RECOVERY_GRACE_SECONDS;
    public static final ForgeConfigSpec.IntValue WAR_RECOVERY_SAFE_RADIUS;
    public static final ForgeConfigSpec.IntValue WAR_CALAMITY_COOLDOWN_MINUTES;
    public static final ForgeConfigSpec.IntValue WAR_SUPPLY_LINK_DISTANCE;
    public static final ForgeConfigSpec.IntValue WAR_MAX_ACTIVE_FRONTS_PER_CAMPAIGN;
    public static final ForgeConfigSpec.IntValue WAR_NODE_CAPTURE_SECONDS;
    /**
     * Declared as a list of Integer because defineList checks each element on its own through the
     * validator given at the define.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends Integer>> WAR_MILITARY_NUTRIENT_THRESHOLDS;
    public static final ForgeConfigSpec.DoubleValue WAR_BREAK_TRUCE_PENALTY_MULTIPLIER;
    public static final ForgeConfigSpec.IntValue WAR_AI_MAX_REQUESTS_PER_HOUR;
    public static final ForgeConfigSpec.IntValue WAR_AI_TOKEN_BUDGET_PER_HOUR;

    public static final ForgeConfigSpec.IntValue DEFAULT_UNIT_BASE_COST;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> UNIT_BASE_COSTS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> UNIT_TACTICAL_ROLE_OVERRIDES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ALLOWED_SUMMONS;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> PROTO_PURSUIT_UNITS;
    public static final ForgeConfigSpec.IntValue COST_CALAMITY_BASE;
    public static final ForgeConfigSpec.IntValue CALAMITY_NUTRIENT_PER_BIOMASS;
    public static final ForgeConfigSpec.IntValue CALAMITY_WOMB_MINIMUM_NUTRIENTS;
    public static final ForgeConfigSpec.IntValue CALAMITY_COOLDOWN_MINUTES;

    public static final ForgeConfigSpec.IntValue UI_POS_X;
    public static final ForgeConfigSpec.IntValue UI_POS_Y;
    public static final ForgeConfigSpec.BooleanValue HIDE_MOUNT_IN_FIRST_PERSON;

    /** The colour of a mind's replies; a mind without an override follows the global default. */
    public enum MindReplyColor {
        /**
         * The config file stores the constant by name, so renaming a constant makes a saved choice
         * unreadable as that colour.
         */
        LIGHT_PURPLE,
        AQUA,
        GOLD
    }

    static {
        // One builder collects every section. Each push below is closed by a pop before the next
        // section opens; a missing pop would nest the following sections inside the open one and
        // change every later key path.
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();

        // Keys defined until the matching pop live under the General section of the file.
        builder.push("General");
        // Each translation key follows "spore_ai.configuration.<section>.<key>", repeating the
        // pushed section name and the key, so the two must change together.
        INITIAL_INFECTION_POINTS = builder.comment("Nutrients a new mind and a new player start with.")
                .translation("spore_ai.configuration.General.initialInfectionPoints")
                .defineInRange("initialInfectionPoints", 100, 0, 1_000_000);
        MAX_MIND_COUNT = builder.comment("Maximum number of minds in one world.")
                .translation("spore_ai.configuration.General.maxMindCount")
                .defineInRange("maxMindCount", 8, 1, 64);
        // Default 500, range 0 to 1,000,000. At 0 no overdraft is allowed, so a mind's nutrients
        // may not go below zero.
        MAX_OVERDRAFT_POINTS = builder.comment("How far below zero a mind's nutrients may go.")
                .translation("spore_ai.configuration.General.maxOverdraftPoints")
                .defineInRange("maxOverdraftPoints", 500, 0, 1_000_000);
        // The lower bound of 1 means a mind always has at least one life. With the default 3, the
        // third death is the permanent one.
        MAX_REVIVE_COUNT = builder.comment("Lives a mind has; its last death is permanent.")
                .translation("spore_ai.configuration.General.maxReviveCount")
                .defineInRange("maxReviveCount", 3, 1, 100);
        AUTO_CREATE_PROTO = builder.comment("Create the first mind's Proto automatically when none exists.")
                .translation("spore_ai.configuration.General.autoCreateProto")
                .define("autoCreateProto", true);
        ENABLE_MULTIPLAYER = builder.comment("Let several players each own and talk to their own mind.")
                .translation("spore_ai.configuration.General.enableMultiplayer")
                .define("enableMultiplayer", false);
        ENABLE_SUMMON = builder.comment("Let minds summon Spore units.")
                .translation("spore_ai.configuration.General.enableSummon")
                .define("enableSummon", true);
        AFFECTION_AFFECTS_SUMMON = builder.comment("Affection changes what a mind is willing to summon.")
                .translation("spore_ai.configuration.General.affectionAffectsSummon")
                .define("affectionAffectsSummon", true);
        AFFECTION_AFFECTS_TRACKING = builder.comment("Affection changes how closely a mind tracks its player.")
                .translation("spore_ai.configuration.General.affectionAffectsTracking")
                .define("affectionAffectsTracking", true);
        // The range -100 to 200 equals the clamp HiveAffection.set applies, so any positive
        // setting in range can be reached by some affection.
        YANDERE_AFFECTION_THRESHOLD = builder.comment("Affection from which a mind turns possessive; 0 or less disables it.")
                .translation("spore_ai.configuration.General.yandereAffectionThreshold")
                .defineInRange("yandereAffectionThreshold", 150, -100, 200);
        // Shares the -100 to 200 affection scale. At the default 100, a player needs twice the
        // neutral affection of 50 before Spore units leave them alone.
        SPORE_IMMUNITY_AFFECTION_THRESHOLD = builder.comment("Affection from which Spore units leave the player alone.")
                .translation("spore_ai.configuration.General.sporeImmunityAffectionThreshold")
                .defineInRange("sporeImmunityAffectionThreshold", 100, -100, 200);
        PERSONALITY = builder.comment("Legacy personality template for minds that have none of their own.")
                .translation("spore_ai.configuration.General.personality")
                .define("personality", "");
        // defineEnum stores the constant's name. HYBRID is used when the file has no entry.
        AI_PROFILE_PERMISSION_MODE = builder.comment("Who may change a mind's AI profile.")
                .translation("spore_ai.configuration.General.aiProfilePermissionMode")
                .defineEnum("aiProfilePermissionMode", MindAIProfilePermissionMode.HYBRID);
        ENABLE_PLAYER_DEATH_DROP_RECOVERY = builder.comment("A mind keeps its player's drops safe after death.")
                .translation("spore_ai.configuration.General.enablePlayerDeathDropRecovery")
                .define("enablePlayerDeathDropRecovery", true);
        ENABLE_HOME_PROTECTION = builder.comment("Spore units stay away from a player's home.")
                .translation("spore_ai.configuration.General.enableHomeProtection")
                .define("enableHomeProtection", true);
        // Default 32 blocks, allowed from 4 to 256.
        HOME_PROTECTION_RADIUS = builder.comment("Radius of a protected home in blocks.")
                .translation("spore_ai.configuration.General.homeProtectionRadius")
                .defineInRange("homeProtectionRadius", 32, 4, 256);
        ENABLE_WORLD_MIND_REBIRTH = builder.comment("A new mind may be born in the world after one is lost.")
                .translation("spore_ai.configuration.General.enableWorldMindRebirth")
                .define("enableWorldMindRebirth", true);
        WORLD_MIND_REBIRTH_MODE = builder.comment("Which lost minds a world rebirth replaces.")
                .translation("spore_ai.configuration.General.worldMindRebirthMode")
                .defineEnum("worldMindRebirthMode", MindLifecycleRules.WorldRebirthMode.REPLACE_PERMADEAD);
        // The upper bound of 10,080 minutes is seven days (10,080 / 60 / 24 = 7). A setting of 0
        // is allowed.
        WORLD_MIND_REBIRTH_MINUTES = builder.comment("Minutes before a world rebirth.")
                .translation("spore_ai.configuration.General.worldMindRebirthMinutes")
                .defineInRange("worldMindRebirthMinutes", 20.0D, 0.0D, 10_080.0D);
        // Same bounds and default as worldMindRebirthMinutes, so an untouched legacy key stays at
        // 20 and leaves the new key in charge.
        PERMADEATH_REBIRTH_MINUTES = builder.comment("Legacy: minutes before a permanently dead mind is reborn.")
                .translation("spore_ai.configuration.General.permadeathRebirthMinutes")
                .defineInRange("permadeathRebirthMinutes", 20.0D, 0.0D, 10_080.0D);
        // Closes General so the conflict keys start a new top-level section.
        builder.pop();

        // Tension settings on a 1 to 100 scale, plus the kill-nutrient absorption limits.
        builder.push("Mind_Conflict");
        ENABLE_MIND_CONFLICT_SYSTEM = builder.comment("Minds form relations with each other and may come into conflict.")
                .translation("spore_ai.configuration.Mind_Conflict.enableMindConflictSystem")
                .define("enableMindConflictSystem", true);
        ENABLE_MIND_JEALOUSY = builder.comment("Minds grow jealous of a player's time with other minds.")
                .translation("spore_ai.configuration.Mind_Conflict.enableMindJealousy")
                .define("enableMindJealousy", true);
        ENABLE_MIND_TERRITORIAL_CONFLICT = builder.comment("Minds resent other minds' units near their core.")
                .translation("spore_ai.configuration.Mind_Conflict.enableMindTerritorialConflict")
                .define("enableMindTerritorialConflict", true);
        ENABLE_MIND_CONFLICT_DIALOGUE = builder.comment("Minds speak about their conflicts.")
                .translation("spore_ai.configuration.Mind_Conflict.enableMindConflictDialogue")
                .define("enableMindConflictDialogue", true);
        ENABLE_HOSTILE_BORDER_DEFENSE = builder.comment("Hostile minds defend their border with their units.")
                .translation("spore_ai.configuration.Mind_Conflict.enableHostileBorderDefense")
                .define("enableHostileBorderDefense", true);
        // Range 0 to 10. At 0 every tension change is scaled to nothing; at the default 1.0
        // changes apply unscaled.
        CONFLICT_INTENSITY_MULTIPLIER = builder.comment("Multiplier on every tension change.")
                .translation("spore_ai.configuration.Mind_Conflict.conflictIntensityMultiplier")
                .defineInRange("conflictIntensityMultiplier", 1.0D, 0.0D, 10.0D);
        // Default territory radius 48 blocks, allowed from 1 to 512.
        CONFLICT_CORE_RADIUS = builder.comment("Radius around a mind's core that counts as its territory.")
                .translation("spore_ai.configuration.Mind_Conflict.conflictCoreRadius")
                .defineInRange("conflictCoreRadius", 48, 1, 512);
        // Default warning radius 96 blocks, twice the default core radius, allowed from 1 to
        // 1,024. The spec checks each radius against its own range only.
        CONFLICT_WARNING_RADIUS = builder.comment("Radius around a core where intruders are warned.")
                .translation("spore_ai.configuration.Mind_Conflict.conflictWarningRadius")
                .defineInRange("conflictWarningRadius", 96, 1, 1024);
        // At the default 1.0 per minute, a tension of 60 falls to 0 after 60 quiet minutes.
        CONFLICT_TENSION_DECAY_PER_MINUTE = builder.comment("Tension lost each minute without incidents.")
                .translation("spore_ai.configuration.Mind_Conflict.conflictTensionDecayPerMinute")
                .defineInRange("conflictTensionDecayPerMinute", 1.0D, 0.0D, 100.0D);
        // The lower bound of 1.0 keeps the timeout above zero.
        CONFLICT_TIMEOUT_MINUTES = builder.comment("Minutes without incidents after which a conflict ends.")
                .translation("spore_ai.configuration.Mind_Conflict.conflictTimeoutMinutes")
                .defineInRange("conflictTimeoutMinutes", 30.0D, 1.0D, 10_080.0D);
        // Hostile from 60 by default; open conflict follows at 85 on the same 1 to 100 scale.
        CONFLICT_HOSTILE_THRESHOLD = builder.comment("Tension from which two minds are hostile.")
                .translation("spore_ai.configuration.Mind_Conflict.conflictHostileThreshold")
                .defineInRange("conflictHostileThreshold", 60, 1, 100);
        CONFLICT_WAR_THRESHOLD = builder.comment("Tension from which two minds are in open conflict.")
                .translation("spore_ai.configuration.Mind_Conflict.conflictWarThreshold")
                .defineInRange("conflictWarThreshold", 85, 1, 100);
        // Default 10 minutes; 0 allows a truce with no minimum length.
        CONFLICT_TRUCE_MINIMUM_MINUTES = builder.comment("Shortest truce in minutes.")
                .translation("spore_ai.configuration.Mind_Conflict.conflictTruceMinimumMinutes")
                .defineInRange("conflictTruceMinimumMinutes", 10.0D, 0.0D, 10_080.0D);
        // At the defaults, 5 nutrients per kill and a cap of 100 per 300-second window mean 20
        // kills fill the cap within five minutes.
        CONFLICT_KILL_NUTRIENTS = builder.comment("Nutrients a mind absorbs for an enemy mind's unit killed; 0 disables.")
                .translation("spore_ai.configuration.Mind_Conflict.conflictKillNutrients")
                .defineInRange("conflictKillNutrients", 5, 0, 1_000_000);
        CONFLICT_KILL_NUTRIENT_CAP = builder.comment("Most nutrients absorbed from kills in one window; 0 disables.")
                .translation("spore_ai.configuration.Mind_Conflict.conflictKillNutrientCap")
                .defineInRange("conflictKillNutrientCap", 100, 0, 1_000_000);
        // The lower bound of 1 second keeps the window length above zero.
        CONFLICT_KILL_NUTRIENT_WINDOW_SECONDS = builder.comment("Length of the kill absorption window in seconds.")
                .translation("spore_ai.configuration.Mind_Conflict.conflictKillNutrientWindowSeconds")
                .defineInRange("conflictKillNutrientWindowSeconds", 300, 1, 86_400);
        // Closes Mind_Conflict.
        builder.pop();

        // Keys for a mind in human form: movement, farming, damage taken from Spore units, storage
        // and mechanical drives.
        builder.push("Mind_Girl");
        // Default 1.25, allowed from 0.1 to 4.0.
        MIND_GIRL_FOLLOW_SPEED = builder.comment("Speed at which a humanized mind follows her player.")
                .translation("spore_ai.configuration.Mind_Girl.mindGirlFollowSpeed")
                .defineInRange("mindGirlFollowSpeed", 1.25D, 0.1D, 4.0D);
        MIND_GIRL_FARM_RADIUS = builder.comment("Radius of the area a humanized mind farms.")
                .translation("spore_ai.configuration.Mind_Girl.mindGirlFarmRadius")
                .defineInRange("mindGirlFarmRadius", 8, 1, 32);
        MIND_GIRL_HOSTILE_BELOW_THRESHOLD = builder.comment("A humanized mind turns on a player whose affection falls below the threshold.")
                .translation("spore_ai.configuration.Mind_Girl.mindGirlHostileBelowThreshold")
                .define("mindGirlHostileBelowThreshold", true);
        // Range 0 to 1. At the default 0.4, a 10-damage Spore hit becomes 4; at 0 such damage is
        // removed.
        MIND_GIRL_SPORE_DAMAGE_MULTIPLIER = builder.comment("Multiplier on damage a humanized mind takes from Spore units.")
                .translation("spore_ai.configuration.Mind_Girl.mindGirlSporeDamageMultiplier")
                .defineInRange("mindGirlSporeDamageMultiplier", 0.4D, 0.0D, 1.0D);
        // A fraction of max health. At the default 0.15, a mind with 40 max health takes at most 6
        // from one Spore hit.
        MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP = builder.comment("Most damage one Spore hit may deal, as a fraction of max health.")
                .translation("spore_ai.configuration.Mind_Girl.mindGirlSporeDirectDamageCap")
                .defineInRange("mindGirlSporeDirectDamageCap", 0.15D, 0.0D, 1.0D);
        // With 9 slots a page, the range 1 to 6 allows 9 to 54 slots. The default 3 gives 27.
        MIND_GIRL_INVENTORY_MAX_PAGES = builder.comment("Most inventory pages (9 slots each) a humanized mind can unlock with Mind Storage Modules.")
                .translation("spore_ai.configuration.Mind_Girl.mindGirlInventoryMaxPages")
                .defineInRange("mindGirlInventoryMaxPages", 3, 1, 6);
        MAX_SIMULTANEOUS_HAND_CRANKS = builder.comment("Most hand cranks one humanized mind turns at once.")
                .translation("spore_ai.configuration.Mind_Girl.maxSimultaneousHandCranks")
                .defineInRange("maxSimultaneousHandCranks", 4, 1, 64);
        // At the defaults, 256 stress units per nutrient and a 2,048 cap mean the cap equals 8
        // nutrients' worth of stress (2,048 / 256 = 8).
        MIND_DRIVE_STRESS_PER_NUTRIENT = builder.comment("Stress units a mind resonance drive gives for one nutrient.")
                .translation("spore_ai.configuration.Mind_Girl.mindDriveStressPerNutrient")
                .defineInRange("mindDriveStressPerNutrient", 256.0D, 1.0D, 1_000_000.0D);
        // The lower bound of 1.0 keeps a drive's cap above zero.
        MIND_DRIVE_MAX_STRESS_SU = builder.comment("Most stress units one mind resonance drive provides.")
                .translation("spore_ai.configuration.Mind_Girl.mindDriveMaxStressSu")
                .defineInRange("mindDriveMaxStressSu", 2048.0D, 1.0D, 1_000_000.0D);
        // Closes Mind_Girl.
        builder.pop();

        builder.push("Metamorphosis");
        ENABLE_METAMORPHOSIS = builder.comment("A mind may take a human form.")
                .translation("spore_ai.configuration.Metamorphosis.enableMetamorphosis")
                .define("enableMetamorphosis", true);
        // Uses the same -100 to 200 affection scale as HiveAffection, with default 100.
        METAMORPHOSIS_AFFECTION_REQ = builder.comment("Affection a mind needs for metamorphosis.")
                .translation("spore_ai.configuration.Metamorphosis.metamorphosisAffectionReq")
                .defineInRange("metamorphosisAffectionReq", 100, -100, 200);
        METAMORPHOSIS_COCOON_HEALTH = builder.comment("Max health of the metamorphosis cocoon.")
                .translation("spore_ai.configuration.Metamorphosis.metamorphosisCocoonHealth")
                .defineInRange("metamorphosisCocoonHealth", 200.0D, 1.0D, 10_000.0D);
        // Range 0 to 1,440 minutes, which is one day; 0 allows a cocoon with no waiting time.
        METAMORPHOSIS_COCOON_MINUTES = builder.comment("Minutes a mind stays in its cocoon.")
                .translation("spore_ai.configuration.Metamorphosis.metamorphosisCocoonMinutes")
                .defineInRange("metamorphosisCocoonMinutes", 5.0D, 0.0D, 1440.0D);
        builder.pop();

        builder.push("Proto_Pursuit");
        PROTO_HOSTILE_BELOW_THRESHOLD = builder.comment("A Proto turns on a player whose affection falls below the threshold.")
                .translation("spore_ai.configuration.Proto_Pursuit.protoHostileBelowThreshold")
                .define("protoHostileBelowThreshold", true);
        PROTO_PROVOCATION_PURSUIT_ENABLED = builder.comment("A provoked Proto sends units after the player.")
                .translation("spore_ai.configuration.Proto_Pursuit.protoProvocationPursuitEnabled")
                .define("protoProvocationPursuitEnabled", true);
        // At the defaults, a pursuit sends at most 4 units, one wave every 30 seconds.
        PROTO_PURSUIT_MAX_UNITS = builder.comment("Most units one pursuit sends.")
                .translation("spore_ai.configuration.Proto_Pursuit.protoPursuitMaxUnits")
                .defineInRange("protoPursuitMaxUnits", 4, 1, 64);
        PROTO_PURSUIT_INTERVAL_SECONDS = builder.comment("Seconds between pursuit waves.")
                .translation("spore_ai.configuration.Proto_Pursuit.protoPursuitIntervalSeconds")
                .defineInRange("protoPursuitIntervalSeconds", 30, 1, 3600);
        // Closes Proto_Pursuit.
        builder.pop();

        builder.push("Mounts");
        ENABLE_SPORE_MOUNTS = builder.comment("Players may ride Spore units.")
                .translation("spore_ai.configuration.Mounts.enableSporeMounts")
                .define("enableSporeMounts", true);
        ENABLE_MOUNT_SKILLS = builder.comment("Ridden Spore units may use their skills.")
                .translation("spore_ai.configuration.Mounts.enableMountSkills")
                .define("enableMountSkills", true);
        // Closes Mounts before the War section opens.
        builder.pop();

        builder.push("War");
        ENABLE_STRATEGIC_WAR_THEATER = builder.comment("Hostile minds wage wars over territory.")
                .translation("spore_ai.configuration.War.enableStrategicWarTheater")
                .define("enableStrategicWarTheater", true);
        ENABLE_WAR_AI_STRATEGY = builder.comment("Minds ask the AI model for their war strategy.")
                .translation("spore_ai.configuration.War.enableWarAiStrategy")
                .define("enableWarAiStrategy", true);
        WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT = builder.comment("Most loaded units of one side on one front.")
                .translation("spore_ai.configuration.War.warMaxLoadedUnitsPerSidePerFront")
                .defineInRange("warMaxLoadedUnitsPerSidePerFront", 24, 1, 512);
        // Default 300 seconds, or five minutes; 0 allows no grace period.
        WAR_RECOVERY_GRACE_SECONDS = builder.comment("Seconds a recovering mind is safe from new attacks.")
                .translation("spore_ai.configuration.War.warRecoveryGraceSeconds")
                .defineInRange("warRecoveryGraceSeconds", 300, 0, 86_400);
        // Range 0 to 512; 0 turns the safe zone off.
        WAR_RECOVERY_SAFE_RADIUS = builder.comment("Radius around a recovering core that enemies must leave; 0 disables.")
                .translation("spore_ai.configuration.War.warRecoverySafeRadius")
                .defineInRange("warRecoverySafeRadius", 48, 0, 512);
        // The war cooldown, 30 minutes by default, is half the peace cooldown of 60 minutes in
        // Economy_Costs. DeploymentPurpose.WAR names the war cooldown and PERSONAL the personal
        // one.
        WAR_CALAMITY_COOLDOWN_MINUTES = builder.comment("Minutes between calamities a mind raises during a war.")
                .translation("spore_ai.configuration.War.warCalamityCooldownMinutes")
                .defineInRange("warCalamityCooldownMinutes", 30, 0, 10_080);
        // Default 128 blocks; the lower bound of 8 keeps links from collapsing to nothing.
        WAR_SUPPLY_LINK_DISTANCE = builder.comment("Farthest distance in blocks between two nodes that still supply each other.")
                .translation("spore_ai.configuration.War.warSupplyLinkDistance")
                .defineInRange("warSupplyLinkDistance", 128, 8, 1024);
        WAR_MAX_ACTIVE_FRONTS_PER_CAMPAIGN = builder.comment("Most fronts one war campaign keeps open.")
                .translation("spore_ai.configuration.War.warMaxActiveFrontsPerCampaign")
                .defineInRange("warMaxActiveFrontsPerCampaign", 3, 1, 16);
        // Default 120 seconds, allowed from 5 to 3,600.
        WAR_NODE_CAPTURE_SECONDS = builder.comment("Seconds an unopposed, supplied attacker needs to capture a node.")
                .translation("spore_ai.configuration.War.warNodeCaptureSeconds")
                .defineInRange("warNodeCaptureSeconds", 120, 5, 3600);
        // The validator checks each element alone and accepts only an Integer of at least 0. The
        // default gives tier 1 at 20 nutrients and tier 5 at 2,000.
        WAR_MILITARY_NUTRIENT_THRESHOLDS = builder.comment("Nutrients a mind needs for military tiers 1 to 5, lowest first.")
                .translation("spore_ai.configuration.War.warMilitaryNutrientThresholds")
                .defineList("warMilitaryNutrientThresholds", List.of(20, 200, 500, 1000, 2000),
                        entry -> entry instanceof Integer value && value >= 0);
        // The lower bound of 1.0 means a truce-breaking war is never scaled below an ordinary
        // declaration. The default raises it by half.
        WAR_BREAK_TRUCE_PENALTY_MULTIPLIER = builder.comment("Declaration multiplier of a war that breaks a truce.")
                .translation("spore_ai.configuration.War.warBreakTrucePenaltyMultiplier")
                .defineInRange("warBreakTrucePenaltyMultiplier", 1.5D, 1.0D, 10.0D);
        // At the defaults, 24,000 tokens spread over 12 requests allows about 2,000 tokens per
        // request. A setting of 0 removes that limit.
        WAR_AI_MAX_REQUESTS_PER_HOUR = builder.comment("AI war strategy requests one mind may make per hour; 0 means no limit.")
                .translation("spore_ai.configuration.War.warAiMaxRequestsPerHour")
                .defineInRange("warAiMaxRequestsPerHour", 12, 0, 1000);
        WAR_AI_TOKEN_BUDGET_PER_HOUR = builder.comment("Estimated AI tokens one mind's war strategy may use per hour; 0 means no limit.")
                .translation("spore_ai.configuration.War.warAiTokenBudgetPerHour")
                .defineInRange("warAiTokenBudgetPerHour", 24_000, 0, 10_000_000);
        // Called before the pop, so whatever WarCoreRaidConfig defines on this builder is placed
        // inside the War section.
        WarCoreRaidConfig.register(builder);
        // Closes War, including anything registered by WarCoreRaidConfig.
        builder.pop();

        builder.push("Economy_Costs");
        // The lower bound of 1 means a unit that falls back to this cost is never free. Default
        // 20.
        DEFAULT_UNIT_BASE_COST = builder.comment("Nutrient cost of a unit with no cost of its own.")
                .translation("spore_ai.configuration.Economy_Costs.defaultUnitBaseCost")
                .defineInRange("defaultUnitBaseCost", 20, 1, 1_000_000);
        // The validator checks only that each entry is a String, so the "<entity id>=<nutrients>"
        // form is not checked here. Default empty.
        UNIT_BASE_COSTS = builder.comment("Unit costs as \"<entity id>=<nutrients>\".")
                .translation("spore_ai.configuration.Economy_Costs.unitBaseCosts")
                .defineList("unitBaseCosts", List.of(), entry -> entry instanceof String);
        // Same string-only validation as unitBaseCosts. Default empty.
        UNIT_TACTICAL_ROLE_OVERRIDES = builder.comment("Tactical roles given to units, as \"<entity id>=<role>\".")
                .translation("spore_ai.configuration.Economy_Costs.unitTacticalRoleOverrides")
                .defineList("unitTacticalRoleOverrides", List.of(), entry -> entry instanceof String);
        // Default empty list; each element must be a String.
        ALLOWED_SUMMONS = builder.comment("Entity ids of the units minds may summon and deploy.")
                .translation("spore_ai.configuration.Economy_Costs.allowedSummons")
                .defineList("allowedSummons", List.of(), entry -> entry instanceof String);
        // Defaults to four Spore unit ids, each checked only for being a String.
        PROTO_PURSUIT_UNITS = builder.comment("Entity ids of the units a Proto sends in pursuit.")
                .translation("spore_ai.configuration.Economy_Costs.protoPursuitUnits")
                .defineList("protoPursuitUnits", List.of("spore:leaper", "spore:stalker", "spore:slasher", "spore:spitter"),
                        entry -> entry instanceof String);
        // Default 1,000; 0 is allowed.
        COST_CALAMITY_BASE = builder.comment("Base nutrient cost of cultivating a calamity.")
                .translation("spore_ai.configuration.Economy_Costs.costCalamityBase")
                .defineInRange("costCalamityBase", 1000, 0, 1_000_000);
        // When passed as perBiomass to CalamityIncubationRules.growthCost, a setting of 0 makes
        // growth free and CalamityGrowthTransaction.canAdvance always true. At the default 10,
        // growing from 30 to 35 paid biomass costs 50.
        CALAMITY_NUTRIENT_PER_BIOMASS = builder.comment("Nutrients paid for each point of womb biomass.")
                .translation("spore_ai.configuration.Economy_Costs.calamityNutrientPerBiomass")
                .defineInRange("calamityNutrientPerBiomass", 10, 0, 1_000_000);
        // Default 500, allowed from 0 to 1,000,000.
        CALAMITY_WOMB_MINIMUM_NUTRIENTS = builder.comment("Nutrients a mind must keep to feed a womb.")
                .translation("spore_ai.configuration.Economy_Costs.calamityWombMinimumNutrients")
                .defineInRange("calamityWombMinimumNutrients", 500, 0, 1_000_000);
        // Default 60 minutes. The range 0 to 10,080 matches the war cooldown, so either can be set
        // from none up to seven days.
        CALAMITY_COOLDOWN_MINUTES = builder.comment("Minutes between calamities a mind raises in peace.")
                .translation("spore_ai.configuration.Economy_Costs.calamityCooldownMinutes")
                .defineInRange("calamityCooldownMinutes", 60, 0, 10_080);
        builder.pop();

        // Settings of the global AI that minds without their own provider profile use.
        builder.push("AI");
        // A blank value, the default, turns the global AI off.
        AI_API_URL = builder.comment("OpenAI-compatible chat-completions endpoint of the global AI, e.g. https://api.deepseek.com/chat/completions; blank turns the global AI off.")
                .translation("spore_ai.configuration.AI.apiUrl")
                .define("apiUrl", "");
        // Defaults to blank, which is allowed for a provider that needs no key.
        AI_API_KEY = builder.comment("API key of the global AI; kept on the server, may be blank for a provider without keys.")
                .translation("spore_ai.configuration.AI.apiKey")
                .define("apiKey", "");
        AI_MODEL = builder.comment("Model name of the global AI.")
                .translation("spore_ai.configuration.AI.model")
                .define("model", "");
        // Default 512 tokens, allowed from 16 to 8,192.
        AI_MAX_OUTPUT_TOKENS = builder.comment("Most tokens one answer may use under the global request strategy.")
                .translation("spore_ai.configuration.AI.maxOutputTokens")
                .defineInRange("maxOutputTokens", 512, 16, 8192);
        // Default LIGHT_PURPLE; a personality with its own colour takes precedence.
        MIND_REPLY_COLOR = builder.comment("Colour of a mind's replies unless its personality sets its own.")
                .translation("spore_ai.configuration.AI.mindReplyColor")
                .defineEnum("mindReplyColor", MindReplyColor.LIGHT_PURPLE);
        builder.pop();

        // Called with no section open, so the builder's path is at the root when
        // MindHumanizationConfig adds its entries.
        MindHumanizationConfig.register(builder);

        // The HUD and first-person keys sit in the same COMMON spec as the server keys, under
        // their own Client section.
        builder.push("Client");
        // Both HUD coordinates default to 10 and are allowed from 0 to 10,000.
        UI_POS_X = builder.comment("Horizontal position of the mind HUD.")
                .translation("spore_ai.configuration.Client.uiPosX")
                .defineInRange("uiPosX", 10, 0, 10_000);
        UI_POS_Y = builder.comment("Vertical position of the mind HUD.")
                .translation("spore_ai.configuration.Client.uiPosY")
                .defineInRange("uiPosY", 10, 0, 10_000);
        HIDE_MOUNT_IN_FIRST_PERSON = builder.comment("Hide a ridden Spore unit in first person.")
                .translation("spore_ai.configuration.Client.hideMountInFirstPerson")
                .define("hideMountInFirstPerson", true);
        builder.pop();

        // Must stay after the last define and pop: build() captures only the values defined so
        // far.
        SPEC = builder.build();
    }

    /**
     * Private, so the class holds only static values and is never instantiated.
     */
    private HiveConfig() {
    }

    /** The value, or the fallback while the value is null, unset or not loaded yet. */
    static <T> T valueOr(ForgeConfigSpec.ConfigValue<T> value, T fallback) {
        // A null value object returns the fallback without touching the config.
        if (value == null) return fallback;
        try {
            // Throws IllegalStateException before the file is loaded; a null result also falls
            // back.
            T configured = value.get();
            return configured == null ? fallback : configured;
        } catch (IllegalStateException ignored) {
            // Before loading, the fallback is returned instead of letting the exception reach the
            // caller.
            return fallback;
        }
    }
}
