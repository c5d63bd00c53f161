/*
 * Builds the list of campaign ids a viewer may see for a viewed mind, and resolves a requested
 * campaign against that list. A campaign is listed if the viewer may view the mind and the mind
 * fights in it, or if the opponent rules allow observing it. Ids come from the pair of minds, so
 * duplicates collapse.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/** Server-side campaign list and selection authority. */
public final class WarOverviewCampaignRules {
    private WarOverviewCampaignRules() {}

    public static List<UUID> authorizedCampaignIds(List<WarCampaignRecord> campaigns,
            UUID viewedMind, WarPlayerOrderRules.Authority authority, UUID viewer) {
        // Null input gives an empty list; the list is deduplicated, sorted in UUID order and cut
        // to the first 64.
        if (campaigns == null || viewedMind == null) return List.of();
        boolean own = WarOverviewRules.mayView(authority, viewedMind, viewer);
        return campaigns.stream().filter(campaign -> campaign != null && (
                (own && (viewedMind.equals(campaign.firstMindId()) || viewedMind.equals(campaign.secondMindId())))
                || WarOverviewRules.mayObserveOpponent(authority, viewedMind, viewer, campaign)))
                .map(campaign -> WarStrategyFactRules.campaignIdFor(
                        campaign.firstMindId(), campaign.secondMindId()))
                .distinct().sorted().limit(64L).toList();
    }

    /**
     * With no request, the first, lowest id is chosen; an empty or null list gives null.
     */
    public static UUID selectCampaign(List<UUID> authorized, UUID requested) {
        if (authorized == null || authorized.isEmpty()) return null;
        if (requested == null) return authorized.get(0);
        // Unauthorized identifiers resolve to none; no substitute is chosen.
        return authorized.contains(requested) ? requested : null;
    }
}
