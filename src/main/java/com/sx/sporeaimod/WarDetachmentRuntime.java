/*
 * Turns logical war detachments kept in MultiMindWorldData into live mobs and keeps the two in
 * step. tickMaterialization queues staggered arrivals for each campaign side under a loaded-unit
 * cap, then claims the arrivals that are due and spawns their units through WarDeploymentExecutor;
 * tickOrders then steers those units by their detachment's order. The join and death handlers
 * reconcile reloaded units against saved detachments and charge casualties. Live units are found
 * by scanning every level for mobs tagged with spore_ai_war_detachment, so that tag links an
 * entity to its record. Pending arrivals live in the static WarPendingArrivalQueue, which is
 * shared across calls.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class WarDetachmentRuntime {
    /**
     * Batch size handed to materializationPlan for each campaign side on every materialization
     * pass.
     */
    private static final int PASS_DETACHMENT_BATCH = 2;
    /**
     * Used both as the plan's stagger step and as the delay before a partly spawned detachment's
     * next batch: a batch at tick 1000 that leaves units behind makes the detachment due again at
     * 1040.
     */
    private static final long ARRIVAL_STAGGER_TICKS = 40L;
    /**
     * Upper bound on how many units one arrival batch may spawn for one detachment.
     */
    private static final int ARRIVAL_GROUP_SIZE = 4;
    /**
     * Speed passed to navigation by driveToward for retreat movement.
     */
    private static final double ORDER_MOVE_SPEED = 1.0D;

    private WarDetachmentRuntime() {}

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Null events and non-mob entities are ignored before any world data is read.
        if (event == null || event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob joining)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // World data is read from the same server-level handle whichever level the mob joined, so
        // every dimension shares one state.
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        if (WarRepatriationRuntime.preserveOnJoin(joining, state)) {
            // Units kept by the repatriation runtime are left untouched.
            return;
        }
        // Mobs without the detachment tag have nothing to reconcile.
        if (!joining.getPersistentData().m_128403_("spore_ai_war_detachment")) return;

        MinecraftServer server = level.m_7654_();
        UUID detachmentId = joining.getPersistentData().m_128342_("spore_ai_war_detachment");
        // Siblings are keyed by UUID, so a joining mob that the scan already found is still
        // counted only once after the put below.
        Map<UUID, Mob> loaded = new HashMap<>();
        for (Mob unit : loadedUnitsByDetachment(server).getOrDefault(detachmentId, List.of())) {
            // Siblings held by repatriation are kept out of the group so reconciliation cannot
            // discard them.
            if (WarRepatriationRuntime.preserveOnJoin(unit, state)) continue;
            loaded.put(unit.m_20148_(), unit);
        }
        loaded.put(joining.m_20148_(), joining);

        // Group order follows HashMap key order, so reconcileGroup must not depend on it.
        List<WarDetachmentReconciliation.SavedUnit> group = new ArrayList<>(loaded.size());
        for (UUID entityId : loaded.keySet()) {
            group.add(new WarDetachmentReconciliation.SavedUnit(entityId, detachmentId));
        }
        // reconcileGroup compares the loaded group against the saved detachments and decides which
        // units are surplus.
        WarDetachmentReconciliation.GroupReconciliation verdict =
                WarDetachmentReconciliation.reconcileGroup(group, state.getWarDetachments());
        // Discarded units are untagged and removed without refund or casualty accounting.
        for (UUID discardedId : verdict.discardedUnits()) {
            Mob unit = loaded.get(discardedId);
            // A discarded id that is not among the loaded units has no entity here to remove.
            if (unit == null) continue;
            unit.getPersistentData().m_128473_("spore_ai_war_detachment");
            unit.getPersistentData().m_128473_("spore_ai_war_front");
            unit.m_146870_();
        }
    }

    /**
     * Account the death of a tagged war-detachment unit as a casualty of its
     * detachment. Untagged units are skipped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        // Runs at LOWEST priority, so the cancelled flag read below reflects the earlier handlers.
        if (event == null) return;
        if (!(event.getEntity() instanceof Mob dead) || !(dead.m_9236_() instanceof ServerLevel level)) return;
        boolean taggedWarUnit = dead.getPersistentData().m_128403_("spore_ai_war_detachment");
        UUID detachmentId = taggedWarUnit
                ? dead.getPersistentData().m_128342_("spore_ai_war_detachment")
                : null;
        // A cancelled death is passed on as its own cause so the casualty rules can price it
        // differently from a real death.
        WarDetachmentCasualtyRules.RemovalCause cause = event.isCanceled()
                ? WarDetachmentCasualtyRules.RemovalCause.CANCELLED_DEATH
                : WarDetachmentCasualtyRules.RemovalCause.NORMAL_DEATH;
        // A zero or negative charge means no accounting, and the mob keeps its tags.
        if (WarDetachmentCasualtyRules.chargeFor(taggedWarUnit, cause) <= 0) return;
        // Tags are cleared first so the dead mob is no longer grouped with its detachment by later
        // scans.
        dead.getPersistentData().m_128473_("spore_ai_war_detachment");
        dead.getPersistentData().m_128473_("spore_ai_war_front");

        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        // Snapshots before and after the casualty let the trigger rules compare the detachment's
        // strength across this one loss.
        WarDetachmentRecord before = detachmentById(state, detachmentId);
        state.accountDetachmentCasualty(detachmentId, 1);
        WarDetachmentRecord after = detachmentById(state, detachmentId);
        // Without a saved detachment there is no campaign to notify, although the casualty call
        // above has already run.
        if (before == null) return;

        // During an active conflict, losses of a loaded detachment may trigger
        // major-casualty outcomes and strategy notifications.
        WarCampaignRecord campaign = state.getWarCampaignById(before.campaignId());
        if (campaign == null) return;
        MindRelationRecord relation = state.getRelation(campaign.firstMindId(), campaign.secondMindId());
        // Strategy triggers fire only while the two minds of the campaign are in CONFLICT.
        if (relation == null || relation.state() != MindRelationState.CONFLICT) return;
        for (WarStrategyEventTriggerRules.CampaignEventTrigger trigger :
                WarStrategyEventTriggerRules.forLoadedDetachmentLoss(campaign, before, after)) {
            // Each trigger both records a MAJOR_CASUALTIES outcome and notifies the strategy
            // service, stamped with the same game time.
            state.recordWarOverviewOutcome(new WarOverviewOutcome(
                    trigger.campaignId(),
                    trigger.mindId(),
                    WarOverviewOutcome.Kind.MAJOR_CASUALTIES,
                    level.m_46467_()));
            WarStrategyService.notifyTrigger(
                    level.m_7654_(),
                    state,
                    WarTheaterConfig.snapshot(),
                    trigger.campaignId(),
                    trigger.mindId(),
                    trigger.trigger(),
                    level.m_46467_());
        }
    }

    /**
     * Convert eligible logical detachments into a bounded number of loaded
     * entities, queuing staggered arrivals per campaign side.
     */
    public static boolean tickMaterialization(MinecraftServer server, MultiMindWorldData state,
                                              WarTheaterConfig.Tuning tuning, long now) {
        // Returns true only if at least one unit actually spawned during this call.
        if (server == null || state == null || tuning == null || !tuning.enabled()) return false;
        List<WarDetachmentRecord> detachments = state.getWarDetachments();
        if (detachments.isEmpty()) return false;
        // Without configured war units nothing spawns and pending arrivals are dropped.
        List<String> candidates = WarDeploymentExecutor.configuredWarUnitIds(HiveConfig.ALLOWED_SUMMONS.get());
        if (candidates.isEmpty()) {
            WarPendingArrivalQueue.clear();
            return false;
        }
        List<? extends String> roleOverrides = HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get();

        // One normalized cap applies to every (campaign, front, source mind) side.
        int cap = WarLoadedUnitCapRules.normalizeCap(tuning.maxLoadedUnitsPerSidePerFront());
        Map<UUID, WarFrontRecord> frontById = frontsById(state);
        List<TerritoryNodeRecord> nodes = state.getTerritoryNodes();
        WarFrontLoadRules.ChunkProbe probe = chunkProbe(server);
        // One scan of loaded units feeds both the per-detachment and the per-side counts for the
        // whole pass.
        Map<UUID, List<Mob>> loadedByDetachment = loadedUnitsByDetachment(server);
        Map<UUID, Integer> loadedPerDetachment = new HashMap<>();
        Map<ArrivalScope, Integer> loadedPerScope = new HashMap<>();
        for (Map.Entry<UUID, List<Mob>> entry : loadedByDetachment.entrySet()) {
            WarDetachmentRecord record = detachmentById(state, entry.getKey());
            // Loaded units whose detachment is no longer saved are not charged against any side's
            // budget.
            if (record == null) continue;
            loadedPerDetachment.merge(record.detachmentId(), entry.getValue().size(), Integer::sum);
            // Example: on one side, detachment A with 3 loaded units and detachment B with 2 give
            // a side count of 5.
            loadedPerScope.merge(scopeOf(record), entry.getValue().size(), Integer::sum);
        }

        // Each campaign side (campaign, front, source mind) shares one loaded-unit
        // cap; already loaded units consume that budget.
        for (ArrivalScope scope : orderedScopes(detachments)) {
            List<WarDetachmentRecord> group = scopedDetachments(detachments, scope);
            int alreadyLoaded = loadedPerScope.getOrDefault(scope, 0);
            // A side that is already at its cap queues nothing new, but arrivals it queued earlier
            // stay queued.
            if (WarLoadedUnitCapRules.remainingBudget(alreadyLoaded, cap) <= 0) continue;
            WarDetachmentMaterializationRules.MaterializationPlan plan =
                    WarDetachmentMaterializationRules.materializationPlan(group, alreadyLoaded, cap,
                            PASS_DETACHMENT_BATCH, ARRIVAL_STAGGER_TICKS);
            for (int index = 0; index < plan.toMaterialize().size(); index++) {
                // Existing arrivals keep their original due tick.
                long offset = index < plan.staggerOffsets().size() ? plan.staggerOffsets().get(index) : 0L;
                WarPendingArrivalQueue.queueIfAbsent(plan.toMaterialize().get(index).detachmentId(),
                        now + Math.max(0L, offset));
            }
        }
        // Keep only queued arrivals that still belong to a live detachment.
        WarPendingArrivalQueue.retainAll(WarDetachmentMaterializationRules.prunePendingArrivals(
                WarPendingArrivalQueue.queuedIds(), detachments));

        boolean spawnedAny = false;
        for (WarDetachmentRecord detachment : detachments) {
            if (detachment == null || detachment.isDestroyed()) continue;
            // Only detachments whose queued arrival is due at now go on to spawn.
            if (!WarPendingArrivalQueue.claimIfDue(detachment.detachmentId(), now)) continue;
            WarFrontRecord front = frontById.get(detachment.frontId());
            TerritoryNodeRecord origin = nodeById(state, detachment.originNodeId());
            // The edge test accepts every pair, so any link within supplyLinkDistance counts; a
            // missing origin node gives an empty supplied set.
            Set<UUID> suppliedOriginNodeIds = origin == null ? Set.of()
                    : WarSupplyGraph.suppliedNodeIds(nodes, detachment.sourceMindId(), origin.dimension(),
                            tuning.supplyLinkDistance(), (from, to) -> true);
            if (!WarDetachmentMaterializationRules.isMaterializable(detachment, front,
                    nodes, suppliedOriginNodeIds, probe)) continue;

            ArrivalScope scope = scopeOf(detachment);
            // Counts are re-read from the map that earlier spawns in this same pass have raised,
            // so detachments on one side share a single budget.
            int alreadyLoaded = loadedPerScope.getOrDefault(scope, 0);
            int budget = WarLoadedUnitCapRules.remainingBudget(alreadyLoaded, cap);
            // The number requested equals the size of the role mix.
            List<String> resolved = WarDetachmentUnitSelection.selectForRoles(
                    detachment.roleMix(),
                    candidates,
                    roleOverrides,
                    detachment.roleMix().size());
            int loadedHere = loadedPerDetachment.getOrDefault(detachment.detachmentId(), 0);
            // Units arrive in fixed-size groups bounded by the remaining side budget.
            WarDetachmentUnitSelection.ArrivalBatch batch = WarDetachmentUnitSelection.arrivalBatch(
                    detachment, resolved, loadedHere, budget,
                    ARRIVAL_GROUP_SIZE);
            // An empty batch leaves the detachment's saved state unchanged.
            if (batch.unitIds().isEmpty()) continue;

            int spawned = 0;
            for (String unitId : batch.unitIds()) {
                // Only successful spawns are counted, so a partly failed batch still counts the
                // units that did spawn.
                if (WarDeploymentExecutor.materializeDetachment(server, state, detachment, unitId, now)) spawned++;
            }
            if (spawned <= 0) continue;

            spawnedAny = true;
            loadedPerScope.merge(scope, spawned, Integer::sum);
            loadedPerDetachment.merge(detachment.detachmentId(), spawned, Integer::sum);
            // The record becomes MATERIALIZED as soon as at least one unit of this batch spawned.
            state.putWarDetachment(WarDetachmentMovementRules.withState(detachment,
                    WarDetachmentState.MATERIALIZED, now));

            if (batch.remainingAfterBatch() > 0) {
                // The rest of the detachment arrives in a later, staggered batch.
                WarPendingArrivalQueue.reschedule(detachment.detachmentId(), now + ARRIVAL_STAGGER_TICKS);
            }
        }
        return spawnedAny;
    }

    /**
     * Re-issues movement every call to each loaded unit of every detachment, according to that
     * detachment's current order.
     */
    public static void tickOrders(MinecraftServer server, MultiMindWorldData state, long now) {
        if (server == null || state == null) return;
        Map<UUID, List<Mob>> loadedByDetachment = loadedUnitsByDetachment(server);
        // With no loaded war units there is nothing to steer.
        if (loadedByDetachment.isEmpty()) return;
        for (WarDetachmentRecord detachment : state.getWarDetachments()) {
            if (detachment == null) continue;
            List<Mob> units = loadedByDetachment.get(detachment.detachmentId());
            if (units == null || units.isEmpty()) continue;
            if (detachment.order() == WarDetachmentOrder.HOLD) {
                // Hold cancels navigation.
                for (Mob unit : units) unit.m_21573_().m_26573_();
                continue;
            }
            // Move heads for the target node; Retreat falls back to the origin node.
            UUID goal = detachment.order() == WarDetachmentOrder.RETREAT
                    ? detachment.originNodeId() : detachment.targetNodeId();
            // An order with no goal node leaves the units where they are.
            if (goal == null) continue;
            // The target may be null when the node is no longer saved; it is passed on to
            // detachmentGoal as is.
            TerritoryNodeRecord target = nodeById(state, goal);
            for (Mob unit : units) {
                if (!(unit.m_9236_() instanceof ServerLevel level) || !unit.m_6084_()) continue;
                WarCombatObjectiveRuntime.walk(unit,
                        WarCombatObjectiveRuntime.detachmentGoal(unit, state, detachment, target), level);
            }
        }
    }

    /**
     * Counts live tagged units whose detachment is still saved, reading the state from the server
     * directly.
     */
    public static boolean hasLoadedWarUnits(MinecraftServer server, UUID campaignId) {
        if (server == null || campaignId == null) return false;
        List<WarLoadedUnitCapRules.LoadedUnit> loaded =
                loadedUnitFacts(server, MultiMindWorldData.get(server.m_129783_()));
        return WarLoadedUnitCapRules.countCampaign(loaded, campaignId) > 0;
    }

    /**
     * Tests each saved front against loaded chunks through the same probe used for
     * materialization.
     */
    public static Set<UUID> loadedFrontIds(MinecraftServer server, MultiMindWorldData state) {
        if (server == null || state == null) return Set.of();
        WarFrontLoadRules.ChunkProbe probe = chunkProbe(server);
        Set<UUID> loaded = new HashSet<>();
        for (WarFrontRecord front : state.getWarFronts()) {
            if (front != null && WarFrontLoadRules.isFrontLoaded(front, state.getTerritoryNodes(), probe)) {
                loaded.add(front.frontId());
            }
        }
        // The caller receives an unmodifiable copy.
        return Set.copyOf(loaded);
    }

    /**
     * Detachment IDs that currently have at least one loaded representative.
     */
    public static Set<UUID> loadedDetachmentIds(MinecraftServer server) {
        return server == null ? Set.of() : Set.copyOf(loadedUnitsByDetachment(server).keySet());
    }

    /**
     * Clear all pending materialization schedules.
     */
    public static void clearPendingArrivals() {
        WarPendingArrivalQueue.clear();
    }

    /** Release the pending schedules of the given detachments. */
    public static void removePendingArrivals(Collection<UUID> detachmentIds) {
        WarPendingArrivalQueue.remove(detachmentIds);
    }

    /**
     * Pays, tags and adds one unit in a fixed order: the cost is checked, the entity is built and
     * placed, the cost is deducted, the tags are written, and the entity is added, with a refund
     * if adding fails.
     */
    public static boolean materialize(ServerLevel level, WarDetachmentRecord detachment, String unitId,
                                      BlockPos spawnPos, long now) {
        if (level == null || detachment == null || unitId == null || spawnPos == null) return false;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        int cost = UnitNutrientCostService.cost(unitId);
        // Unaffordable materialization stalls and leaves the detachment unchanged.
        if (cost <= 0 || hive.getMindInfectionPoints(detachment.sourceMindId()) < cost) return false;
        Mob unit = WarDeploymentExecutor.createUnit(level, unitId);
        if (unit == null) return false;
        // Places the unit at the centre of the spawn block, one block above it.
        unit.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_() + 1.0D, spawnPos.m_123343_() + 0.5D, 0.0F, 0.0F);
        // The deduction comes after the entity is built, so a failed creation costs nothing.
        if (!hive.tryDeductMindInfectionPoints(detachment.sourceMindId(), cost)) {
            // The cost could not be paid; remove the not-yet-joined entity.
            unit.m_146870_();
            return false;
        }
        MindAffiliationManager.markDeployed(unit, detachment.sourceMindId());
        // The tags are written before the entity is added to the level.
        unit.getPersistentData().m_128362_("spore_ai_war_detachment", detachment.detachmentId());
        unit.getPersistentData().m_128362_("spore_ai_war_front", detachment.frontId());
        // The refund adds the cost back to the current balance instead of restoring an earlier
        // value.
        if (!level.m_7967_(unit)) {
            // The entity could not join the level: refund its cost.
            hive.setMindInfectionPoints(detachment.sourceMindId(),
                    hive.getMindInfectionPoints(detachment.sourceMindId()) + cost);
            unit.m_146870_();
            return false;
        }
        return true;
    }

    /**
     * Sweeps every level for dead mobs that still carry war tags.
     */
    public static void tickLoaded(MinecraftServer server, MultiMindWorldData state, long now) {
        if (server == null || state == null) return;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof Mob mob && !mob.m_6084_()
                        && mob.getPersistentData().m_128403_("spore_ai_war_detachment")) {
                    // Clear war tags from dead units.
                    mob.getPersistentData().m_128473_("spore_ai_war_detachment");
                    mob.getPersistentData().m_128473_("spore_ai_war_front");
                }
            }
        }
    }

    /**
     * Moves only the detachment's loaded units; its saved order and state are not changed here.
     */
    public static void orderRetreat(MinecraftServer server, WarDetachmentRecord detachment,
                                    List<UUID> suppliedFriendlyNodeIds) {
        if (server == null || detachment == null) return;
        UUID destination = WarDetachmentMovementRules.retreatDestination(detachment, suppliedFriendlyNodeIds);
        // No destination among the supplied friendly nodes means no movement.
        if (destination == null) return;
        MultiMindWorldData state = MultiMindWorldData.get(server.m_129783_());
        List<Mob> units = loadedUnitsByDetachment(server).get(detachment.detachmentId());
        if (units == null || units.isEmpty()) return;
        // driveToward skips units that are in a different dimension from the destination node.
        driveToward(units, nodeById(state, destination));
    }

    /**
     * Turns every detachment of the attacker in the pair's campaign into a returning retreat and
     * hands its loaded units to repatriation.
     */
    public static void retreatMindFromRecovery(MinecraftServer server, MultiMindWorldData state,
                                               UUID attackerMindId, UUID recoveringMindId) {
        // Null minds, or a mind paired with itself, are ignored.
        if (server == null || state == null
                || attackerMindId == null || recoveringMindId == null || attackerMindId.equals(recoveringMindId)) return;
        // The campaign id is derived from the two mind ids.
        UUID campaignId = WarStrategyFactRules.campaignIdFor(attackerMindId, recoveringMindId);
        Map<UUID, List<Mob>> loaded = loadedUnitsByDetachment(server);
        // Iterates a copy so that putWarDetachment can replace records while the loop runs.
        for (WarDetachmentRecord detachment : List.copyOf(state.getWarDetachments())) {
            if (detachment == null || !detachment.belongsTo(campaignId, attackerMindId)) continue;
            WarDetachmentRecord retreating = detachment.withOrder(WarDetachmentOrder.RETREAT, null);
            state.putWarDetachment(WarDetachmentMovementRules.withState(retreating,
                    WarDetachmentState.RETURNING, server.m_129783_().m_46467_()));
            // Dropping the pending arrival stops any further units from spawning for a retreating
            // detachment.
            removePendingArrivals(List.of(detachment.detachmentId()));
            // Loaded units begin repatriation toward the recovering Mind.
            for (Mob unit : loaded.getOrDefault(detachment.detachmentId(), List.of())) if (unit != null) WarRepatriationRuntime.begin(unit, state, recoveringMindId);
        }
    }

    /**
     * Rebuilt from every entity in every level on each call; detachments with no live tagged units
     * are absent from the map.
     */
    private static Map<UUID, List<Mob>> loadedUnitsByDetachment(MinecraftServer server) {
        Map<UUID, List<Mob>> byDetachment = new HashMap<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof Mob mob) || !mob.m_6084_()) continue;
                if (!mob.getPersistentData().m_128403_("spore_ai_war_detachment")) continue;
                UUID detachmentId = mob.getPersistentData().m_128342_("spore_ai_war_detachment");
                byDetachment.computeIfAbsent(detachmentId, ignored -> new ArrayList<>()).add(mob);
            }
        }
        return byDetachment;
    }

    /**
     * Emits one fact per loaded unit, so the counts seen by WarLoadedUnitCapRules equal unit
     * counts.
     */
    private static List<WarLoadedUnitCapRules.LoadedUnit> loadedUnitFacts(MinecraftServer server, MultiMindWorldData state) {
        List<WarLoadedUnitCapRules.LoadedUnit> facts = new ArrayList<>();
        for (Map.Entry<UUID, List<Mob>> entry : loadedUnitsByDetachment(server).entrySet()) {
            WarDetachmentRecord record = detachmentById(state, entry.getKey());
            if (record == null) continue;
            for (int index = 0; index < entry.getValue().size(); index++) {
                facts.add(new WarLoadedUnitCapRules.LoadedUnit(
                        record.campaignId(), record.frontId(), record.sourceMindId()));
            }
        }
        return facts;
    }

    private static void driveToward(List<Mob> units, TerritoryNodeRecord node) {
        if (units == null || node == null) return;
        BlockPos position = BlockPos.m_122022_(node.packedPosition());
        for (Mob unit : units) {
            if (unit == null || !unit.m_6084_()
                    || !node.dimension().equals(unit.m_9236_().m_46472_().m_135782_().toString())) continue;
            // x and z are centred on the block, while y is used unchanged.
            unit.m_21573_().m_26519_(position.m_123341_() + 0.5D, position.m_123342_(), position.m_123343_() + 0.5D, ORDER_MOVE_SPEED);
        }
    }

    /**
     * A linear scan; a null state or id yields null.
     */
    private static TerritoryNodeRecord nodeById(MultiMindWorldData state, UUID nodeId) {
        if (state == null || nodeId == null) return null;
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (node != null && nodeId.equals(node.nodeId())) return node;
        }
        return null;
    }

    /**
     * A linear scan, called once per loaded detachment by the counting loops, so the cost grows
     * with both counts.
     */
    private static WarDetachmentRecord detachmentById(MultiMindWorldData state, UUID detachmentId) {
        if (state == null || detachmentId == null) return null;
        for (WarDetachmentRecord detachment : state.getWarDetachments()) {
            if (detachment != null && detachmentId.equals(detachment.detachmentId())) return detachment;
        }
        return null;
    }

    private static Map<UUID, WarFrontRecord> frontsById(MultiMindWorldData state) {
        Map<UUID, WarFrontRecord> byId = new HashMap<>();
        if (state == null) return byId;
        for (WarFrontRecord front : state.getWarFronts()) {
            // Fronts with null ids are skipped; for a duplicated id the later entry wins.
            if (front != null && front.frontId() != null) byId.put(front.frontId(), front);
        }
        return byId;
    }

    /** Adapt loaded-chunk checks to WarFrontLoadRules' probe. */
    private static WarFrontLoadRules.ChunkProbe chunkProbe(MinecraftServer server) {
        // A dimension that cannot be resolved counts as unloaded.
        return (dimension, packedPosition) -> {
            ServerLevel level = dimensionLevel(server, dimension);
            if (level == null) return false;
            return level.m_46805_(BlockPos.m_122022_(packedPosition));
        };
    }

    private static ServerLevel dimensionLevel(MinecraftServer server, String dimension) {
        if (server == null || dimension == null || dimension.isBlank()) return null;
        ResourceLocation id = ResourceLocation.m_135820_(dimension);
        // An unparseable dimension string gives no level.
        if (id == null) return null;
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    /**
     * Two detachments share a budget exactly when all three ids match.
     */
    private static ArrivalScope scopeOf(WarDetachmentRecord detachment) {
        return new ArrivalScope(detachment.campaignId(), detachment.frontId(), detachment.sourceMindId());
    }

    private static List<ArrivalScope> orderedScopes(List<WarDetachmentRecord> detachments) {
        Set<ArrivalScope> scopes = new HashSet<>();
        for (WarDetachmentRecord detachment : detachments) {
            // Destroyed detachments open no side.
            if (detachment != null && !detachment.isDestroyed()) scopes.add(scopeOf(detachment));
        }
        List<ArrivalScope> ordered = new ArrayList<>(scopes);
        ordered.sort(Comparator.comparing(ArrivalScope::campaignId)
                .thenComparing(ArrivalScope::frontId)
                .thenComparing(ArrivalScope::sourceMindId));
        return ordered;
    }

    /**
     * Scans the full list for each side, so queuing grows with sides times detachments.
     */
    private static List<WarDetachmentRecord> scopedDetachments(List<WarDetachmentRecord> detachments,
                                                               ArrivalScope scope) {
        List<WarDetachmentRecord> group = new ArrayList<>();
        for (WarDetachmentRecord detachment : detachments) {
            if (detachment != null && !detachment.isDestroyed() && scope.equals(scopeOf(detachment))) {
                group.add(detachment);
            }
        }
        // Sorting by detachment id gives materializationPlan a stable input order.
        group.sort(Comparator.comparing(WarDetachmentRecord::detachmentId));
        return group;
    }

    /**
     * Record equality over the three ids makes this usable as a map key for per-side counts.
     */
    private record ArrivalScope(UUID campaignId, UUID frontId, UUID sourceMindId) {}
}
