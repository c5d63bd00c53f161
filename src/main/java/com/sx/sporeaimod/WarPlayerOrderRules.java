package com.sx.sporeaimod;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Player war orders: their shapes, who may give them and when they stop applying. */
public final class WarPlayerOrderRules {
    private WarPlayerOrderRules() {
    }

    /** A stored order; the issuing player and the target node may be null. */
    public record Order(UUID campaignId, UUID mindId, UUID issuingPlayerId, WarPlayerAction action, UUID targetId,
                        long issuedAtTick) {
    }

    /** Who the player acts for and whether they may command it. */
    public record Authority(UUID mindId, UUID favoredPlayerId, boolean operator, boolean sourceLive,
                            boolean sourceArchived) {
    }

    /** The order is set when it was ACCEPTED and stored. */
    public record Result(Outcome outcome, Order order) {
    }

    /** WarCommandServerGateway maps every constant with a switch that has no default. */
    public enum Outcome {
        ACCEPTED,
        UNAUTHORIZED,
        INVALID_SOURCE,
        IDENTITY_MISMATCH,
        NEEDS_CLARIFICATION,
        UNKNOWN_TARGET
    }

    /** What an order's target node is to the ordering mind now. */
    public record TargetPossibility(TargetOwnership ownership, boolean capturable, boolean visible) {
    }

    public enum TargetOwnership {
        UNKNOWN,
        NEUTRAL,
        FRIENDLY,
        ENEMY,
        OTHER
    }

    /** Older than maxAgeTicks; a clock that went back never expires an order. */
    public static boolean isExpired(Order order, long now, long maxAgeTicks) {
        return order == null || now - order.issuedAtTick() > maxAgeTicks;
    }

    /**
     * The mind sees its own nodes, the ends of its campaign's fronts (contactNodeIds), and the
     * nodes of a mind it observed in the node's dimension within the last windowTicks.
     */
    public static boolean nodeVisibleToMind(TerritoryNodeRecord node, UUID mindId,
                                            List<WarObservationRecord> observations, long now, long windowTicks,
                                            Set<UUID> contactNodeIds) {
        if (node == null || mindId == null) return false;
        if (mindId.equals(node.ownerMindId())) return true;
        if (contactNodeIds != null && contactNodeIds.contains(node.nodeId())) return true;
        if (observations == null || node.ownerMindId() == null) return false;
        for (WarObservationRecord observation : observations) {
            if (observation != null && mindId.equals(observation.observerMindId())
                    && node.ownerMindId().equals(observation.subjectMindId())
                    && node.dimension().equals(observation.dimension())
                    && now - observation.lastSeenTick() >= 0L && now - observation.lastSeenTick() <= windowTicks) {
                return true;
            }
        }
        return false;
    }
}
