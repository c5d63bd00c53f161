/*
 * Maintains the territory node records kept in MultiMindWorldData and runs the war theatre on top
 * of them. Registration methods create or refresh core, nest, outpost and resource nodes.
 * Anchor-loss handlers deactivate cores and delete other nodes. refreshFronts rebuilds the stored
 * fronts from conflicting relations and campaigns, and tickLoadedCapture moves capture progress
 * along each front by counting affiliated living entities near a node. Supply status from
 * suppliedNodeIds gates front selection, capture speed and intrusion scans. Records are immutable,
 * so every change builds a new TerritoryNodeRecord and upserts it by node id.
 */
package com.sx.sporeaimod;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * Stable territory identities and deterministic capture for loaded nodes.
 */
public final class WarTerritoryService {
    /**
     * Prefix of the name string hashed into nest node ids. Changing it gives every existing nest a
     * new id on its next registration, leaving the old records behind.
     */
    private static final String NEST_NODE_NAMESPACE = "spore_ai:war_territory/nest/";
    /**
     * Control radius in blocks given to every registered nest, used for the capture and intrusion
     * boxes.
     */
    private static final int DEFAULT_NEST_RADIUS = 48;
    /**
     * Control radius in blocks given to every outpost or resource node created by placeWarNode.
     */
    private static final int DEFAULT_WAR_NODE_RADIUS = 32;
    /**
     * Last tick seen by tickLoadedCapture, stored per server object and compared by identity
     * rather than equals. It is the only state this class holds between calls.
     */
    private static final Map<MinecraftServer, Long> LAST_CAPTURE_TICKS = new IdentityHashMap<>();

    private WarTerritoryService() {
    }

    /**
     * Forgets the stored capture tick for this server. The next tickLoadedCapture on it then finds
     * no previous tick and only records the current one.
     */
    public static void clearServer(MinecraftServer server) {
        if (server != null) {
            LAST_CAPTURE_TICKS.remove(server);
        }
    }

    public static UUID coreNodeId(UUID mindId, String dimension) {
        return WarTerritoryRules.coreNodeId(mindId, dimension);
    }

    static UUID frontId(UUID firstNodeId, UUID secondNodeId) {
        return WarTerritoryRules.frontId(firstNodeId, secondNodeId);
    }

    static TerritoryNodeRecord coreRecord(
        TerritoryNodeRecord existing,
        UUID mindId,
        String dimension,
        long packedPosition,
        UUID physicalAnchorId,
        long now,
        int controlRadius
    ) {
        return WarTerritoryRules.coreRecord(
            existing,
            mindId,
            dimension,
            packedPosition,
            physicalAnchorId,
            now,
            controlRadius
        );
    }

    /**
     * Creates or updates the core node of exactly exactMindId. It rejects the call when the
     * entity's current mind id differs, when its registry type id is not spore:proto, or when the
     * mind is archived or permanently dead. The node id is derived from mind and dimension, so
     * re-registering the same mind in the same dimension reuses one record, and coreRecord
     * receives the existing record to merge with.
     */
    public static boolean registerCore(Entity core, UUID exactMindId, long now) {
        if (core == null || exactMindId == null
            || !(core.m_9236_() instanceof ServerLevel level)
            || level.m_5776_() || !exactMindId.equals(MindIdentityManager.peekMindId(core))) {
            return false;
        }
        ResourceLocation typeId = BuiltInRegistries.f_256780_.m_7981_(core.m_6095_());
        if (typeId == null || !"spore:proto".equals(typeId.toString())) {
            return false;
        }
        // Both stores are read from the level given by m_129783_ whatever dimension the core is
        // in. Every dimension therefore shares one set of records.
        var overworld = level.m_7654_().m_129783_();
        MultiMindWorldData     data  = MultiMindWorldData.get(overworld);
        HiveWorldData          hive = HiveWorldData     .get(overworld);
        if (data.isArchived(exactMindId) || hive.isPermanentlyDead(exactMindId)) {
            return false;
        }
        String     dimension = level.m_46472_().m_135782_().toString();
        UUID       nodeId    = coreNodeId(exactMindId, dimension);
        TerritoryNodeRecord existing = findNode(data.getTerritoryNodes(), nodeId);
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        // Clamps the configured warning radius to at least 1. For example, a setting of 0 or -5
        // gives a control radius of 1.
        int radius = Math.max(1, tuning.warningRadius());
        data.upsertTerritoryNode(coreRecord(
            existing,
            exactMindId,
            dimension,
            core.m_20183_().m_121878_(),
            core.m_20148_(),
            now,
            radius
        ));
        return true;
    }

