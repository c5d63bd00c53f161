package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Which unit types a mind may deploy for a purpose. */
public final class WarDeploymentPolicy {
    private WarDeploymentPolicy() {
    }

    /** A configured unit type and whether the deployment site suits it. */
    public record Candidate(String unitId, boolean environmentCompatible) {
    }

    public record Decision(boolean allowed) {
    }

    /** The candidates evaluate allows, in input order. */
    public static List<Candidate> filterCandidates(DeploymentPurpose purpose, WarCampaignRecord campaign, int nutrients,
            List<Candidate> raw, Set<String> allowList, WarTuning tuning) {
        if (raw == null) return List.of();
        List<Candidate> legal = new ArrayList<>();
        for (Candidate candidate : raw) {
            if (evaluate(purpose, campaign, nutrients, candidate, allowList, tuning).allowed()) {
                legal.add(candidate);
            }
        }
        return List.copyOf(legal);
    }

    /** Ordinary units always; a known calamity only when the accepted strategy is CALAMITY. */
    public static boolean allowsCalamityForStrategy(String unitId, WarStrategyAction acceptedStrategy) {
        return !CalamityDeploymentService.isKnownCalamityId(unitId) || acceptedStrategy == WarStrategyAction.CALAMITY;
    }

    /**
     * A war deployment needs a campaign, a unit on the allow list that suits the site, and a
     * military tier no higher than the tier the campaign phase and the mind's nutrients reach.
     * Other purposes are not decided here and are refused.
     */
    public static Decision evaluate(DeploymentPurpose purpose, WarCampaignRecord campaign, int nutrients,
            Candidate candidate, Set<String> allowList, WarTuning tuning) {
        if (purpose != DeploymentPurpose.WAR || campaign == null || candidate == null || candidate.unitId() == null
                || !candidate.environmentCompatible() || allowList == null || !allowList.contains(candidate.unitId())) {
            return new Decision(false);
        }
        WarMilitaryTier tier = WarUnitTierCatalog.tierFor(candidate.unitId(), tuning);
        WarMilitaryTier reached = WarMilitaryTierRules.effectiveTier(campaign.phase(), nutrients, tuning);
        return new Decision(tier != WarMilitaryTier.NONE && tier.ordinal() <= reached.ordinal());
    }
}
