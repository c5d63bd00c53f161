package com.sx.sporeaimod;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * One core raid (or manual dispatch) task of a source mind against a target mind. knownPosition
 * is a packed block position; coreId is null until a core is found. A manual dispatch carries its
 * mode ("new" or "existing") and requested unit count; other raids carry "" and 0. Contradictory
 * values throw NullPointerException or IllegalArgumentException.
 */
public record WarCoreRaidRecord(
        UUID taskId,
        UUID sourceMindId,
        UUID targetMindId,
        UUID campaignId,
        String dimension,
        long knownPosition,
        long startedAt,
        long deadline,
        long cooldownUntil,
        WarCoreRaidRules.Phase phase,
        UUID scoutId,
        UUID coreId,
        long detectedAt,
        List<UUID> members,
        int charged,
        boolean announced,
        WarCoreRaidEndReason endReason,
        String dispatchMode,
        int requestedUnits
) {
    public WarCoreRaidRecord {
        Objects.requireNonNull(taskId, "taskId");
        Objects.requireNonNull(sourceMindId, "sourceMindId");
        Objects.requireNonNull(targetMindId, "targetMindId");
        Objects.requireNonNull(campaignId, "campaignId");
        Objects.requireNonNull(scoutId, "scoutId");
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(endReason, "endReason");
        Objects.requireNonNull(dispatchMode, "dispatchMode");
        if (dimension == null || dimension.isBlank()) {
            throw new IllegalArgumentException("dimension");
        }
        if (sourceMindId.equals(targetMindId)) {
            throw new IllegalArgumentException("source equals target");
        }
        if (charged < 0 || requestedUnits < 0) {
            throw new IllegalArgumentException("negative charge or request");
        }
        if (!dispatchMode.isEmpty() && !dispatchMode.equals("new") && !dispatchMode.equals("existing")) {
            throw new IllegalArgumentException("dispatch mode");
        }
        members = List.copyOf(members);
    }

    /** A task that has not ended; the end reason follows the phase. */
    public WarCoreRaidRecord(UUID taskId, UUID sourceMindId, UUID targetMindId, UUID campaignId,
            String dimension, long knownPosition, long startedAt, long deadline, long cooldownUntil,
            WarCoreRaidRules.Phase phase, UUID scoutId, UUID coreId, long detectedAt, List<UUID> members,
            int charged, boolean announced) {
        this(taskId, sourceMindId, targetMindId, campaignId, dimension, knownPosition, startedAt, deadline,
                cooldownUntil, phase, scoutId, coreId, detectedAt, members, charged, announced,
                WarCoreRaidEndReason.decode("", phase), "", 0);
    }

    /** SCOUTING, LOCATED and DEPLOYING tasks are active; COMPLETE and CANCELLED ones are not. */
    public boolean active() {
        return phase == WarCoreRaidRules.Phase.SCOUTING
                || phase == WarCoreRaidRules.Phase.LOCATED
                || phase == WarCoreRaidRules.Phase.DEPLOYING;
    }

    /** A cancelled copy with the given end reason (UNKNOWN for null); the cooldown is kept. */
    public WarCoreRaidRecord revoke(WarCoreRaidEndReason reason) {
        return new WarCoreRaidRecord(taskId, sourceMindId, targetMindId, campaignId, dimension, knownPosition,
                startedAt, deadline, cooldownUntil, WarCoreRaidRules.Phase.CANCELLED, scoutId, coreId, detectedAt,
                members, charged, announced, reason == null ? WarCoreRaidEndReason.UNKNOWN : reason,
                dispatchMode, requestedUnits);
    }

    /** A copy marked as a manual dispatch with the given mode and requested unit count. */
    public WarCoreRaidRecord withDispatch(String mode, int requestedUnits) {
        return new WarCoreRaidRecord(taskId, sourceMindId, targetMindId, campaignId, dimension, knownPosition,
                startedAt, deadline, cooldownUntil, phase, scoutId, coreId, detectedAt, members, charged,
                announced, endReason, mode, requestedUnits);
    }

    public boolean manualDispatch() {
        return !dispatchMode.isBlank();
    }
}
