package com.sx.sporeaimod;

import java.util.Objects;
import java.util.UUID;

/**
 * A node transfer decided by a war outcome and waiting until the node's anchor is loaded. All
 * three ids are required and the winner never equals the loser.
 */
public record WarNodeTransferRecord(UUID nodeId, UUID winnerMindId, UUID loserMindId, long requestedTick) {
    public WarNodeTransferRecord {
        Objects.requireNonNull(nodeId, "nodeId");
        Objects.requireNonNull(winnerMindId, "winnerMindId");
        Objects.requireNonNull(loserMindId, "loserMindId");
        if (winnerMindId.equals(loserMindId)) {
            throw new IllegalArgumentException("winner equals loser");
        }
    }
}
