package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runs the war theater once a second and decides each campaign side's strategy. A pass ends the
 * campaigns that reached an outcome, ticks the campaigns (phases follow the fighting), settles node
 * transfers and, with the theater enabled, refreshes fronts, advances loaded captures, scans war
 * nodes for intruders every ten seconds, materializes and moves detachments and then works through
 * the queued strategy requests. Attacking and defending plans send detachments along the fronts. A side is thought over when a trigger or a player order asks for
 * it and at least every five minutes. A standing player order decides directly; otherwise the AI
 * provider decides (with ENABLE_WAR_AI_STRATEGY, within the mind's hourly budget) or else the
 * built-in rules. Runtime state lives in memory only and is reset with the server; a late AI reply
 * for a cleared slot is discarded. Server thread only, except the provider call itself.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class WarStrategyService {
    private static final long PASS_INTERVAL = 20L;
    private static final long INTRUSION_SCAN_INTERVAL = 200L;
    /** A side keeps a plan at most this long (five minutes) before thinking it over. */
    private static final long REEVALUATION_TICKS = 6000L;
    /** A scheduled re-evaluation waits a minute after the side's last decision. */
    private static final long PERIODIC_MIN_INTERVAL = 1200L;
    /** A trigger waits ten seconds after the side's last decision. */
    private static final long TRIGGER_MIN_INTERVAL = 200L;
    private static final int MAX_DECISIONS_PER_PASS = 4;
    private static final long SURRENDER_OFFER_TICKS = 2400L;
    /** Tokens reserved for the provider's reply; the prompt counts as one token per two characters. */
    private static final long REPLY_TOKEN_ESTIMATE = 300L;

    private static final Map<WarStrategyRequestKey, WarStrategyRequest> PENDING = new LinkedHashMap<>();
    /** Slots waiting for a provider reply, with the token the reply must still match. */
    private static final Map<WarStrategyRequestKey, Long> IN_FLIGHT = new HashMap<>();
    private static final Map<WarStrategyRequestKey, Long> LAST_DECIDED = new HashMap<>();
    private static long nextToken;
    /** The running server; replies arriving for another one are dropped. */
    private static volatile MinecraftServer session;

    private WarStrategyService() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        clearAll();
        session = event.getServer();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clearAll();
        session = null;
        WarTerritoryService.clearServer(event.getServer());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || server.m_129921_() % PASS_INTERVAL != 0L) return;
        runPass(server);
    }

    /** Queues a re-evaluation of the mind's side of the campaign after a war event. */
    public static void notifyTrigger(MinecraftServer server, MultiMindWorldData state, WarTheaterConfig.Tuning tuning,
                                     UUID campaignId, UUID mindId, WarStrategyEventTriggerRules.Trigger trigger,
                                     long now) {
        if (tuning == null || !tuning.enabled()) return;
        enqueue(campaignId, mindId, trigger, now);
    }

    /**
     * An accepted player order is decided at once, replacing any queued request and discarding an
     * AI reply still on its way for the slot.
     */
    public static void notifyPlayerOrder(MinecraftServer server, MultiMindWorldData state,
                                         WarTheaterConfig.Tuning tuning, UUID campaignId, UUID mindId, long now) {
        if (server == null || state == null || tuning == null || !tuning.enabled() || campaignId == null
                || mindId == null) {
            return;
        }
        WarStrategyRequestKey key = new WarStrategyRequestKey(campaignId, mindId);
        PENDING.remove(key);
        IN_FLIGHT.remove(key);
        decide(server, state, tuning,
                new WarStrategyRequest(campaignId, mindId, now, WarStrategyEventTriggerRules.Trigger.PLAYER_ORDER), now);
    }

    public static void clearForCampaign(UUID campaignId) {
        if (campaignId == null) return;
        PENDING.keySet().removeIf(key -> campaignId.equals(key.campaignId()));
        IN_FLIGHT.keySet().removeIf(key -> campaignId.equals(key.campaignId()));
        LAST_DECIDED.keySet().removeIf(key -> campaignId.equals(key.campaignId()));
    }

    public static void clearForMind(UUID mindId) {
        if (mindId == null) return;
        PENDING.keySet().removeIf(key -> mindId.equals(key.mindId()));
        IN_FLIGHT.keySet().removeIf(key -> mindId.equals(key.mindId()));
        LAST_DECIDED.keySet().removeIf(key -> mindId.equals(key.mindId()));
    }

    public static void clearAll() {
        PENDING.clear();
        IN_FLIGHT.clear();
        LAST_DECIDED.clear();
    }

    private static void runPass(MinecraftServer server) {
        ServerLevel overworld = server.m_129783_();
        long now = overworld.m_46467_();
        MultiMindWorldData data = MultiMindWorldData.get(overworld);
        HiveWorldData hive = HiveWorldData.get(overworld);
        WarTheaterConfig.Tuning theater = WarTheaterConfig.snapshot();
        resolveOutcomes(data, hive, theater, now);
        List<UUID> phaseChanged = new ArrayList<>();
        data.tickWarCampaigns(hive, WarTuning.fromConfig(), now, PASS_INTERVAL, phaseChanged);
        MindWarAchievementManager.reconcileCurrentCampaigns(overworld, data);
        WarTerritoryService.reconcilePendingNodeTransfers(server, data, now);
        if (!theater.enabled()) return;
        WarTerritoryService.refreshFronts(server, data, theater, now);
        WarTerritoryService.tickLoadedCapture(server, data, theater, now);
        if (server.m_129921_() % INTRUSION_SCAN_INTERVAL == 0L) {
            WarTerritoryService.scanNodeIntrusions(server, MindConflictTuning.fromConfig(), now);
        }
        WarDetachmentRuntime.tickMaterialization(server, data, theater, now);
        WarDetachmentRuntime.tickOrders(server, data, now);
        WarDetachmentRuntime.tickLoaded(server, data, now);
        for (UUID campaignId : phaseChanged) {
            WarCampaignRecord campaign = data.getWarCampaignById(campaignId);
            if (campaign == null) continue;
            enqueue(campaignId, campaign.firstMindId(), WarStrategyEventTriggerRules.Trigger.PHASE_CHANGED, now);
            enqueue(campaignId, campaign.secondMindId(), WarStrategyEventTriggerRules.Trigger.PHASE_CHANGED, now);
        }
        schedulePeriodic(data, now);
        List<WarStrategyRequest> batch = new ArrayList<>();
        Iterator<WarStrategyRequest> queued = PENDING.values().iterator();
        while (queued.hasNext() && batch.size() < MAX_DECISIONS_PER_PASS) {
            WarStrategyRequest next = queued.next();
            WarStrategyRequestKey key = new WarStrategyRequestKey(next.campaignId(), next.mindId());
            // A request waits while the side's provider call is out and ten seconds after its last decision.
            if (IN_FLIGHT.containsKey(key) || recent(key, now, TRIGGER_MIN_INTERVAL)) continue;
            batch.add(next);
            queued.remove();
        }
        for (WarStrategyRequest request : batch) decide(server, data, theater, request, now);
    }

    /**
     * Ends every campaign in CONFLICT whose background resolution (or a side's permanent death)
     * finds an outcome: the sides' shares of their supplied nodes update the territorial hold, then
     * WarOutcomeRules decides and WarOutcomeService plans the truce, transfers and end that are
     * applied.
     */
    private static void resolveOutcomes(MultiMindWorldData data, HiveWorldData hive, WarTheaterConfig.Tuning theater,
                                         long now) {
        List<TerritoryNodeRecord> nodes = data.getTerritoryNodes();
        for (WarCampaignRecord campaign : data.getAllWarCampaigns()) {
            UUID first = campaign.firstMindId();
            UUID second = campaign.secondMindId();
            if (!inConflict(data, first, second)) continue;
            double firstShare = WarStrategyFactRules.suppliedShare(nodes, first, second, theater.supplyLinkDistance());
            double secondShare = WarStrategyFactRules.suppliedShare(nodes, second, first, theater.supplyLinkDistance());
            boolean resolved = WarCampaignLifecycleRules.resolveBackground(campaign, firstShare, secondShare, now);
            if (resolved) data.m_77762_();
            boolean firstDead = hive.isPermanentlyDead(first);
            boolean secondDead = hive.isPermanentlyDead(second);
            // A permanent death is judged on every pass, before the campaign tick would end the
            // campaign without its outcome.
            if (!resolved && !firstDead && !secondDead) continue;
            WarOutcomeRules.Outcome outcome = WarOutcomeRules.evaluate(campaign, firstDead, secondDead, now);
            if (outcome == WarOutcomeRules.Outcome.CONTINUE) continue;
            data.applyWarOutcome(WarOutcomeService.plan(new WarOutcomeService.OutcomeFacts(outcome, first, second,
                    firstDead, secondDead, firstShare, secondShare, campaign.exhaustion(first),
                    campaign.exhaustion(second), nodes), now), null, now);
        }
    }

    /** Queues the sides whose plan is missing or five minutes old, a minute after their last decision. */
    private static void schedulePeriodic(MultiMindWorldData data, long now) {
        for (WarCampaignRecord campaign : data.getAllWarCampaigns()) {
            if (!inConflict(data, campaign.firstMindId(), campaign.secondMindId())) continue;
            UUID campaignId = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
            for (UUID side : List.of(campaign.firstMindId(), campaign.secondMindId())) {
                WarStrategyRequestKey key = new WarStrategyRequestKey(campaignId, side);
                if (PENDING.containsKey(key) || IN_FLIGHT.containsKey(key) || recent(key, now, PERIODIC_MIN_INTERVAL)) {
                    continue;
                }
                WarStrategyPlan plan = data.getWarStrategyPlan(campaignId, side);
                if (plan != null && now >= plan.decidedAtTick() && now - plan.decidedAtTick() < REEVALUATION_TICKS) {
                    continue;
                }
                PENDING.put(key, new WarStrategyRequest(campaignId, side, now,
                        WarStrategyEventTriggerRules.Trigger.PERIODIC));
            }
        }
    }

    /** An earlier queued request for the slot is kept, with its earlier tick. */
    private static void enqueue(UUID campaignId, UUID mindId, WarStrategyEventTriggerRules.Trigger trigger, long now) {
        if (campaignId == null || mindId == null) return;
        PENDING.putIfAbsent(new WarStrategyRequestKey(campaignId, mindId), new WarStrategyRequest(campaignId, mindId, now, trigger));
    }

    private static boolean recent(WarStrategyRequestKey key, long now, long interval) {
        Long last = LAST_DECIDED.get(key);
        return last != null && now >= last && now - last < interval;
    }

    /** Decides one request, or hands it to the provider and decides when the reply is back. */
    private static void decide(MinecraftServer server, MultiMindWorldData data, WarTheaterConfig.Tuning theater,
                               WarStrategyRequest request, long now) {
        WarStrategyRequestKey key = new WarStrategyRequestKey(request.campaignId(), request.mindId());
        WarCampaignRecord campaign = data.getWarCampaignById(request.campaignId());
        if (IN_FLIGHT.containsKey(key) || campaign == null || campaign.opponentOf(request.mindId()) == null
                || !inConflict(data, campaign.firstMindId(), campaign.secondMindId())) {
            return;
        }
        LAST_DECIDED.put(key, now);
        WarStrategyFactRules.Facts facts = WarStrategyFactRules.gather(server, data, campaign, request.mindId(), now);
        if (facts == null) return;
        WarStrategyDoctrine doctrine = doctrine(data, request);
        WarStrategyRuntimeRules.Decision decision = WarStrategyRuntimeRules.fromOrder(
                data.getWarPlayerOrder(request.campaignId(), request.mindId(), now), facts, doctrine, now);
        if (decision == null && HiveConfig.ENABLE_WAR_AI_STRATEGY.get()
                && askProvider(server, data, theater, request, key, facts, now)) {
            return;
        }
        if (decision == null) decision = WarStrategyRuntimeRules.fallback(facts, doctrine, now);
        apply(server, data, campaign, request, decision, now);
    }

    /** Starts the provider call when the mind's budget admits it; false when it does not. */
    private static boolean askProvider(MinecraftServer server, MultiMindWorldData data, WarTheaterConfig.Tuning theater,
                                       WarStrategyRequest request, WarStrategyRequestKey key,
                                       WarStrategyFactRules.Facts facts, long now) {
        String prompt = "trigger=" + request.trigger() + "; " + facts.prompt();
        WarAiBudgetRules.Decision budget = data.tryAdmitWarAiBudget(request.mindId(), now,
                prompt.length() / 2L + REPLY_TOKEN_ESTIMATE, theater.aiMaxRequestsPerHour(),
                theater.aiTokenBudgetPerHour());
        if (!budget.allowed()) return false;
        long token = ++nextToken;
        IN_FLIGHT.put(key, token);
        // Only the prompt, built here on the server thread, goes to the worker; the reply is
        // handled back on the server thread, on success and failure alike.
        CompletableFuture.<String>supplyAsync(() -> AIClient.askWarStrategy(request.mindId(), prompt))
                .handle((reply, error) -> {
                    if (session == server) {
                        server.execute(() -> complete(server, request, key, token, facts, budget.admission(),
                                prompt, error == null ? reply : null));
                    }
                    return null;
                });
        return true;
    }

    /**
     * Takes a provider reply if its slot still waits for exactly this call and the campaign still
     * runs; an unusable or failed reply falls back to the rules.
     */
    private static void complete(MinecraftServer server, WarStrategyRequest request, WarStrategyRequestKey key,
                                 long token, WarStrategyFactRules.Facts facts, WarAiBudgetRules.Admission admission,
                                 String prompt, String reply) {
        Long waiting = IN_FLIGHT.get(key);
        if (session != server || waiting == null || waiting != token) return;
        IN_FLIGHT.remove(key);
        MultiMindWorldData data = MultiMindWorldData.get(server.m_129783_());
        data.reconcileWarAiBudget(admission, prompt.length() / 2L + (reply == null ? 0L : reply.length() / 2L));
        WarCampaignRecord campaign = data.getWarCampaignById(request.campaignId());
        if (campaign == null || campaign.opponentOf(request.mindId()) == null
                || !inConflict(data, campaign.firstMindId(), campaign.secondMindId())) {
            return;
        }
        long now = server.m_129783_().m_46467_();
        WarStrategyRuntimeRules.Decision decision = WarStrategyRuntimeRules.fromReply(reply, facts, now);
        if (decision == null) decision = WarStrategyRuntimeRules.fallback(facts, doctrine(data, request), now);
        apply(server, data, campaign, request, decision, now);
    }

    /** Stores the plan and carries out what its action does at once. */
    private static void apply(MinecraftServer server, MultiMindWorldData data, WarCampaignRecord campaign,
                              WarStrategyRequest request, WarStrategyRuntimeRules.Decision decision, long now) {
        WarStrategyPlan plan = decision == null ? null : decision.plan();
        if (plan == null) return;
        data.putWarStrategyPlan(plan);
        UUID mind = plan.mindId();
        UUID opponent = campaign.opponentOf(mind);
        UUID campaignId = plan.campaignId();
        switch (plan.action()) {
            case CORE_RAID -> WarCoreRaidStrategy.accept(server, request, decision);
            case CALAMITY -> WarDeploymentExecutor.executeCalamityStrategy(server, data, campaign, mind, now);
            case SEEK_TRUCE -> {
                if (data.registerWarTruceIntent(campaignId, mind, campaign.firstMindId(), campaign.secondMindId(), now)) {
                    data.applyWarOutcome(WarOutcomeService.negotiatedTruce(campaign.firstMindId(),
                            campaign.secondMindId(), now), null, now);
                } else {
                    enqueue(campaignId, opponent, WarStrategyEventTriggerRules.Trigger.TRUCE_PROPOSED, now);
                }
            }
            case OFFER_SURRENDER -> {
                WarOutcomeRules.Outcome kind = campaign.exhaustion(mind) >= campaign.exhaustion(opponent)
                        ? WarOutcomeRules.Outcome.EXHAUSTION_SURRENDER : WarOutcomeRules.Outcome.TERRITORIAL_SURRENDER;
                if (data.offerSurrender(new WarSurrenderOffer(campaignId, mind, opponent, kind, now,
                        now + SURRENDER_OFFER_TICKS), now)) {
                    enqueue(campaignId, opponent, WarStrategyEventTriggerRules.Trigger.SURRENDER_OFFERED, now);
                }
            }
            case ACCEPT_SURRENDER -> {
                WarSurrenderOffer offer = data.getWarSurrenderOffer(campaignId, mind, now);
                if (offer != null) {
                    data.applyWarOutcome(WarOutcomeService.acceptOffer(offer, data.getTerritoryNodes(), now), null, now);
                }
            }
            case RETREAT -> retreat(server, data, campaignId, mind);
            case HOLD -> {
                for (WarDetachmentRecord detachment : data.getWarDetachments()) {
                    if (detachment.belongsTo(campaignId, mind) && detachment.order() != WarDetachmentOrder.HOLD) {
                        data.putWarDetachment(detachment.withOrder(WarDetachmentOrder.HOLD, null));
                    }
                }
            }
            case ATTACK, DEFEND -> commitDetachments(server, data, campaign, plan, now);
        }
    }

    /**
     * Sends the side's detachments along the campaign's fronts: ATTACK moves one detachment per
     * front whose enemy end is a plan target toward it, DEFEND holds one at each front's own end
     * that is a plan target. A front without a live detachment of the side gets a new logical one
     * at its own end, as strong as twice the side's military tier and fielding the roles of the
     * war units that tier allows; none when the side reaches no tier or has no such unit.
     */
    private static void commitDetachments(MinecraftServer server, MultiMindWorldData data,
                                          WarCampaignRecord campaign, WarStrategyPlan plan, long now) {
        UUID mind = plan.mindId();
        boolean attack = plan.action() == WarStrategyAction.ATTACK;
        for (WarFrontRecord front : data.getWarFronts()) {
            if (!plan.campaignId().equals(WarStrategyFactRules.campaignIdFor(front.firstMindId(), front.secondMindId()))) {
                continue;
            }
            UUID ownNode = mind.equals(front.firstMindId()) ? front.firstNodeId()
                    : mind.equals(front.secondMindId()) ? front.secondNodeId() : null;
            if (ownNode == null) continue;
            UUID target = attack ? (ownNode.equals(front.firstNodeId()) ? front.secondNodeId() : front.firstNodeId())
                    : ownNode;
            if (!plan.targetIds().contains(target)) continue;
            WarDetachmentOrder order = attack ? WarDetachmentOrder.MOVE : WarDetachmentOrder.HOLD;
            WarDetachmentRecord existing = null;
            for (WarDetachmentRecord detachment : data.getWarDetachments()) {
                if (detachment.belongsTo(plan.campaignId(), mind) && detachment.frontId().equals(front.frontId())
                        && !detachment.isDestroyed()) {
                    existing = detachment;
                    break;
                }
            }
            if (existing != null) {
                if (existing.order() != order || !target.equals(existing.targetNodeId())) {
                    data.putWarDetachment(existing.withOrder(order, target));
                }
                continue;
            }
            int nutrients = Math.max(0, HiveWorldData.get(server.m_129783_()).getMindInfectionPoints(mind));
            WarTuning tuning = WarTuning.fromConfig();
            int strength = 2 * WarMilitaryTierRules.effectiveTier(campaign.phase(), nutrients, tuning).ordinal();
            List<String> units = WarDeploymentExecutor.configuredWarUnitIds(HiveConfig.ALLOWED_SUMMONS.get());
            List<WarDeploymentPolicy.Candidate> legal = WarDeploymentPolicy.filterCandidates(DeploymentPurpose.WAR,
                    campaign, nutrients, units.stream().map(id -> new WarDeploymentPolicy.Candidate(id, true)).toList(),
                    Set.copyOf(units), tuning);
            List<UnitTacticalRole> roles = new ArrayList<>();
            for (WarDeploymentPolicy.Candidate candidate : legal) {
                if (CalamityDeploymentService.isKnownCalamityId(candidate.unitId())) continue;
                UnitTacticalRole role = UnitTacticalRoleResolver.effectiveRole(candidate.unitId(),
                        HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get());
                if (!roles.contains(role)) roles.add(role);
            }
            if (strength <= 0 || roles.isEmpty()) continue;
            data.putWarDetachment(new WarDetachmentRecord(UUID.randomUUID(), mind, plan.campaignId(), front.frontId(),
                    roles, ownNode, target, order, strength, strength, WarDetachmentState.ABSTRACT, 0L, now));
        }
    }

    /** Orders the side's detachments back, each toward its own supplied nodes. */
    private static void retreat(MinecraftServer server, MultiMindWorldData data, UUID campaignId, UUID mind) {
        List<TerritoryNodeRecord> nodes = data.getTerritoryNodes();
        int linkDistance = WarTheaterConfig.snapshot().supplyLinkDistance();
        for (WarDetachmentRecord detachment : data.getWarDetachments()) {
            if (!detachment.belongsTo(campaignId, mind) || detachment.isDestroyed()) continue;
            if (detachment.order() != WarDetachmentOrder.RETREAT) {
                data.putWarDetachment(detachment.withOrder(WarDetachmentOrder.RETREAT, null));
            }
            String dimension = null;
            for (TerritoryNodeRecord node : nodes) {
                if (node.nodeId().equals(detachment.originNodeId())) dimension = node.dimension();
            }
            List<UUID> supplied = dimension == null ? List.of() : WarSupplyGraph.suppliedNodeIds(
                    nodes, mind, dimension, linkDistance, (from, to) -> true).stream().sorted().toList();
            WarDetachmentRuntime.orderRetreat(server, detachment, supplied);
        }
    }

    /** The doctrine of the side's last plan, or NEUTRAL. */
    private static WarStrategyDoctrine doctrine(MultiMindWorldData data, WarStrategyRequest request) {
        WarStrategyPlan previous = data.getWarStrategyPlan(request.campaignId(), request.mindId());
        return previous == null ? WarStrategyDoctrine.NEUTRAL : previous.doctrine();
    }

    private static boolean inConflict(MultiMindWorldData data, UUID first, UUID second) {
        MindRelationRecord relation = data.getRelation(first, second);
        return relation != null && relation.state() == MindRelationState.CONFLICT;
    }
}
