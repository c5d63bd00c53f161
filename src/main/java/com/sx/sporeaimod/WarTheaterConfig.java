package com.sx.sporeaimod;


/** Reads the strategic war theater settings of the War config section into one immutable value. */
public final class WarTheaterConfig {
    private WarTheaterConfig() {
    }

    /**
     * Theater settings at one moment. Counts and distances are at least 1; the AI limits are at
     * least 0, where 0 means no limit (WarAiBudgetRules).
     */
    public record Tuning(
            boolean enabled,
            int maxLoadedUnitsPerSidePerFront,
            int supplyLinkDistance,
            int maxActiveFrontsPerCampaign,
            int nodeCaptureSeconds,
            int aiMaxRequestsPerHour,
            long aiTokenBudgetPerHour
    ) {
        public Tuning {
            maxLoadedUnitsPerSidePerFront = Math.max(1, maxLoadedUnitsPerSidePerFront);
            supplyLinkDistance = Math.max(1, supplyLinkDistance);
            maxActiveFrontsPerCampaign = Math.max(1, maxActiveFrontsPerCampaign);
            nodeCaptureSeconds = Math.max(1, nodeCaptureSeconds);
            aiMaxRequestsPerHour = Math.max(0, aiMaxRequestsPerHour);
            aiTokenBudgetPerHour = Math.max(0L, aiTokenBudgetPerHour);
        }
    }

    /** A value that is unset or not loaded yet takes its config default. */
    public static Tuning snapshot() {
        return new Tuning(
                HiveConfig.valueOr(HiveConfig.ENABLE_STRATEGIC_WAR_THEATER, true),
                HiveConfig.valueOr(HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT, 24),
                HiveConfig.valueOr(HiveConfig.WAR_SUPPLY_LINK_DISTANCE, 128),
                HiveConfig.valueOr(HiveConfig.WAR_MAX_ACTIVE_FRONTS_PER_CAMPAIGN, 3),
                HiveConfig.valueOr(HiveConfig.WAR_NODE_CAPTURE_SECONDS, 120),
                HiveConfig.valueOr(HiveConfig.WAR_AI_MAX_REQUESTS_PER_HOUR, 12),
                HiveConfig.valueOr(HiveConfig.WAR_AI_TOKEN_BUDGET_PER_HOUR, 24_000)
        );
    }
}