    /**
     * Registers a nest under the mind it is currently affiliated with, after the nest catalog
     * accepts the entity for that mind. The id hashes mind, dimension and entity UUID, so a nest
     * that changes affiliation gets a new record instead of moving the old one. Garrison capacity,
     * reserve and creation tick carry over from an existing record. Capture progress and
     * contesting mind are reset to 0 and null on every registration.
     */
    public static boolean registerNest(Entity nest) {
        if (nest == null || !(nest.m_9236_() instanceof ServerLevel level) || level.m_5776_()) {
            return false;
        }
        UUID exactMindId = MindAffiliationManager.getAffiliatedMindId(nest);
        if (!WarNativeNestCatalog.isEligibleEntity(nest, exactMindId)) {
            return false;
        }
        var overworld = level.m_7654_().m_129783_();
        MultiMindWorldData data = MultiMindWorldData.get(overworld);
        if (data.isArchived(exactMindId) || HiveWorldData.get(overworld).isPermanentlyDead(exactMindId)) {
            return false;
        }
        String dimension = level.m_46472_().m_135782_().toString();
        // Builds a name such as the prefix, then the mind UUID, "/", the dimension id, "/" and the
        // entity UUID, then hashes it with namedId.
        UUID nodeId = namedId(NEST_NODE_NAMESPACE + exactMindId + "/" + dimension + "/" + nest.m_20148_());
        TerritoryNodeRecord existing = findNode(data.getTerritoryNodes(), nodeId);
        long now = level.m_46467_();
        data.upsertTerritoryNode(new TerritoryNodeRecord(
            nodeId,
            exactMindId,
            TerritoryNodeKind.NEST,
            dimension,
            nest.m_20183_().m_121878_(),
            DEFAULT_NEST_RADIUS,
            true,
            nest.m_20148_(),
            existing == null ? 0 : existing.garrisonCapacity(),
            existing == null ? 0 : existing.abstractReserve(),
            0.0,
            null,
            existing == null ? now : existing.createdTick(),
            now
        ));
        return true;
    }

    /**
     * Creates an outpost or resource node bound to an unbound MindWarNodeBlockEntity. The mind
     * must be known, not archived and not permanently dead. The block entity must have no mind,
     * node id or kind yet. Returns the new node id, or null on any rejection.
     */
    public static UUID placeWarNode(
        ServerLevel level,
        BlockPos position,
        UUID mindId,
        TerritoryNodeKind kind,
        long now
    ) {
        if (level == null || level.m_5776_() || position == null || mindId == null
            || (kind != TerritoryNodeKind.OUTPOST && kind != TerritoryNodeKind.RESOURCE)
            || !level.m_46805_(position)) {
            return null;
        }
        var overworld = level.m_7654_().m_129783_();
        HiveWorldData hive = HiveWorldData.get(overworld);
        MultiMindWorldData data = MultiMindWorldData.get(overworld);
        if (!hive.getKnownMindIds().contains(mindId) || data.isArchived(mindId)
            || hive.isPermanentlyDead(mindId)) {
            return null;
        }
        if (!(level.m_7702_(position) instanceof MindWarNodeBlockEntity nodeBlockEntity)
            || nodeBlockEntity.mindId().isPresent() || nodeBlockEntity.nodeId().isPresent()
            || nodeBlockEntity.nodeKind().isPresent()) {
            return null;
        }
        // A random id is used, so placing at the same spot twice yields different nodes. The id
        // also serves as the record's physicalAnchorId.
        UUID nodeId = UUID.randomUUID();
        // The binding must succeed before anything is written. A failed bind leaves world data
        // untouched and returns null.
        if (!nodeBlockEntity.bind(mindId, kind, nodeId)) return null;
        // Garrison capacity comes from the theatre's per-side unit limit at placement time and is
        // not refreshed later here.
        int capacity = WarTheaterConfig.snapshot().maxLoadedUnitsPerSidePerFront();
        data.upsertTerritoryNode(new TerritoryNodeRecord(
            nodeId,
            mindId,
            kind,
            level.m_46472_().m_135782_().toString(),
            position.m_121878_(),
            DEFAULT_WAR_NODE_RADIUS,
            true,
            nodeId,
            capacity,
            0,
            0.0,
            null,
            now,
            now
        ));
        return nodeId;
    }

