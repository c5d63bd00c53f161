package com.sx.sporeaimod;

import java.util.List;
import java.util.ListIterator;
import java.util.UUID;

/**
 * Rules for the node transfers a war outcome decides: whether a node moves at once, is deferred
 * until its anchor block is loaded, or is dropped, and how pending transfers follow mind
 * retirement and migration.
 */
public final class WarNodeTransferRules {
    private WarNodeTransferRules() {
    }

    /**
     * What the caller knows about a node's anchor block entity at outcome time. The three values
     * are the block entity's own node id, kind and owner (null when unbound); loaded says whether
     * the anchor's chunk is loaded.
     */
    public record AnchorFacts(UUID anchorNodeId, TerritoryNodeKind anchorKind, UUID anchorOwner, boolean loaded) {
    }

    public enum Step {
        /** The node is gone or no longer the loser's: nothing to do. */
        SKIP,
        /** The anchor contradicts the node, or the node cannot be transferred: nothing to do. */
        REJECT,
        /** The anchor is loaded and agrees: the node changes owner now. */
        COMPLETE_NOW,
        /** The anchor is not known or not loaded: a pending transfer is stored. */
        DEFER
    }

    public enum SettlementKind {
        NONE,
        REJECT,
        COMPLETE
    }

    public record Settlement(SettlementKind kind, TerritoryNodeRecord node) {
    }

    /** Removes the pending transfers won or lost by the mind; returns how many were removed. */
    public static int sweepForMind(List<WarNodeTransferRecord> pending, UUID mindId) {
        if (pending == null || mindId == null) return 0;
        int before = pending.size();
        pending.removeIf(transfer -> transfer != null
                && (mindId.equals(transfer.winnerMindId()) || mindId.equals(transfer.loserMindId())));
        return before - pending.size();
    }

    /**
     * Re-points source to target as winner and loser. A transfer whose winner and loser become the
     * same mind is dropped. Returns how many entries were rewritten or dropped.
     */
    public static int migrateMindId(List<WarNodeTransferRecord> pending, UUID source, UUID target) {
        if (pending == null || source == null || target == null || source.equals(target)) return 0;
        int changed = 0;
        ListIterator<WarNodeTransferRecord> iterator = pending.listIterator();
        while (iterator.hasNext()) {
            WarNodeTransferRecord transfer = iterator.next();
            if (transfer == null) continue;
            UUID winner = source.equals(transfer.winnerMindId()) ? target : transfer.winnerMindId();
            UUID loser = source.equals(transfer.loserMindId()) ? target : transfer.loserMindId();
            if (winner.equals(transfer.winnerMindId()) && loser.equals(transfer.loserMindId())) continue;
            if (winner.equals(loser)) {
                iterator.remove();
            } else {
                iterator.set(new WarNodeTransferRecord(transfer.nodeId(), winner, loser, transfer.requestedTick()));
            }
            changed++;
        }
        return changed;
    }

    /**
     * A missing node, or one the loser no longer owns, is skipped. Only OUTPOST and RESOURCE nodes
     * move; any other kind, or an anchor whose node id, kind or owner disagrees with the node, is
     * rejected. A loaded, agreeing anchor completes now; an unknown or unloaded one defers.
     */
    public static Step stepAtOutcome(TerritoryNodeRecord node, UUID loserMindId, UUID winnerMindId, AnchorFacts anchor) {
        if (node == null || loserMindId == null || !loserMindId.equals(node.ownerMindId())) {
            return Step.SKIP;
        }
        if (winnerMindId == null || winnerMindId.equals(loserMindId) || !transferable(node.kind())) {
            return Step.REJECT;
        }
        if (anchor == null || !anchor.loaded()) {
            return Step.DEFER;
        }
        if (!node.nodeId().equals(anchor.anchorNodeId()) || node.kind() != anchor.anchorKind()
                || !loserMindId.equals(anchor.anchorOwner())) {
            return Step.REJECT;
        }
        return Step.COMPLETE_NOW;
    }

    /** The node owned by the winner, with no capture progress or contester, updated at now. */
    public static TerritoryNodeRecord completedAtOutcome(TerritoryNodeRecord node, UUID winnerMindId, long now) {
        return WarTerritoryService.transferNodeOwner(node, winnerMindId, now);
    }

    /**
     * Settles a pending transfer once the node's position is loaded. The anchor values come from
     * the block entity there and are all null when no bound block entity stands there. A node the
     * winner already owns, a missing anchor, or an anchor whose node id, kind or owner disagrees
     * with the node is rejected. A null winner, or a node that is not active, stays pending.
     */
    public static Settlement settleOnLoad(
            TerritoryNodeRecord node,
            UUID winnerMindId,
            UUID anchorNodeId,
            TerritoryNodeKind anchorKind,
            UUID anchorOwner,
            long now
    ) {
        if (node == null || winnerMindId == null || !node.active()) {
            return new Settlement(SettlementKind.NONE, node);
        }
        if (winnerMindId.equals(node.ownerMindId()) || node.ownerMindId() == null
                || !transferable(node.kind()) || anchorNodeId == null
                || !node.nodeId().equals(anchorNodeId) || node.kind() != anchorKind
                || !node.ownerMindId().equals(anchorOwner)) {
            return new Settlement(SettlementKind.REJECT, node);
        }
        return new Settlement(SettlementKind.COMPLETE, WarTerritoryService.transferNodeOwner(node, winnerMindId, now));
    }

    private static boolean transferable(TerritoryNodeKind kind) {
        return kind == TerritoryNodeKind.OUTPOST || kind == TerritoryNodeKind.RESOURCE;
    }
}
