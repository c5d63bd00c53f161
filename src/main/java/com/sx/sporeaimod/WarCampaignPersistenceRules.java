package com.sx.sporeaimod;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Plain snapshots of war campaigns for saving. The NBT keys are written and read by
 * MultiMindWorldData; this class only turns campaigns into snapshots and back.
 */
public final class WarCampaignPersistenceRules {
    private WarCampaignPersistenceRules() {
    }

    public record Snapshot(
            UUID firstMindId,
            UUID secondMindId,
            UUID declaringMindId,
            long startTick,
            WarPhase phase,
            long phaseStartTick,
            long lastMeaningfulCombatTick,
            double pressure,
            long lastPhaseChangeTick,
            long firstUnitAttackPressureTick,
            long secondUnitAttackPressureTick,
            WarCampaignRecord.SideCounters firstSideCounters,
            WarCampaignRecord.SideCounters secondSideCounters,
            int firstExhaustion,
            int secondExhaustion,
            long firstTerritorialHoldSince,
            long secondTerritorialHoldSince,
            long lastBackgroundResolutionTick
    ) {
        /** The order-independent pair key, the same one MultiMindWorldData stores the campaign under. */
        public String pairKey() {
            return MindConflictRules.pairKey(firstMindId, secondMindId);
        }
    }

    public static Snapshot snapshot(WarCampaignRecord campaign) {
        UUID first = campaign.firstMindId();
        UUID second = campaign.secondMindId();
        return new Snapshot(first, second, campaign.declaringMindId(), campaign.startTick(), campaign.phase(),
                campaign.phaseStartTick(), campaign.lastMeaningfulCombatTick(), campaign.pressure(),
                campaign.lastPhaseChangeTick(), campaign.unitAttackPressureTick(first),
                campaign.unitAttackPressureTick(second), campaign.sideCounters(first), campaign.sideCounters(second),
                campaign.exhaustion(first), campaign.exhaustion(second), campaign.territorialHoldSince(first),
                campaign.territorialHoldSince(second), campaign.lastBackgroundResolutionTick());
    }

    /**
     * Rebuilds the campaign. Corrupt values are clamped rather than rejected (see the
     * WarCampaignRecord constructor), so a snapshot with two distinct ids and a declaring mind
     * that is null or in the pair never throws.
     */
    public static WarCampaignRecord restore(Snapshot snapshot) {
        return new WarCampaignRecord(snapshot.firstMindId(), snapshot.secondMindId(), snapshot.declaringMindId(),
                snapshot.startTick(), snapshot.phase(), snapshot.phaseStartTick(),
                snapshot.lastMeaningfulCombatTick(), snapshot.pressure(), snapshot.lastPhaseChangeTick(),
                snapshot.firstUnitAttackPressureTick(), snapshot.secondUnitAttackPressureTick(),
                snapshot.firstSideCounters(), snapshot.secondSideCounters(), snapshot.firstExhaustion(),
                snapshot.secondExhaustion(), snapshot.firstTerritorialHoldSince(),
                snapshot.secondTerritorialHoldSince(), snapshot.lastBackgroundResolutionTick());
    }

    /** Snapshots ordered by pair key, the save order; null campaigns are skipped. */
    public static List<Snapshot> sortForSave(Collection<WarCampaignRecord> campaigns) {
        if (campaigns == null || campaigns.isEmpty()) return List.of();
        return campaigns.stream()
                .filter(Objects::nonNull)
                .map(WarCampaignPersistenceRules::snapshot)
                .sorted(Comparator.comparing(Snapshot::pairKey))
                .toList();
    }
}
