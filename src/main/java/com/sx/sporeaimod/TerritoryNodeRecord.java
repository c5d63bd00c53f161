package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Immutable territory node. ownerMindId is null for a neutral node, physicalAnchorId is null for
 * a deactivated core, and contestingMindId is null while nobody contests the node. Invalid values
 * throw IllegalArgumentException, which the loader turns into "skip this node".
 */
public record TerritoryNodeRecord(
        UUID nodeId,
        UUID ownerMindId,
        TerritoryNodeKind kind,
        String dimension,
        long packedPosition,
        int controlRadius,
        boolean active,
        UUID physicalAnchorId,
        int garrisonCapacity,
        int abstractReserve,
        double captureProgress,
        UUID contestingMindId,
        long createdTick,
        long lastAuthoritativeUpdateTick
) {
    public TerritoryNodeRecord {
        if (nodeId == null || kind == null) {
            throw new IllegalArgumentException("node id and kind are required");
        }
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("dimension is required");
        }
        if (controlRadius < 1) {
            throw new IllegalArgumentException("control radius below 1");
        }
        if (garrisonCapacity < 0 || abstractReserve < 0) {
            throw new IllegalArgumentException("negative garrison or reserve");
        }
        // Capture progress is the captured fraction used by WarCaptureRules.
        if (!Double.isFinite(captureProgress) || captureProgress < 0.0D || captureProgress > 1.0D) {
            throw new IllegalArgumentException("capture progress outside 0..1");
        }
    }
}
