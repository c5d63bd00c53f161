package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Campaign identities and the facts a mind's war strategy is decided from. */
public final class WarStrategyFactRules {
    private static final int MAX_NODE_FACTS = 8;
    /** Sightings of the opponent this recent (five minutes) make its nodes known. */
    private static final long VISIBILITY_WINDOW_TICKS = 6000L;

    private WarStrategyFactRules() {
    }

    /**
     * The id of the campaign between two minds, derived from the pair and never stored with the
     * campaign: a name-based UUID of the order-independent pair key, so it is the same for either
     * argument order and across restarts. Null for a null or self pair.
     */
    public static UUID campaignIdFor(UUID firstMindId, UUID secondMindId) {
        String pair = MindConflictRules.pairKey(firstMindId, secondMindId);
        if (pair.isBlank()) return null;
        return UUID.nameUUIDFromBytes(("spore_ai:war_campaign/" + pair).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * What one side knows when deciding: the campaign state from its point of view, its
     * nutrients, its share of both sides' supplied nodes, its detachments' strength, whether a
     * core raid window, a calamity or a surrender offer is open, its active nodes and the
     * opponent's known capturable nodes (up to eight each, by id) and its personality.
     */
    public record Facts(UUID campaignId, UUID mindId, UUID opponentId, WarPhase phase, double pressure,
                        int ownExhaustion, int opponentExhaustion, int ownKills, int opponentKills, int nutrients,
                        double suppliedShare, int detachmentStrength, boolean coreRaidReady,
                        boolean calamityAvailable, boolean surrenderOffered, List<UUID> ownNodeIds,
                        List<UUID> enemyNodeIds, String personality) {
        /** The actions open to the side now. */
        public List<WarStrategyAction> allowedActions() {
            List<WarStrategyAction> allowed = new ArrayList<>(List.of(WarStrategyAction.HOLD,
                    WarStrategyAction.RETREAT, WarStrategyAction.SEEK_TRUCE, WarStrategyAction.OFFER_SURRENDER));
            if (!enemyNodeIds.isEmpty()) allowed.add(WarStrategyAction.ATTACK);
            if (!ownNodeIds.isEmpty()) allowed.add(WarStrategyAction.DEFEND);
            if (coreRaidReady) allowed.add(WarStrategyAction.CORE_RAID);
            if (calamityAvailable) allowed.add(WarStrategyAction.CALAMITY);
            if (surrenderOffered) allowed.add(WarStrategyAction.ACCEPT_SURRENDER);
            return List.copyOf(allowed);
        }

        /** The request text for the AI provider, ending with the reply format it must use. */
        public String prompt() {
            return "war_strategy; campaign=" + campaignId
                    + "; mind=" + mindId
                    + "; opponent=" + opponentId
                    + "; phase=" + phase
                    + String.format(Locale.ROOT, "; pressure=%.1f", pressure)
                    + "; ownExhaustion=" + ownExhaustion
                    + "; opponentExhaustion=" + opponentExhaustion
                    + "; ownKills=" + ownKills
                    + "; opponentKills=" + opponentKills
                    + "; nutrients=" + nutrients
                    + String.format(Locale.ROOT, "; suppliedShare=%.2f", suppliedShare)
                    + "; detachmentStrength=" + detachmentStrength
                    + "; personality=" + personality
                    + "; ownNodes=" + ownNodeIds
                    + "; enemyNodes=" + enemyNodeIds
                    + "; allowedActions=" + allowedActions()
                    + "; reply with one JSON object {\"action\": one of allowedActions, \"targets\": node ids"
                    + " (enemyNodes for ATTACK, ownNodes for DEFEND), \"doctrine\": {\"aggression\", \"caution\","
                    + " \"deception\", \"territoriality\", \"casualtyTolerance\", \"calamityWillingness\": each 0 to 1}}";
        }
    }

    /** The facts of the mind's side of the campaign now; null when the mind is not a side. */
    public static Facts gather(MinecraftServer server, MultiMindWorldData state, WarCampaignRecord campaign,
                               UUID mindId, long now) {
        UUID opponent = campaign == null || mindId == null ? null : campaign.opponentOf(mindId);
        if (server == null || state == null || opponent == null) return null;
        ServerLevel overworld = server.m_129783_();
        UUID campaignId = campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
        List<TerritoryNodeRecord> nodes = state.getTerritoryNodes();
        Set<UUID> contact = new HashSet<>();
        for (WarFrontRecord front : state.getWarFronts()) {
            if (campaignId.equals(campaignIdFor(front.firstMindId(), front.secondMindId()))) {
                contact.add(front.firstNodeId());
                contact.add(front.secondNodeId());
            }
        }
        List<WarObservationRecord> observations = state.getWarObservations();
        List<UUID> own = new ArrayList<>();
        List<UUID> enemy = new ArrayList<>();
        for (TerritoryNodeRecord node : nodes) {
            if (!node.active()) continue;
            if (mindId.equals(node.ownerMindId()) && own.size() < MAX_NODE_FACTS) own.add(node.nodeId());
            if (opponent.equals(node.ownerMindId()) && node.kind() != TerritoryNodeKind.CORE
                    && enemy.size() < MAX_NODE_FACTS
                    && WarPlayerOrderRules.nodeVisibleToMind(node, mindId, observations, now,
                    VISIBILITY_WINDOW_TICKS, contact)) {
                enemy.add(node.nodeId());
            }
        }
        int strength = 0;
        for (WarDetachmentRecord detachment : state.getWarDetachments()) {
            if (detachment.belongsTo(campaignId, mindId) && !detachment.isDestroyed()) strength += detachment.strength();
        }
        return new Facts(campaignId, mindId, opponent, campaign.phase(), campaign.pressure(),
                campaign.exhaustion(mindId), campaign.exhaustion(opponent),
                campaign.sideCounters(mindId).unitKills(), campaign.sideCounters(opponent).unitKills(),
                HiveWorldData.get(overworld).getMindInfectionPoints(mindId),
                suppliedShare(nodes, mindId, opponent, WarTheaterConfig.snapshot().supplyLinkDistance()), strength,
                WarCoreRaidAutonomy.ready(server, mindId, opponent, now),
                WarDeploymentExecutor.calamityAvailable(server, state, campaign, mindId, now),
                state.getWarSurrenderOffer(campaignId, mindId, now) != null,
                List.copyOf(own), List.copyOf(enemy),
                String.valueOf(MindPersonalitySavedData.get(overworld).profile(mindId)));
    }

    /**
     * The mind's share of the supplied nodes of it and its opponent together, 0..1; 0.5 when
     * neither has any.
     */
    public static double suppliedShare(List<TerritoryNodeRecord> nodes, UUID mindId, UUID opponentId,
                                       int linkDistance) {
        int own = suppliedCount(nodes, mindId, linkDistance);
        int other = suppliedCount(nodes, opponentId, linkDistance);
        return own + other == 0 ? 0.5D : (double) own / (own + other);
    }

    private static int suppliedCount(List<TerritoryNodeRecord> nodes, UUID owner, int linkDistance) {
        if (nodes == null || owner == null) return 0;
        Set<String> dimensions = new LinkedHashSet<>();
        for (TerritoryNodeRecord node : nodes) {
            if (node.active() && owner.equals(node.ownerMindId())) dimensions.add(node.dimension());
        }
        int supplied = 0;
        for (String dimension : dimensions) {
            supplied += WarSupplyGraph.suppliedNodeIds(nodes, owner, dimension, linkDistance, (from, to) -> true).size();
        }
        return supplied;
    }
}
