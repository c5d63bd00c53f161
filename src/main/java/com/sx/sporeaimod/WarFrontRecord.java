package com.sx.sporeaimod;

import java.util.UUID;

/**
 * A front between a node of the first mind and a node of the second mind. Contradictory values
 * throw IllegalArgumentException, which the loader turns into "skip this front".
 */
public record WarFrontRecord(
        UUID frontId,
        UUID firstMindId,
        UUID secondMindId,
        UUID firstNodeId,
        UUID secondNodeId,
        WarFrontStatus status,
        double control,
        int firstCommittedStrength,
        int firstReserve,
        WarFrontRecord.Objective firstObjective,
        int secondCommittedStrength,
        int secondReserve,
        WarFrontRecord.Objective secondObjective,
        long lastLoadedBattleTick,
        long lastBackgroundSimulationTick
) {
    /** A side's objective on the front, saved by name; NONE is the load fallback. */
    public enum Objective {
        NONE
    }

    public WarFrontRecord {
        if (frontId == null || firstMindId == null || secondMindId == null
                || firstNodeId == null || secondNodeId == null
                || status == null || firstObjective == null || secondObjective == null) {
            throw new IllegalArgumentException("front ids, status and objectives are required");
        }
        // A front never faces itself.
        if (firstMindId.equals(secondMindId) || firstNodeId.equals(secondNodeId)) {
            throw new IllegalArgumentException("front faces itself");
        }
        if (!Double.isFinite(control)) {
            throw new IllegalArgumentException("control is not finite");
        }
        if (firstCommittedStrength < 0 || firstReserve < 0
                || secondCommittedStrength < 0 || secondReserve < 0) {
            throw new IllegalArgumentException("negative strength or reserve");
        }
    }
}
