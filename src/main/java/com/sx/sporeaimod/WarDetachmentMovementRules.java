package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/** Pure state changes of a detachment: casualties, state moves and retreat destinations. */
public final class WarDetachmentMovementRules {
    private WarDetachmentMovementRules() {
    }

    /**
     * A copy with the losses taken from strength, floored at 0. No losses return the same record;
     * a null detachment gives null.
     */
    public static WarDetachmentRecord applyCasualty(WarDetachmentRecord detachment, int losses) {
        if (detachment == null || losses <= 0 || detachment.strength() <= 0) return detachment;
        return new WarDetachmentRecord(detachment.detachmentId(), detachment.sourceMindId(),
                detachment.campaignId(), detachment.frontId(), detachment.roleMix(),
                detachment.originNodeId(), detachment.targetNodeId(), detachment.order(),
                Math.max(0, detachment.strength() - losses), detachment.maxStrength(),
                detachment.state(), detachment.lastMaterializedTick(), detachment.createdAtTick());
    }

    /**
     * A copy in the given state with lastMaterializedTick set to now; the time a RETURNING
     * detachment has been withdrawing is measured from it.
     */
    public static WarDetachmentRecord withState(WarDetachmentRecord detachment, WarDetachmentState state, long now) {
        return new WarDetachmentRecord(detachment.detachmentId(), detachment.sourceMindId(),
                detachment.campaignId(), detachment.frontId(), detachment.roleMix(),
                detachment.originNodeId(), detachment.targetNodeId(), detachment.order(),
                detachment.strength(), detachment.maxStrength(), state, now, detachment.createdAtTick());
    }

    /**
     * The origin node when it is among the supplied friendly nodes, otherwise the first supplied
     * friendly node, otherwise null.
     */
    public static UUID retreatDestination(WarDetachmentRecord detachment, List<UUID> suppliedFriendlyNodeIds) {
        if (detachment == null || suppliedFriendlyNodeIds == null || suppliedFriendlyNodeIds.isEmpty()) {
            return null;
        }
        if (suppliedFriendlyNodeIds.contains(detachment.originNodeId())) {
            return detachment.originNodeId();
        }
        for (UUID nodeId : suppliedFriendlyNodeIds) {
            if (nodeId != null) return nodeId;
        }
        return null;
    }
}