    /**
     * Finds the first node whose physicalAnchorId equals the entity's UUID, which is the UUID
     * stored for cores and nests at registration, and delegates by node id. Returns false when no
     * node matches.
     */
    public static boolean onAnchorDestroyed(ServerLevel level, Entity physicalAnchor, long now) {
        if (level == null || physicalAnchor == null) {
            return false;
        }
        UUID anchorId = physicalAnchor.m_20148_();
        MultiMindWorldData data = MultiMindWorldData.get(level.m_7654_().m_129783_());
        TerritoryNodeRecord matched = data.getTerritoryNodes().stream()
            .filter(node -> anchorId.equals(node.physicalAnchorId()))
            .findFirst().orElse(null);
        return matched != null && onAnchorDestroyed(level, matched.nodeId(), now);
    }

    /**
     * Applies loss of a node's anchor, but only when the node exists and its dimension string
     * equals this level's. Cores stay stored but become inactive with no anchor and no capture
     * state, and every front touching them is removed. Any other kind is deleted outright, then
     * each campaign trigger for its former owner records NODE_LOST and notifies the strategy
     * service.
     */
    public static boolean onAnchorDestroyed(ServerLevel level, UUID nodeId, long now) {
        if (level == null || nodeId == null || level.m_5776_()) return false;
        MultiMindWorldData data = MultiMindWorldData.get(level.m_7654_().m_129783_());
        TerritoryNodeRecord node = findNode(data.getTerritoryNodes(), nodeId);
        if (node == null || !level.m_46472_().m_135782_().toString().equals(node.dimension())) {
            return false;
        }
        if (node.kind() == TerritoryNodeKind.CORE) {
            data.upsertTerritoryNode(copyNode(node, false, null, 0.0, null, now));
            removeFrontsForNode(data, nodeId);
        } else {
            data.removeTerritoryNode(nodeId);
        }
        // Uses the record read before the removal, so ownerMindId is still the owner who lost the
        // node.
        if (node.kind() != TerritoryNodeKind.CORE) {
            WarTheaterConfig.Tuning tuning = WarTheaterConfig.snapshot();
            for (WarStrategyEventTriggerRules.CampaignEventTrigger trigger
                : WarStrategyEventTriggerRules.forTerritoryChange(
                    data.getAllWarCampaigns(), node.ownerMindId(), true)) {
                data.recordWarOverviewOutcome(new WarOverviewOutcome(
                    trigger.campaignId(), node.ownerMindId(),
                    WarOverviewOutcome.Kind.NODE_LOST, now));
                WarStrategyService.notifyTrigger(level.m_7654_(), data, tuning,
                    trigger.campaignId(), trigger.mindId(), trigger.trigger(), now);
            }
        }
        return true;
    }

    /**
     * Recomputes the core id for this level's dimension only, so a core of the same mind in
     * another dimension is left alone.
     */
    public static boolean deactivateCore(ServerLevel level, UUID mindId, long now) {
        if (level == null || mindId == null) return false;
        return onAnchorDestroyed(level, coreNodeId(mindId, level.m_46472_().m_135782_().toString()), now);
    }

