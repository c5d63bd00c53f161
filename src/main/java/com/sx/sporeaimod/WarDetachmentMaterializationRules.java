package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Which logical detachments may turn into loaded units, and when. */
public final class WarDetachmentMaterializationRules {
    private WarDetachmentMaterializationRules() {
    }

    /**
     * toMaterialize lists the detachments to queue this pass; staggerOffsets holds the delay in
     * ticks for the entry at the same index.
     */
    public record MaterializationPlan(List<WarDetachmentRecord> toMaterialize, List<Long> staggerOffsets) {
    }

    /**
     * For one campaign side: up to min(batch, cap - alreadyLoaded) detachments that can still
     * field units (not destroyed, not RETURNING), in group order, the i-th delayed by i times
     * staggerTicks. No budget gives an empty plan.
     */
    public static MaterializationPlan materializationPlan(
            List<WarDetachmentRecord> group,
            int alreadyLoaded,
            int cap,
            int batch,
            long staggerTicks
    ) {
        int budget = Math.min(Math.max(0, batch), WarLoadedUnitCapRules.remainingBudget(alreadyLoaded, cap));
        if (group == null || budget <= 0) {
            return new MaterializationPlan(List.of(), List.of());
        }
        List<WarDetachmentRecord> picked = new ArrayList<>();
        List<Long> offsets = new ArrayList<>();
        for (WarDetachmentRecord detachment : group) {
            if (picked.size() >= budget) break;
            if (detachment == null || detachment.isDestroyed()
                    || detachment.state() == WarDetachmentState.RETURNING) continue;
            offsets.add(picked.size() * Math.max(0L, staggerTicks));
            picked.add(detachment);
        }
        return new MaterializationPlan(List.copyOf(picked), List.copyOf(offsets));
    }

    /** The queued ids whose detachment still exists and is not destroyed. */
    public static Collection<UUID> prunePendingArrivals(Collection<UUID> queuedIds, List<WarDetachmentRecord> detachments) {
        if (queuedIds == null || queuedIds.isEmpty() || detachments == null) return Set.of();
        Set<UUID> live = new HashSet<>();
        for (WarDetachmentRecord detachment : detachments) {
            if (detachment != null && !detachment.isDestroyed()) live.add(detachment.detachmentId());
        }
        Set<UUID> kept = new HashSet<>();
        for (UUID id : queuedIds) {
            if (live.contains(id)) kept.add(id);
        }
        return Set.copyOf(kept);
    }

    /**
     * True when the detachment is neither destroyed nor RETURNING, its front is given, matches it
     * and has both ends loaded, and its origin node is an active, supplied node of the source
     * mind whose position is loaded.
     */
    public static boolean isMaterializable(
            WarDetachmentRecord detachment,
            WarFrontRecord front,
            List<TerritoryNodeRecord> nodes,
            Set<UUID> suppliedOriginNodeIds,
            WarFrontLoadRules.ChunkProbe probe
    ) {
        if (detachment == null || front == null || nodes == null || probe == null
                || detachment.isDestroyed() || detachment.state() == WarDetachmentState.RETURNING
                || !front.frontId().equals(detachment.frontId())
                || !WarFrontLoadRules.isFrontLoaded(front, nodes, probe)) {
            return false;
        }
        for (TerritoryNodeRecord node : nodes) {
            if (node != null && node.nodeId().equals(detachment.originNodeId())) {
                return node.active() && detachment.sourceMindId().equals(node.ownerMindId())
                        && suppliedOriginNodeIds != null && suppliedOriginNodeIds.contains(node.nodeId())
                        && probe.isLoaded(node.dimension(), node.packedPosition());
            }
        }
        return false;
    }
}
