package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Which war events make which side of which campaign think its strategy over. */
public final class WarStrategyEventTriggerRules {
    private WarStrategyEventTriggerRules() {
    }

    /** Why a strategy evaluation was asked for. */
    public enum Trigger {
        PERIODIC,
        PHASE_CHANGED,
        TERRITORY_CHANGED,
        MAJOR_CASUALTIES,
        PLAYER_ORDER,
        TRUCE_PROPOSED,
        SURRENDER_OFFERED
    }

    public record CampaignEventTrigger(UUID campaignId, UUID mindId, Trigger trigger) {
    }

    /**
     * The mind's territory changed hands: a TERRITORY_CHANGED trigger for the mind in every
     * campaign it fights, and with bothSides also for each opponent. A null mind (an unowned node)
     * gives none.
     */
    public static List<CampaignEventTrigger> forTerritoryChange(List<WarCampaignRecord> campaigns, UUID mindId,
                                                                boolean bothSides) {
        if (campaigns == null || mindId == null) return List.of();
        List<CampaignEventTrigger> triggers = new ArrayList<>();
        for (WarCampaignRecord campaign : campaigns) {
            UUID opponent = campaign == null ? null : campaign.opponentOf(mindId);
            if (opponent == null) continue;
            UUID campaignId = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
            triggers.add(new CampaignEventTrigger(campaignId, mindId, Trigger.TERRITORY_CHANGED));
            if (bothSides) triggers.add(new CampaignEventTrigger(campaignId, opponent, Trigger.TERRITORY_CHANGED));
        }
        return List.copyOf(triggers);
    }

    /**
     * A loaded detachment lost a unit: a MAJOR_CASUALTIES trigger for its mind only when this loss
     * destroyed it (after is null or destroyed) or brought it from above half its full strength to
     * half or less. Every other loss gives none.
     */
    public static List<CampaignEventTrigger> forLoadedDetachmentLoss(WarCampaignRecord campaign,
                                                                     WarDetachmentRecord before,
                                                                     WarDetachmentRecord after) {
        if (campaign == null || before == null || before.isDestroyed()) return List.of();
        boolean destroyed = after == null || after.isDestroyed();
        int half = before.maxStrength() / 2;
        boolean broken = after != null && before.strength() > half && after.strength() <= half;
        if (!destroyed && !broken) return List.of();
        return List.of(new CampaignEventTrigger(before.campaignId(), before.sourceMindId(), Trigger.MAJOR_CASUALTIES));
    }
}
