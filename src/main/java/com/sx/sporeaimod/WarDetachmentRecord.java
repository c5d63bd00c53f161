package com.sx.sporeaimod;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A logical war detachment of one mind on one front. targetNodeId is null when there is no
 * target. Missing ids or enums throw NullPointerException, impossible strengths throw
 * IllegalArgumentException; the loader drops such tags.
 */
public record WarDetachmentRecord(
        UUID detachmentId,
        UUID sourceMindId,
        UUID campaignId,
        UUID frontId,
        List<UnitTacticalRole> roleMix,
        UUID originNodeId,
        UUID targetNodeId,
        WarDetachmentOrder order,
        int strength,
        int maxStrength,
        WarDetachmentState state,
        long lastMaterializedTick,
        long createdAtTick
) {
    public WarDetachmentRecord {
        Objects.requireNonNull(detachmentId, "detachmentId");
        Objects.requireNonNull(sourceMindId, "sourceMindId");
        Objects.requireNonNull(campaignId, "campaignId");
        Objects.requireNonNull(frontId, "frontId");
        Objects.requireNonNull(originNodeId, "originNodeId");
        Objects.requireNonNull(order, "order");
        Objects.requireNonNull(state, "state");
        roleMix = List.copyOf(roleMix);
        if (maxStrength < 0 || strength < 0 || strength > maxStrength) {
            throw new IllegalArgumentException("strength outside 0..maxStrength");
        }
    }

    /** A detachment with no strength left is destroyed. */
    public boolean isDestroyed() {
        return strength <= 0;
    }

    /** A copy with the order and target replaced; a null target clears it. */
    public WarDetachmentRecord withOrder(WarDetachmentOrder order, UUID targetNodeId) {
        return new WarDetachmentRecord(detachmentId, sourceMindId, campaignId, frontId, roleMix,
                originNodeId, targetNodeId, order, strength, maxStrength, state,
                lastMaterializedTick, createdAtTick);
    }

    public boolean belongsTo(UUID campaignId, UUID mindId) {
        return this.campaignId.equals(campaignId) && sourceMindId.equals(mindId);
    }
}
