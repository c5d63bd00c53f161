package com.sx.sporeaimod;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** A mind's army size as the core raid weakness checks see it. */
public final class MindArmyStrength {
    private MindArmyStrength() {
    }

    /** strength is the army size; complete is false when the census cannot vouch for it. */
    public record Snapshot(int strength, boolean complete) {
    }

    /**
     * Counted are the census units of the mind that do not belong to one of its counted
     * detachments, the strength of its detachments in campaigns that still exist, and its reserve
     * on fronts. complete needs a mind and a complete census.
     */
    public static Snapshot measure(UUID mindId, MindArmyCensus census, List<WarCampaignRecord> campaigns,
            List<WarFrontRecord> fronts, List<WarDetachmentRecord> detachments) {
        if (mindId == null || census == null) {
            return new Snapshot(0, false);
        }
        Set<UUID> campaignIds = new HashSet<>();
        if (campaigns != null) {
            for (WarCampaignRecord campaign : campaigns) {
                if (campaign != null) {
                    campaignIds.add(WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId()));
                }
            }
        }
        long strength = 0;
        Set<UUID> counted = new HashSet<>();
        if (detachments != null) {
            for (WarDetachmentRecord detachment : detachments) {
                if (detachment != null && mindId.equals(detachment.sourceMindId())
                        && campaignIds.contains(detachment.campaignId())) {
                    counted.add(detachment.detachmentId());
                    strength += detachment.strength();
                }
            }
        }
        for (MindArmyCensus.Unit unit : census.units()) {
            if (mindId.equals(unit.mindId()) && (unit.detachmentId() == null || !counted.contains(unit.detachmentId()))) {
                strength++;
            }
        }
        if (fronts != null) {
            for (WarFrontRecord front : fronts) {
                if (front == null) continue;
                if (mindId.equals(front.firstMindId())) strength += front.firstReserve();
                else if (mindId.equals(front.secondMindId())) strength += front.secondReserve();
            }
        }
        return new Snapshot((int) Math.min(Integer.MAX_VALUE, strength), census.complete());
    }
}
