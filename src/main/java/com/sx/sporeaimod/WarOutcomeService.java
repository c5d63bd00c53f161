/*
 * Turns the outcome of a war campaign, or an accepted surrender offer or negotiated truce, into a
 * Transaction describing what to apply: nothing, a truce, node transfer plus truce, or campaign
 * end. Winner and loser are chosen from facts about the two minds. Truces last MINIMUM_TRUCE_TICKS
 * from now. Only the loser's outpost and resource nodes transfer. Invalid or continuing input
 * yields a NONE transaction with CONTINUE and no minds.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Plans the state changes that close a war campaign outcome. */
public final class WarOutcomeService {
    /**
     * At 20 ticks per second this is five minutes.
     */
    public static final long MINIMUM_TRUCE_TICKS = 6_000L;
    private WarOutcomeService() {}

    public enum Action { NONE, SET_TRUCE, TRANSFER_NODES_AND_TRUCE, END_CAMPAIGN }
    /**
     * Node lists are copied into immutable lists, with null becoming empty, and a negative truce
     * tick is raised to 0.
     */
    public record Transaction(WarOutcomeRules.Outcome outcome, Action action,
            UUID winnerMindId, UUID loserMindId, UUID firstMindId, UUID secondMindId,
            List<UUID> transferredNodeIds, long truceUntilTick) {
        public Transaction {
            transferredNodeIds = transferredNodeIds == null ? List.of() : List.copyOf(transferredNodeIds);
            truceUntilTick = Math.max(0L, truceUntilTick);
        }
    }

    public record OutcomeFacts(WarOutcomeRules.Outcome outcome, UUID firstMindId,
            UUID secondMindId, boolean firstPermanentlyDead, boolean secondPermanentlyDead,
            double firstSuppliedShare, double secondSuppliedShare,
            int firstExhaustion, int secondExhaustion,
            List<TerritoryNodeRecord> nodes) {
        public OutcomeFacts {
            nodes = nodes == null ? List.of() : List.copyOf(nodes);
        }
    }

    /**
     * Null facts, a null outcome or CONTINUE all give the no-op transaction; every other outcome
     * goes to its own planner.
     */
    public static Transaction plan(OutcomeFacts facts, long now) {
        if (facts == null || facts.outcome() == null
                || facts.outcome() == WarOutcomeRules.Outcome.CONTINUE) {
            return new Transaction(WarOutcomeRules.Outcome.CONTINUE,
                    Action.NONE, null, null, null, null, List.of(), 0L);
        }
        return switch (facts.outcome()) {
            case DECISIVE_VICTORY -> decisive(facts, now);
            case TERRITORIAL_SURRENDER -> territorial(facts, now);
            case EXHAUSTION_SURRENDER -> exhaustion(facts, now);
            case NEGOTIATED_TRUCE, STALEMATE_TRUCE -> truce(facts, now);
            case CONTINUE -> new Transaction(WarOutcomeRules.Outcome.CONTINUE,
                    Action.NONE, null, null, null, null, List.of(), 0L);
        };
    }

    /** Transfers the offering mind's outpost and resource nodes to the receiving mind. */
    public static Transaction acceptOffer(WarSurrenderOffer offer,
            List<TerritoryNodeRecord> nodes, long now) {
        // Only surrender offers with all ids present are accepted. The offering mind loses and is
        // recorded as first, and the receiving mind wins and is recorded as second.
        if (offer == null || offer.campaignId() == null || offer.offeringMindId() == null
                || offer.receivingMindId() == null
                || (offer.outcome() != WarOutcomeRules.Outcome.EXHAUSTION_SURRENDER
                        && offer.outcome() != WarOutcomeRules.Outcome.TERRITORIAL_SURRENDER)) {
            return new Transaction(WarOutcomeRules.Outcome.CONTINUE,
                    Action.NONE, null, null, null, null, List.of(), 0L);
        }
        return new Transaction(offer.outcome(), Action.TRANSFER_NODES_AND_TRUCE,
                offer.receivingMindId(), offer.offeringMindId(),
                offer.offeringMindId(), offer.receivingMindId(),
                transferableNodes(nodes, offer.offeringMindId()), now + MINIMUM_TRUCE_TICKS);
    }

