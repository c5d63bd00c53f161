package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/** Accepts or refuses a player's war order for the mind they act for. */
public final class WarPlayerOrderService {
    private WarPlayerOrderService() {
    }

    /**
     * Checks in this order: a usable source (INVALID_SOURCE), the order is for the mind the player
     * acts for (IDENTITY_MISMATCH), the player is an operator or the mind's favored player
     * (UNAUTHORIZED), then the order itself (UNKNOWN_TARGET): the mind must be a side of the
     * campaign, and a targeted order needs one of the candidate nodes fitting the action: an
     * opponent's or unowned node other than a core to attack, an own node to defend, the opponent's core to prioritize.
     * Core raid actions are not orders. An accepted order replaces the slot's standing order,
     * stamped with now; RESUME_AUTONOMY removes it instead.
     */
    public static WarPlayerOrderRules.Result accept(MultiMindWorldData state, WarPlayerAction action, UUID campaignId,
                                                    UUID mindId, UUID issuingPlayerId, UUID targetId,
                                                    List<UUID> candidateTargetIds,
                                                    WarPlayerOrderRules.Authority authority, long now) {
        if (authority == null || authority.mindId() == null || mindId == null || !authority.sourceLive()
                || authority.sourceArchived()) {
            return refused(WarPlayerOrderRules.Outcome.INVALID_SOURCE);
        }
        if (!mindId.equals(authority.mindId())) return refused(WarPlayerOrderRules.Outcome.IDENTITY_MISMATCH);
        if (!authority.operator() && (issuingPlayerId == null || !issuingPlayerId.equals(authority.favoredPlayerId()))) {
            return refused(WarPlayerOrderRules.Outcome.UNAUTHORIZED);
        }
        WarCampaignRecord campaign = state == null ? null : state.getWarCampaignById(campaignId);
        if (action == null || action == WarPlayerAction.CORE_RAID || action == WarPlayerAction.CANCEL_CORE_RAID
                || campaign == null || campaign.opponentOf(mindId) == null) {
            return refused(WarPlayerOrderRules.Outcome.UNKNOWN_TARGET);
        }
        UUID target = null;
        if (action.requiresTarget()) {
            if (targetId == null || candidateTargetIds == null || !candidateTargetIds.contains(targetId)
                    || !fits(action, node(state, targetId), mindId, campaign.opponentOf(mindId))) {
                return refused(WarPlayerOrderRules.Outcome.UNKNOWN_TARGET);
            }
            target = targetId;
        }
        if (action == WarPlayerAction.RESUME_AUTONOMY) {
            state.removeWarPlayerOrder(campaignId, mindId);
            return new WarPlayerOrderRules.Result(WarPlayerOrderRules.Outcome.ACCEPTED, null);
        }
        WarPlayerOrderRules.Order order = new WarPlayerOrderRules.Order(campaignId, mindId, issuingPlayerId, action,
                target, now);
        state.putWarPlayerOrder(order);
        return new WarPlayerOrderRules.Result(WarPlayerOrderRules.Outcome.ACCEPTED, order);
    }

    private static boolean fits(WarPlayerAction action, TerritoryNodeRecord node, UUID mindId, UUID opponent) {
        if (node == null) return false;
        return switch (action) {
            case ATTACK_NODE -> (node.ownerMindId() == null || opponent.equals(node.ownerMindId()))
                    && node.kind() != TerritoryNodeKind.CORE;
            case DEFEND_NODE -> mindId.equals(node.ownerMindId());
            case PRIORITIZE_CORE -> node.kind() == TerritoryNodeKind.CORE && opponent.equals(node.ownerMindId());
            default -> false;
        };
    }

    private static TerritoryNodeRecord node(MultiMindWorldData state, UUID nodeId) {
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (node != null && nodeId.equals(node.nodeId())) return node;
        }
        return null;
    }

    private static WarPlayerOrderRules.Result refused(WarPlayerOrderRules.Outcome outcome) {
        return new WarPlayerOrderRules.Result(outcome, null);
    }
}
