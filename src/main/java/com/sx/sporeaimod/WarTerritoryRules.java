package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** Pure territory rules behind WarTerritoryService: stable ids, core records and desired fronts. */
public final class WarTerritoryRules {
    private static final String CORE_NODE_NAMESPACE = "spore_ai:war_territory/core/";
    private static final String FRONT_NAMESPACE = "spore_ai:war_territory/front/";

    private WarTerritoryRules() {
    }

    /** Name-based id of a mind's core node in one dimension; stable across restarts. */
    public static UUID coreNodeId(UUID mindId, String dimension) {
        return namedId(CORE_NODE_NAMESPACE + mindId + "/" + dimension);
    }

    /** Name-based id of the front between two nodes; the order of the two nodes does not matter. */
    public static UUID frontId(UUID firstNodeId, UUID secondNodeId) {
        String a = String.valueOf(firstNodeId);
        String b = String.valueOf(secondNodeId);
        return a.compareTo(b) <= 0
                ? namedId(FRONT_NAMESPACE + a + "/" + b)
                : namedId(FRONT_NAMESPACE + b + "/" + a);
    }

    /**
     * An active CORE node owned by the mind at the given position and anchor, with no capture
     * progress or contester. Garrison, reserve and creation tick are kept from an existing record.
     */
    public static TerritoryNodeRecord coreRecord(
            TerritoryNodeRecord existing,
            UUID mindId,
            String dimension,
            long packedPosition,
            UUID physicalAnchorId,
            long now,
            int controlRadius
    ) {
        return new TerritoryNodeRecord(
                coreNodeId(mindId, dimension),
                mindId,
                TerritoryNodeKind.CORE,
                dimension,
                packedPosition,
                Math.max(1, controlRadius),
                true,
                physicalAnchorId,
                existing == null ? 0 : existing.garrisonCapacity(),
                existing == null ? 0 : existing.abstractReserve(),
                0.0D,
                null,
                existing == null ? now : existing.createdTick(),
                now
        );
    }

    /**
     * Every front that should exist. For each campaign whose pair is in conflict, a front may join
     * an active node of the first mind with an active node of the second mind in the same
     * dimension. A new front needs both nodes supplied; an existing front is kept while both nodes
     * stand, and turns DORMANT while either end is unsupplied. Candidates are taken nearest first
     * (ties by front id), at most maxActiveFronts per campaign. A kept front keeps its stored
     * values; a new one starts SCOUTING with no objectives. The result is sorted by front id.
     */
    public static List<WarFrontRecord> desiredFronts(
            Collection<TerritoryNodeRecord> nodes,
            Collection<WarCampaignRecord> campaigns,
            Set<String> conflictPairKeys,
            Set<UUID> suppliedNodeIds,
            int maxActiveFronts,
            Collection<WarFrontRecord> existingFronts
    ) {
        if (nodes == null || campaigns == null || conflictPairKeys == null || maxActiveFronts <= 0) {
            return List.of();
        }
        Set<UUID> supplied = suppliedNodeIds == null ? Set.of() : suppliedNodeIds;
        Map<UUID, WarFrontRecord> existing = new HashMap<>();
        if (existingFronts != null) {
            for (WarFrontRecord front : existingFronts) {
                if (front != null) existing.put(front.frontId(), front);
            }
        }
        List<WarFrontRecord> result = new ArrayList<>();
        Set<UUID> taken = new HashSet<>();
        for (WarCampaignRecord campaign : campaigns) {
            if (campaign == null || !conflictPairKeys.contains(
                    MindConflictRules.pairKey(campaign.firstMindId(), campaign.secondMindId()))) {
                continue;
            }
            List<Candidate> candidates = new ArrayList<>();
            for (TerritoryNodeRecord first : nodes) {
                if (!usable(first, campaign.firstMindId())) continue;
                for (TerritoryNodeRecord second : nodes) {
                    if (!usable(second, campaign.secondMindId())
                            || !first.dimension().equals(second.dimension())) continue;
                    UUID frontId = frontId(first.nodeId(), second.nodeId());
                    boolean bothSupplied = supplied.contains(first.nodeId()) && supplied.contains(second.nodeId());
                    WarFrontRecord previous = existing.get(frontId);
                    if (!bothSupplied && previous == null) continue;
                    candidates.add(new Candidate(frontId, first, second, bothSupplied, previous,
                            distanceSq(first, second)));
                }
            }
            candidates.sort(Comparator.comparingDouble(Candidate::distanceSq)
                    .thenComparing(candidate -> candidate.frontId().toString()));
            int count = 0;
            for (Candidate candidate : candidates) {
                if (count >= maxActiveFronts) break;
                if (!taken.add(candidate.frontId())) continue;
                result.add(front(campaign, candidate));
                count++;
            }
        }
        result.sort(Comparator.comparing(front -> front.frontId().toString()));
        return List.copyOf(result);
    }

    private static boolean usable(TerritoryNodeRecord node, UUID owner) {
        return node != null && node.active() && owner != null && owner.equals(node.ownerMindId());
    }

    private static WarFrontRecord front(WarCampaignRecord campaign, Candidate candidate) {
        WarFrontRecord previous = candidate.previous();
        if (previous == null) {
            return new WarFrontRecord(candidate.frontId(), campaign.firstMindId(), campaign.secondMindId(),
                    candidate.first().nodeId(), candidate.second().nodeId(), WarFrontStatus.SCOUTING, 0.0D,
                    0, 0, WarFrontRecord.Objective.NONE, 0, 0, WarFrontRecord.Objective.NONE, 0L, 0L);
        }
        // A stored front oriented the other way round has its sides swapped so that the first
        // side always belongs to the campaign's first mind.
        boolean swapped = !campaign.firstMindId().equals(previous.firstMindId());
        WarFrontStatus status = !candidate.bothSupplied() ? WarFrontStatus.DORMANT
                : previous.status() == WarFrontStatus.DORMANT ? WarFrontStatus.SCOUTING : previous.status();
        return new WarFrontRecord(candidate.frontId(), campaign.firstMindId(), campaign.secondMindId(),
                candidate.first().nodeId(), candidate.second().nodeId(), status,
                previous.control(),
                swapped ? previous.secondCommittedStrength() : previous.firstCommittedStrength(),
                swapped ? previous.secondReserve() : previous.firstReserve(),
                swapped ? previous.secondObjective() : previous.firstObjective(),
                swapped ? previous.firstCommittedStrength() : previous.secondCommittedStrength(),
                swapped ? previous.firstReserve() : previous.secondReserve(),
                swapped ? previous.firstObjective() : previous.secondObjective(),
                previous.lastLoadedBattleTick(), previous.lastBackgroundSimulationTick());
    }

    private static double distanceSq(TerritoryNodeRecord first, TerritoryNodeRecord second) {
        BlockPos a = BlockPos.m_122022_(first.packedPosition());
        BlockPos b = BlockPos.m_122022_(second.packedPosition());
        double dx = (double) a.m_123341_() - b.m_123341_();
        double dy = (double) a.m_123342_() - b.m_123342_();
        double dz = (double) a.m_123343_() - b.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }

    private static UUID namedId(String value) {
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    private record Candidate(UUID frontId, TerritoryNodeRecord first, TerritoryNodeRecord second,
            boolean bothSupplied, WarFrontRecord previous, double distanceSq) {
    }
}