    public static Transaction negotiatedTruce(UUID firstMindId, UUID secondMindId, long now) {
        // Null minds, or a mind paired with itself, give the no-op transaction.
        if (firstMindId == null || secondMindId == null || firstMindId.equals(secondMindId)) {
            return new Transaction(WarOutcomeRules.Outcome.CONTINUE,
                    Action.NONE, null, null, null, null, List.of(), 0L);
        }
        return new Transaction(WarOutcomeRules.Outcome.NEGOTIATED_TRUCE,
                Action.SET_TRUCE, null, null, firstMindId, secondMindId, List.of(),
                now + MINIMUM_TRUCE_TICKS);
    }

    /**
     * Only the first mind's death flag is read: if it is set the second mind wins, otherwise the
     * first wins. No truce tick is set, since the campaign ends.
     */
    private static Transaction decisive(OutcomeFacts facts, long now) {
        boolean firstDead = facts.firstPermanentlyDead();
        UUID winner = firstDead ? facts.secondMindId() : facts.firstMindId();
        UUID loser = firstDead ? facts.firstMindId() : facts.secondMindId();
        return new Transaction(WarOutcomeRules.Outcome.DECISIVE_VICTORY,
                Action.END_CAMPAIGN, winner, loser,
                facts.firstMindId(), facts.secondMindId(), List.of(), 0L);
    }

    private static Transaction territorial(OutcomeFacts facts, long now) {
        // A tie goes to the first mind; for example, shares of 0.5 and 0.5 make the first the
        // winner.
        boolean firstWins = facts.firstSuppliedShare() >= facts.secondSuppliedShare();
        UUID winner = firstWins ? facts.firstMindId() : facts.secondMindId();
        UUID loser = firstWins ? facts.secondMindId() : facts.firstMindId();
        return new Transaction(WarOutcomeRules.Outcome.TERRITORIAL_SURRENDER,
                Action.TRANSFER_NODES_AND_TRUCE, winner, loser,
                facts.firstMindId(), facts.secondMindId(),
                transferableNodes(facts.nodes(), loser), now + MINIMUM_TRUCE_TICKS);
    }

    private static Transaction exhaustion(OutcomeFacts facts, long now) {
        // The first mind loses only at exhaustion 100 or above; otherwise the second is the loser
        // whatever its own value.
        boolean firstExhausted = facts.firstExhaustion() >= 100;
        UUID loser = firstExhausted ? facts.firstMindId() : facts.secondMindId();
        UUID winner = firstExhausted ? facts.secondMindId() : facts.firstMindId();
        return new Transaction(WarOutcomeRules.Outcome.EXHAUSTION_SURRENDER,
                Action.TRANSFER_NODES_AND_TRUCE, winner, loser,
                facts.firstMindId(), facts.secondMindId(),
                transferableNodes(facts.nodes(), loser), now + MINIMUM_TRUCE_TICKS);
    }

    /**
     * Keeps the given truce outcome (negotiated or stalemate) and assigns no winner, loser or
     * nodes.
     */
    private static Transaction truce(OutcomeFacts facts, long now) {
        return new Transaction(facts.outcome(), Action.SET_TRUCE, null, null,
                facts.firstMindId(), facts.secondMindId(), List.of(),
                now + MINIMUM_TRUCE_TICKS);
    }

    /**
     * Skips null nodes, nodes with no id, nodes not owned by the loser, and any kind other than
     * outpost or resource. The result is immutable.
     */
    private static List<UUID> transferableNodes(List<TerritoryNodeRecord> nodes, UUID loserMindId) {
        if (nodes == null || loserMindId == null) return List.of();
        List<UUID> transferable = new ArrayList<>();
        for (TerritoryNodeRecord node : nodes) {
            if (node == null || node.nodeId() == null || !loserMindId.equals(node.ownerMindId())) continue;
            if (node.kind() == TerritoryNodeKind.OUTPOST || node.kind() == TerritoryNodeKind.RESOURCE) {
                transferable.add(node.nodeId());
            }
        }
        return List.copyOf(transferable);
    }
}
