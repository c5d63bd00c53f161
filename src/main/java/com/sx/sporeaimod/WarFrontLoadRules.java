package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/** Whether a front is loaded, judged from both of its nodes without loading anything. */
public final class WarFrontLoadRules {
    private WarFrontLoadRules() {
    }

    /** Reports whether the position is in a loaded chunk of the dimension; never loads it. */
    @FunctionalInterface
    public interface ChunkProbe {
        boolean isLoaded(String dimension, long packedPosition);
    }

    /**
     * True when both front nodes are among the nodes and the probe reports each node's position
     * as loaded. A null front, node list or probe gives false.
     */
    public static boolean isFrontLoaded(WarFrontRecord front, List<TerritoryNodeRecord> nodes, ChunkProbe probe) {
        if (front == null || nodes == null || probe == null) {
            return false;
        }
        return nodeLoaded(front.firstNodeId(), nodes, probe) && nodeLoaded(front.secondNodeId(), nodes, probe);
    }

    private static boolean nodeLoaded(UUID nodeId, List<TerritoryNodeRecord> nodes, ChunkProbe probe) {
        for (TerritoryNodeRecord node : nodes) {
            if (node != null && node.nodeId().equals(nodeId)) {
                return probe.isLoaded(node.dimension(), node.packedPosition());
            }
        }
        return false;
    }
}
