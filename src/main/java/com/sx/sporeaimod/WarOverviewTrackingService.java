/*
 * Collects the map targets a commander can track in a campaign: fronts first, placed at the
 * midpoint of their two end nodes, then the mind's own nodes and the opponent nodes it can see.
 * Fronts also feed visibility, since the nodes at either end of every campaign front count as
 * contact. selectable turns each target into a Selectable and asks the server whether its chunk is
 * loaded. Sorting by id keeps the output stable between calls.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The fronts and nodes of a campaign that a mind's commander can track. */
public final class WarOverviewTrackingService {
    /**
     * Fronts are added first, so nodes are what gets cut when a campaign has more targets.
     */
    private static final int MAX_TARGETS = 64;
    /** Sightings of the opponent this recent (five minutes) make its nodes visible. */
    private static final long VISIBILITY_WINDOW_TICKS = 6000L;

    private WarOverviewTrackingService() {
    }

    /**
     * The campaign's fronts at the middle between their two nodes, ordered by front id, then the
     * mind's own nodes and the opponent's nodes it can see, ordered by node id; at most 64.
     * Positions are block centres.
     */
    public static List<WarOverviewTrackingRules.Selectable> selectableTargets(ServerPlayer player, UUID campaignId,
                                                                               UUID mindId) {
        // Missing input, an unknown campaign or a mind outside it all yield an empty list.
        if (player == null || player.f_8924_ == null || mindId == null) return List.of();
        MinecraftServer server = player.f_8924_;
        MultiMindWorldData state = MultiMindWorldData.get(server.m_129783_());
        WarCampaignRecord campaign = state.getWarCampaignById(campaignId);
        UUID opponent = campaign == null ? null : campaign.opponentOf(mindId);
        if (opponent == null) return List.of();
        long now = server.m_129783_().m_46467_();
        Map<UUID, TerritoryNodeRecord> nodes = new HashMap<>();
        // A later node with the same id replaces an earlier one.
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) nodes.put(node.nodeId(), node);

        List<WarOverviewTrackingRules.Selectable> targets = new ArrayList<>();
        Set<UUID> contact = new HashSet<>();
        List<WarFrontRecord> fronts = new ArrayList<>(state.getWarFronts());
        // Sorting a copy leaves the world data's list untouched.
        fronts.sort(Comparator.comparing(WarFrontRecord::frontId));
        for (WarFrontRecord front : fronts) {
            if (!campaignId.equals(WarStrategyFactRules.campaignIdFor(front.firstMindId(), front.secondMindId()))) continue;
            // Both ends count as contact before the checks below, so a front skipped for a missing
            // node or differing dimensions still makes its ends visible.
            contact.add(front.firstNodeId());
            contact.add(front.secondNodeId());
            TerritoryNodeRecord first = nodes.get(front.firstNodeId());
            TerritoryNodeRecord second = nodes.get(front.secondNodeId());
            if (first == null || second == null || !first.dimension().equals(second.dimension())) continue;
            BlockPos a = BlockPos.m_122022_(first.packedPosition());
            BlockPos b = BlockPos.m_122022_(second.packedPosition());
            // Integer midpoint per axis, truncating toward zero, e.g. x of -3 and 0 gives -1, and
            // 10 and 15 gives 12.
            BlockPos middle = new BlockPos((a.m_123341_() + b.m_123341_()) / 2, (a.m_123342_() + b.m_123342_()) / 2,
                    (a.m_123343_() + b.m_123343_()) / 2);
            targets.add(selectable(server, front.frontId(), null, first.dimension(), middle));
        }
        List<WarObservationRecord> observations = state.getWarObservations();
        List<TerritoryNodeRecord> visible = new ArrayList<>();
        // HashMap order is arbitrary, hence the sort below; own nodes skip the visibility check
        // and nodes of any third mind never pass.
        for (TerritoryNodeRecord node : nodes.values()) {
            if (mindId.equals(node.ownerMindId()) || (opponent.equals(node.ownerMindId())
                    && WarPlayerOrderRules.nodeVisibleToMind(node, mindId, observations, now,
                    VISIBILITY_WINDOW_TICKS, contact))) {
                visible.add(node);
            }
        }
        visible.sort(Comparator.comparing(TerritoryNodeRecord::nodeId));
        for (TerritoryNodeRecord node : visible) {
            targets.add(selectable(server, null, node.nodeId(), node.dimension(),
                    BlockPos.m_122022_(node.packedPosition())));
        }
        // Both branches return an unmodifiable copy, e.g. 70 targets are cut to the first 64.
        return targets.size() > MAX_TARGETS ? List.copyOf(targets.subList(0, MAX_TARGETS)) : List.copyOf(targets);
    }

    private static WarOverviewTrackingRules.Selectable selectable(MinecraftServer server, UUID frontId, UUID nodeId,
                                                                  String dimension, BlockPos position) {
        // A dimension that does not parse or names no level on this server marks the target not
        // loaded instead of failing.
        ResourceLocation id = ResourceLocation.m_135820_(dimension);
        ServerLevel level = id == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
        // x and z move to the block centre; y stays at the block's bottom.
        return new WarOverviewTrackingRules.Selectable(frontId, nodeId, dimension, position.m_123341_() + 0.5D,
                position.m_123342_(), position.m_123343_() + 0.5D, level != null && level.m_46805_(position));
    }
}
