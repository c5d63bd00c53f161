package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;

/**
 * Supply lines of one mind in one dimension. Supply starts at the mind's active core nodes and
 * runs through chains of its active nodes that lie within the link distance of each other.
 */
public final class WarSupplyGraph {
    private WarSupplyGraph() {
    }

    /**
     * Returns the ids of the owner's active nodes in the dimension that a core reaches through
     * links, cores included. A link joins two such nodes at most linkDistance blocks apart that
     * linkAllowed accepts (from the supplied node to the next one). No core, or no input, gives an
     * empty set. The result is immutable.
     */
    public static Set<UUID> suppliedNodeIds(
            Collection<TerritoryNodeRecord> nodes,
            UUID ownerMindId,
            String dimension,
            int linkDistance,
            BiPredicate<TerritoryNodeRecord, TerritoryNodeRecord> linkAllowed
    ) {
        if (nodes == null || nodes.isEmpty() || ownerMindId == null || dimension == null) {
            return Set.of();
        }
        // Sorted by id so the walk, and therefore any predicate calls, run in a fixed order.
        List<TerritoryNodeRecord> owned = new ArrayList<>();
        for (TerritoryNodeRecord node : nodes) {
            if (node != null && node.active() && ownerMindId.equals(node.ownerMindId())
                    && dimension.equals(node.dimension())) {
                owned.add(node);
            }
        }
        owned.sort(Comparator.comparing(TerritoryNodeRecord::nodeId));
        Set<UUID> supplied = new LinkedHashSet<>();
        Deque<TerritoryNodeRecord> frontier = new ArrayDeque<>();
        for (TerritoryNodeRecord node : owned) {
            if (node.kind() == TerritoryNodeKind.CORE && supplied.add(node.nodeId())) {
                frontier.add(node);
            }
        }
        double maxDistanceSq = (double) Math.max(0, linkDistance) * Math.max(0, linkDistance);
        while (!frontier.isEmpty()) {
            TerritoryNodeRecord from = frontier.removeFirst();
            BlockPos fromPos = BlockPos.m_122022_(from.packedPosition());
            for (TerritoryNodeRecord to : owned) {
                if (supplied.contains(to.nodeId())
                        || distanceSq(fromPos, BlockPos.m_122022_(to.packedPosition())) > maxDistanceSq
                        || (linkAllowed != null && !linkAllowed.test(from, to))) {
                    continue;
                }
                supplied.add(to.nodeId());
                frontier.addLast(to);
            }
        }
        return Set.copyOf(supplied);
    }

    private static double distanceSq(BlockPos a, BlockPos b) {
        double dx = (double) a.m_123341_() - b.m_123341_();
        double dy = (double) a.m_123342_() - b.m_123342_();
        double dz = (double) a.m_123343_() - b.m_123343_();
        return dx * dx + dy * dy + dz * dz;
    }
}