    /**
     * Recomputes which fronts should exist and makes the stored fronts match. Pairs of minds in
     * CONFLICT are collected as order-independent pair keys. The supply set and the current fronts
     * go to desiredFronts together with campaigns and the per-campaign limit. Does nothing when
     * the theatre is disabled.
     */
    public static void refreshFronts(
        MinecraftServer server,
        MultiMindWorldData data,
        WarTheaterConfig.Tuning tuning,
        long now
    ) {
        if (server == null || data == null || tuning == null || !tuning.enabled()) {
            return;
        }
        List<TerritoryNodeRecord> nodes = data.getTerritoryNodes();
        Set<UUID> supplied = suppliedNodeIds(nodes, tuning.supplyLinkDistance());
        Set<String> conflicts = new HashSet<>();
        for (MindRelationRecord relation : data.getAllRelations()) {
            if (relation.state() == MindRelationState.CONFLICT) {
                conflicts.add(MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId()));
            }
        }
        List<WarFrontRecord> desired = desiredFronts(
            nodes,
            data.getAllWarCampaigns(),
            conflicts,
            supplied,
            tuning.maxActiveFrontsPerCampaign(),
            data.getWarFronts()
        );
        Set<UUID> desiredIds = desired.stream()
            .map(WarFrontRecord::frontId)
            .collect(Collectors.toSet());
        // Stored fronts whose id is not in the desired list are removed first. Then every desired
        // front is written back, which also updates fronts that survive.
        for (WarFrontRecord existing : data.getWarFronts()) {
            if (!desiredIds.contains(existing.frontId())) {
                data.removeWarFront(existing.frontId());
            }
        }
        for (WarFrontRecord front : desired) {
            data.putWarFront(front);
        }
    }

    static List<WarFrontRecord> desiredFronts(
        Collection<TerritoryNodeRecord> nodes,
        Collection<WarCampaignRecord> campaigns,
        Set<String> conflictPairKeys,
        Set<UUID> suppliedNodeIds,
        int maxActiveFronts,
        Collection<WarFrontRecord> existingFronts
    ) {
        return WarTerritoryRules.desiredFronts(
            nodes,
            campaigns,
            conflictPairKeys,
            suppliedNodeIds,
            maxActiveFronts,
            existingFronts
        );
    }

    /**
     * Advances capture on every non-dormant front, scaled by ticks elapsed since this server's
     * previous call. The first call for a server, or a call whose tick is not later than the
     * stored one, only records the tick. For example, previous 1000 and now 1020 gives
     * elapsedTicks 20. Each front is processed in both directions: the first node attacked by the
     * second mind, then the second node attacked by the first.
     */
    public static void tickLoadedCapture(
        MinecraftServer server,
        MultiMindWorldData data,
        WarTheaterConfig.Tuning tuning,
        long now
    ) {
        if (server == null || data == null || tuning == null || !tuning.enabled()) {
            return;
        }
        // Stores the new tick and fetches the old one in one step, so the tick is recorded even
        // when the method returns early below.
        Long previousTick = LAST_CAPTURE_TICKS.put(server, now);
        long elapsedTicks = previousTick == null ? 0L : Math.max(0L, now - previousTick);
        if (elapsedTicks <= 0L) {
            return;
        }
        List<TerritoryNodeRecord> nodes = data.getTerritoryNodes();
        // Index built once from the records as they are at the start. Later fronts in this call
        // still see a node's pre-capture record, but the processed set stops it from advancing
        // twice.
        Map<UUID, TerritoryNodeRecord> byId = new HashMap<>();
        for (TerritoryNodeRecord node : nodes) {
            byId.put(node.nodeId(), node);
        }
        Set<UUID> supplied = suppliedNodeIds(nodes, tuning.supplyLinkDistance());
        // Shared across all fronts so each node advances at most once per call. When a node sits
        // on several fronts, the first eligible front in getWarFronts order wins.
        Set<UUID> processed = new HashSet<>();
        for (WarFrontRecord front : data.getWarFronts()) {
            if (front.status() == WarFrontStatus.DORMANT) {
                continue;
            }
            TerritoryNodeRecord first = byId.get(front.firstNodeId());
            TerritoryNodeRecord second = byId.get(front.secondNodeId());
            advanceLoadedNode(server, data, first, second, front.secondMindId(), supplied,
                tuning.nodeCaptureSeconds(), elapsedTicks, now, processed);
            advanceLoadedNode(server, data, second, first, front.firstMindId(), supplied,
                tuning.nodeCaptureSeconds(), elapsedTicks, now, processed);
        }
    }

    /**
     * Raises at most one INTRUSION relation event per pair of minds per scan. Only active, owned,
     * supplied nodes of non-archived minds are checked, and only if their level resolves and
     * passes the position check. Any alive entity affiliated with another mind inside the node's
     * box counts.
     */
    public static void scanNodeIntrusions(
        MinecraftServer server,
        MindConflictTuning tuning,
        long now
    ) {
        if (server == null || tuning == null || !tuning.enabled() || !tuning.territoryEnabled()) {
            return;
        }
        WarTheaterConfig.Tuning theater = WarTheaterConfig.snapshot();
        if (!theater.enabled()) {
            return;
        }
        MultiMindWorldData data = MultiMindWorldData.get(server.m_129783_());
        List<TerritoryNodeRecord> nodes = data.getTerritoryNodes();
        Set<UUID> supplied = suppliedNodeIds(nodes, theater.supplyLinkDistance());
        // A TreeMap keyed by pair key emits events in a fixed order. Because of putIfAbsent, if
        // minds A and B each stand in the other's territory, only the direction found first is
        // reported.
        Map<String, Intrusion> byPair = new TreeMap<>();
        for (TerritoryNodeRecord node : nodes) {
            if (!node.active() || node.ownerMindId() == null || !supplied.contains(node.nodeId())
                || data.isArchived(node.ownerMindId())) {
                continue;
            }
            ServerLevel level = findLevel(server, node.dimension());
            BlockPos anchor = BlockPos.m_122022_(node.packedPosition());
            if (level == null || !level.m_46805_(anchor)) {
                continue;
            }
            // Expands the anchor's one-block box by the radius on every side. A radius of 32 gives
            // a cube 65 blocks wide, 1 + 2 × 32.
            AABB area = new AABB(anchor).m_82400_(node.controlRadius());
            for (Entity foreign : level.m_6443_(
                Entity.class,
                area,
                entity -> entity.m_6084_()
                    && MindAffiliationManager.getAffiliatedMindId(entity) != null
            )) {
                UUID foreignMind = MindAffiliationManager.getAffiliatedMindId(foreign);
                if (foreignMind == null || foreignMind.equals(node.ownerMindId())) {
                    continue;
                }
                String pairKey = MindConflictRules.pairKey(node.ownerMindId(), foreignMind);
                byPair.putIfAbsent(pairKey, new Intrusion(foreignMind, node.ownerMindId()));
            }
        }
        for (Intrusion intrusion : byPair.values()) {
            data.applyRelationEvent(new MindRelationEvent(
                MindRelationEvent.Type.INTRUSION,
                intrusion.foreignMindId(),
                intrusion.ownerMindId(),
                null,
                now
            ), tuning);
        }
    }

    /**
     * Settles pending node transfers independently of territory feature toggles.
     */
    public static void reconcilePendingNodeTransfers(
        MinecraftServer server,
        MultiMindWorldData data,
        long now
    ) {
        // Works through pending node transfers whatever the territory toggles are set to. A
        // transfer whose node no longer exists is settled with no anchor data. A transfer whose
        // level cannot be resolved, or whose position fails the level check, stays pending for a
        // later call. Otherwise the block entity's bound node id, kind and owner go to
        // settleNodeTransfer. All three are null when the block is not a MindWarNodeBlockEntity.
        if (server == null || data == null) return;
        List<WarNodeTransferRecord> pending = data.getPendingNodeTransfers();
        if (pending.isEmpty()) return;
        Map<UUID, TerritoryNodeRecord> byId = new HashMap<>();
        for (TerritoryNodeRecord node : data.getTerritoryNodes()) byId.put(node.nodeId(), node);
        for (WarNodeTransferRecord transfer : pending) {
            TerritoryNodeRecord node = byId.get(transfer.nodeId());
            if (node == null) {
                data.settleNodeTransfer(transfer.nodeId(), transfer.winnerMindId(), null, null, null, now);
                continue;
            }
            ServerLevel level = findLevel(server, node.dimension());
            BlockPos position = BlockPos.m_122022_(node.packedPosition());
            if (level == null || !level.m_46805_(position)) continue;
            MindWarNodeBlockEntity blockEntity =
                level.m_7702_(position) instanceof MindWarNodeBlockEntity found ? found : null;
            UUID anchorNodeId = blockEntity == null ? null : blockEntity.nodeId().orElse(null);
            TerritoryNodeKind anchorKind = blockEntity == null ? null : blockEntity.nodeKind().orElse(null);
            UUID anchorOwner = blockEntity == null ? null : blockEntity.mindId().orElse(null);
            WarNodeTransferRules.SettlementKind kind = data.settleNodeTransfer(
                transfer.nodeId(), transfer.winnerMindId(), anchorNodeId, anchorKind, anchorOwner, now);
            // Rebinds the block only on a COMPLETE settlement and only if the block was still
            // bound to the owner in the record read before settling.
            if (blockEntity != null
                && kind == WarNodeTransferRules.SettlementKind.COMPLETE
                && node.ownerMindId().equals(anchorOwner)) {
                blockEntity.rebind(transfer.winnerMindId());
            }
        }
    }

    /**
     * Moves one node's capture toward attackerMindId. Cores, inactive nodes and missing records
     * are skipped. While another mind is contesting, this attacker is ignored until the progress
     * reaches 0 and the contester is cleared. Alive living entities in the control box are
     * counted: those of the attacker add to attack, those of the owner add to defence, and all
     * others are ignored. The strengths, attacker supply, capture seconds and elapsed ticks go to
     * WarCaptureRules.nextProgress.
     */
    private static void advanceLoadedNode(
        MinecraftServer server,
        MultiMindWorldData data,
        TerritoryNodeRecord node,
        TerritoryNodeRecord attackerNode,
        UUID attackerMindId,
        Set<UUID> supplied,
        int captureSeconds,
        long elapsedTicks,
        long now,
        Set<UUID> processed
    ) {
        if (node == null || attackerNode == null
            || node.kind() == TerritoryNodeKind.CORE
            || !node.active()) {
            return;
        }
        if (node.contestingMindId() != null && !node.contestingMindId().equals(attackerMindId)) {
            return;
        }
        // Marks the node only after the contest check. A front whose attacker is blocked by the
        // lock therefore leaves the node free for the contester's own front in the same call.
        if (!processed.add(node.nodeId())) {
            return;
        }
        ServerLevel level = findLevel(server, node.dimension());
        BlockPos position = BlockPos.m_122022_(node.packedPosition());
        // Requires the anchor to still match the record (see physicalAnchorLoaded). Without this
        // check, progress could build on a node whose nest or block no longer belongs to its
        // owner.
        if (level == null || !level.m_46805_(position) || !physicalAnchorLoaded(level, node, position)) {
            return;
        }
        int radius = node.controlRadius();
        int attackerStrength = 0;
        int defenderStrength = 0;
        for (LivingEntity entity : level.m_6443_(
            LivingEntity.class,
            new AABB(position).m_82400_(radius),
            Entity::m_6084_
        )) {
            UUID affiliation = MindAffiliationManager.getAffiliatedMindId(entity);
            if (attackerMindId.equals(affiliation)) {
                attackerStrength++;
            } else if (node.ownerMindId().equals(affiliation)) {
                defenderStrength++;
            }
        }
        // Supply is judged on the attacker's node of this front, not on the node under attack.
        boolean attackerSupplied = supplied.contains(attackerNode.nodeId());
        double next = WarCaptureRules.nextProgress(
            node.kind(),
            node.captureProgress(),
            attackerStrength,
            defenderStrength,
            attackerSupplied,
            captureSeconds,
            elapsedTicks
        );
        MindWarNodeBlockEntity blockEntity =
            level.m_7702_(position) instanceof MindWarNodeBlockEntity found ? found : null;
        // rebind runs only when completion says TRANSFER. If it fails, the code falls through and
        // stores the progress instead. On success the new owner is written with progress reset,
        // outcomes are recorded, and triggers fire for the previous owner.
        if (WarCaptureRules.completion(node.kind(), next, blockEntity != null)
            == WarCaptureRules.Completion.TRANSFER
            && blockEntity.rebind(attackerMindId)) {
            data.upsertTerritoryNode(transferNodeOwner(node, attackerMindId, now));
            recordTerritoryOutcome(data, node.ownerMindId(), attackerMindId, now);
            WarTheaterConfig.Tuning tuning = WarTheaterConfig.snapshot();
            for (WarStrategyEventTriggerRules.CampaignEventTrigger trigger
                : WarStrategyEventTriggerRules.forTerritoryChange(
                    data.getAllWarCampaigns(), node.ownerMindId(), true)) {
                WarStrategyService.notifyTrigger(server, data, tuning,
                    trigger.campaignId(), trigger.mindId(), trigger.trigger(), now);
            }
            return;
        }
        // The contest lock is held only while progress is above 0. Once progress falls to 0 the
        // contester is cleared and any mind may start a contest.
        UUID contester = next > 0.0 ? attackerMindId : null;
        // Skips the upsert when neither progress nor contester changed, so idle nodes do not get a
        // new update tick.
        if (Double.compare(next, node.captureProgress()) != 0
            || !Objects.equals(contester, node.contestingMindId())) {
            data.upsertTerritoryNode(copyNode(node, true, node.physicalAnchorId(),
                next, contester, now));
        }
    }

    /**
     * For every non-null campaign whose two minds are exactly these owners in either order,
     * records NODE_LOST for the previous owner and NODE_CAPTURED for the new one. The campaign id
     * is rebuilt from the campaign's mind pair, not read from the record.
     */
    private static void recordTerritoryOutcome(
        MultiMindWorldData data,
        UUID previousOwner,
        UUID newOwner,
        long now
    ) {
        if (data == null || previousOwner == null || newOwner == null) return;
        for (WarCampaignRecord campaign : data.getAllWarCampaigns()) {
            if (campaign == null) continue;
            boolean exactPair =
                (previousOwner.equals(campaign.firstMindId())
                    && newOwner.equals(campaign.secondMindId()))
                || (previousOwner.equals(campaign.secondMindId())
                    && newOwner.equals(campaign.firstMindId()));
            if (!exactPair) continue;
            UUID campaignId = WarStrategyFactRules.campaignIdFor(
                campaign.firstMindId(), campaign.secondMindId());
            data.recordWarOverviewOutcome(new WarOverviewOutcome(
                campaignId, previousOwner, WarOverviewOutcome.Kind.NODE_LOST, now));
            data.recordWarOverviewOutcome(new WarOverviewOutcome(
                campaignId, newOwner, WarOverviewOutcome.Kind.NODE_CAPTURED, now));
        }
    }

    /**
     * Confirms the node still has a matching physical anchor. A nest needs an entity with the
     * stored anchor UUID that is alive, still affiliated with the owner and still accepted by the
     * nest catalog. Any other kind needs a MindWarNodeBlockEntity at the position whose bound node
     * id, mind and kind all equal the record's. A null anchor id always fails.
     */
    private static boolean physicalAnchorLoaded(
        ServerLevel level,
        TerritoryNodeRecord node,
        BlockPos position
    ) {
        if (node.physicalAnchorId() == null) {
            return false;
        }
        if (node.kind() == TerritoryNodeKind.NEST) {
            Entity anchor = level.m_8791_(node.physicalAnchorId());
            return anchor != null && anchor.m_6084_()
                && node.ownerMindId().equals(MindAffiliationManager.getAffiliatedMindId(anchor))
                && WarNativeNestCatalog.isEligibleEntity(anchor, node.ownerMindId());
        }
        if (level.m_7702_(position) instanceof MindWarNodeBlockEntity blockEntity) {
            return blockEntity.nodeId().filter(node.nodeId()::equals).isPresent()
                && blockEntity.mindId().filter(node.ownerMindId()::equals).isPresent()
                && blockEntity.nodeKind().filter(node.kind()::equals).isPresent();
        }
        return false;
    }

    /**
     * Groups active, owned nodes by owner and dimension, then unions WarSupplyGraph's supplied set
     * for each group. The link predicate accepts every pair, so only distance limits links. For
     * example, one owner with nodes in two dimensions gives two graph queries. Groups are visited
     * in sorted owner and dimension order. The result is immutable and empty for null or empty
     * input.
     */
    private static Set<UUID> suppliedNodeIds(
        Collection<TerritoryNodeRecord> nodes,
        int linkDistance
    ) {
        if (nodes == null || nodes.isEmpty()) return Set.of();
        LinkedHashMap<OwnerDimension, Boolean> groups = new LinkedHashMap<>();
        nodes.stream()
            .filter(node -> node != null && node.active() && node.ownerMindId() != null)
            .sorted(Comparator.comparing((TerritoryNodeRecord node) -> node.ownerMindId().toString())
                .thenComparing(TerritoryNodeRecord::dimension))
            .forEach(node -> groups.putIfAbsent(
                new OwnerDimension(node.ownerMindId(), node.dimension()), true));
        HashSet<UUID> supplied = new HashSet<>();
        for (OwnerDimension group : groups.keySet()) {
            supplied.addAll(WarSupplyGraph.suppliedNodeIds(
                nodes, group.ownerMindId(), group.dimension(), linkDistance, (from, to) -> true));
        }
        return Set.copyOf(supplied);
    }

    /**
     * Keeps id, owner, kind, dimension, position, radius, garrison, reserve and creation tick. It
     * replaces only the active flag, anchor, capture progress, contester and update tick.
     */
    private static TerritoryNodeRecord copyNode(
        TerritoryNodeRecord node,
        boolean active,
        UUID physicalAnchorId,
        double captureProgress,
        UUID contestingMindId,
        long now
    ) {
        return new TerritoryNodeRecord(
            node.nodeId(),
            node.ownerMindId(),
            node.kind(),
            node.dimension(),
            node.packedPosition(),
            node.controlRadius(),
            active,
            physicalAnchorId,
            node.garrisonCapacity(),
            node.abstractReserve(),
            captureProgress,
            contestingMindId,
            node.createdTick(),
            now
        );
    }

    /**
     * Hands the node to the attacker. It stays active and keeps its anchor, with progress reset to
     * 0 and no contester, so the new owner starts uncontested.
     */
    static TerritoryNodeRecord transferNodeOwner(
        TerritoryNodeRecord node,
        UUID attackerMindId,
        long now
    ) {
        return new TerritoryNodeRecord(
            node.nodeId(),
            attackerMindId,
            node.kind(),
            node.dimension(),
            node.packedPosition(),
            node.controlRadius(),
            true,
            node.physicalAnchorId(),
            node.garrisonCapacity(),
            node.abstractReserve(),
            0.0,
            null,
            node.createdTick(),
            now
        );
    }

    /**
     * Removes each stored front whose first or second node is this one.
     */
    private static void removeFrontsForNode(MultiMindWorldData data, UUID nodeId) {
        for (WarFrontRecord front : data.getWarFronts()) {
            if (front.firstNodeId().equals(nodeId) || front.secondNodeId().equals(nodeId)) {
                data.removeWarFront(front.frontId());
            }
        }
    }

    /**
     * Turns a stored dimension string into a loaded level. A null parse result, or no level for
     * that key, yields null, and every caller treats that as skip.
     */
    private static ServerLevel findLevel(MinecraftServer server, String dimension) {
        ResourceLocation id = ResourceLocation.m_135820_(dimension);
        if (id == null) {
            return null;
        }
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    /**
     * Returns the first record with this id. Null arguments or no match give null, which callers
     * treat as a new node.
     */
    private static TerritoryNodeRecord findNode(
        Collection<TerritoryNodeRecord> nodes,
        UUID nodeId
    ) {
        if (nodes == null || nodeId == null) {
            return null;
        }
        return nodes.stream().filter(node -> nodeId.equals(node.nodeId())).findFirst().orElse(null);
    }

    /**
     * Makes a name-based UUID from the UTF-8 bytes, so the same string always gives the same id
     * across restarts.
     */
    private static UUID namedId(String value) {
        return UUID.nameUUIDFromBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Grouping key for suppliedNodeIds, so each owner and dimension pair is queried once.
     */
    private record OwnerDimension(UUID ownerMindId, String dimension) {
    }

    /**
     * Direction of one reported intrusion: the mind found inside the node's area and the node's
     * owner.
     */
    private record Intrusion(UUID foreignMindId, UUID ownerMindId) {
    }

}
