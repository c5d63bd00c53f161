/*
 * Holds the multi-mind world state in one saved-data object, keyed to the overworld by get(). That
 * state covers relations, war campaigns and their theater (nodes, fronts, detachments, plans,
 * orders, raids, outcomes, offers, truce intents, AI budgets), archived minds, disconnected
 * players, rebirth tickets and lineage. load rebuilds every collection from the tag, and m_7176_
 * writes them back, sorting most sections so the output order does not depend on hash order.
 * Relations and campaigns share one string key per mind pair, so a campaign is found from its
 * relation and the reverse. Clearing a relation or campaign cascades through the stored war
 * collections and also calls static runtime holders (WarDetachmentRuntime, WarStrategyService,
 * WarCoreRaidAutonomy). Mutators call m_77762_ mostly only when stored content actually changed.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * All state lives in these private collections and is changed only through the methods below.
 * Callers get sorted copies or single records back, not the backing collections, except where a
 * method returns a stored record object that the caller may then mutate.
 */
public final class MultiMindWorldData extends SavedData {
    /**
     * Name passed to the storage lookup in get(); data saved under one name is not found under
     * another, so changing it starts every world from an empty instance.
     */
    public static final String DATA_NAME = "spore_ai_multi_mind";

    /**
     * Keyed by relationKey(first, second); warCampaigns below uses the same key for the same pair,
     * which is what lets tickWarCampaigns match each relation to its campaign with a single map
     * lookup.
     */
    private final Map<String, MindRelationRecord> relations = new HashMap<>();
    private final Map<String, WarCampaignRecord> warCampaigns = new HashMap<>();
    /**
     * Keyed by node id; fronts refer to nodes by firstNodeId and secondNodeId, and
     * removeTerritoryNode deletes every front that touches the removed node.
     */
    private final Map<UUID, TerritoryNodeRecord> territoryNodes = new HashMap<>();
    private final Map<UUID, WarFrontRecord> warFronts = new HashMap<>();
    /**
     * Minds in this set are refused dynamic relation events, skipped by tickRelations and rejected
     * by applyWarDeclarationTransaction; archiving also strips their campaigns and theater state.
     */
    private final Set<UUID> archivedMinds = new HashSet<>();
    private final Set<UUID> disconnectedPlayers = new HashSet<>();
    /**
     * Keyed by ticket id. scheduleWorldRebirth returns an existing ticket instead of adding a
     * second one for the same origin mind, and anonymizeWorldRebirthOrigin can leave tickets with
     * a null origin mind.
     */
    private final Map<UUID, WorldRebirthTicket> rebirthTickets = new HashMap<>();
    /**
     * Keyed by lineageKey(dimension, pos), so a later record at the same dimension and coordinates
     * replaces the earlier one.
     */
    private final Map<String, LineageRecord> lineage = new HashMap<>();
    /**
     * The war lists below are bounded by their store and persistence helpers (global caps,
     * per-subject caps, pending-transfer cap) on both load and insert.
     */
    private final List<WarStrategyPlan> warStrategyPlans = new ArrayList<>();
    private final List<WarDetachmentRecord> warDetachments = new ArrayList<>();
    private final List<WarObservationRecord> warObservations = new ArrayList<>();
    private final List<WarPlayerOrderRules.Order> warPlayerOrders = new ArrayList<>();
    private final List<WarCoreRaidRecord> warCoreRaids = new ArrayList<>();
    private final List<WarNodeTransferRecord> pendingNodeTransfers = new ArrayList<>();
    private final List<WarOverviewOutcome> warOverviewOutcomes = new ArrayList<>();
    private final List<WarSurrenderOffer> warSurrenderOffers = new ArrayList<>();
    private final List<WarTruceIntent> warTruceIntents = new ArrayList<>();
    /**
     * One budget window per mind; the window is replaced rather than mutated, which lets callers
     * compare old and new with equals to decide whether to mark the data changed.
     */
    private final Map<UUID, WarAiBudgetRules.Window> warAiBudgets = new HashMap<>();

    /**
     * Defaults used by a fresh instance and kept by load when the matching key is absent; the mode
     * is stored as an enum name string and parsed lazily in getWorldRebirthMode.
     */
    private boolean worldRebirthEnabled = true;
    private String worldRebirthMode = MindLifecycleRules.WorldRebirthMode.REPLACE_PERMADEAD.name();
    private double worldRebirthMinutes = 20.0;
    private boolean worldHasSeenMind = false;

    /**
     * Returns the shared instance from the overworld's storage, creating it with the no-argument
     * constructor when none exists and reading it with load otherwise.
     */
    public static MultiMindWorldData get(ServerLevel overworld) {
        return overworld.m_8895_().m_164861_(
                MultiMindWorldData::load,
                MultiMindWorldData::new,
                DATA_NAME
        );
    }

    /**
     * Builds a fresh instance and fills it section by section. Each section is guarded by a check
     * on its key, so a missing section leaves that collection empty rather than failing the load.
     */
    public static MultiMindWorldData load(CompoundTag tag) {
        MultiMindWorldData data = new MultiMindWorldData();
        // A tag without the key keeps rebirth enabled; only an explicitly stored false turns it
        // off.
        data.worldRebirthEnabled = !tag.m_128441_("WorldRebirthEnabled") || tag.m_128471_("WorldRebirthEnabled");
        String mode = tag.m_128461_("WorldRebirthMode");
        // A blank mode keeps the default; a non-blank but unknown name is stored as is and only
        // falls back to REPLACE_PERMADEAD when getWorldRebirthMode parses it.
        if (!mode.isBlank()) data.worldRebirthMode = mode;
        // Read without the clamp that setWorldRebirthMinutes applies, so a stored value outside
        // 0.1 to 14400 survives a reload unchanged.
        if (tag.m_128441_("WorldRebirthMinutes")) data.worldRebirthMinutes = tag.m_128459_("WorldRebirthMinutes");
        data.worldHasSeenMind = tag.m_128471_("WorldHasSeenMind");
        // Budget windows are read by their own helper from the root tag, not from a named list in
        // this method.
        data.warAiBudgets.putAll(WarAiBudgetRules.readAll(tag));

        if (tag.m_128425_("MindRelations", 9)) {
            ListTag list = tag.m_128437_("MindRelations", 10);
            for (int i = 0; i < list.size(); i++) {
                // A null snapshot means the entry had no usable pair of distinct mind ids; it is
                // dropped instead of aborting the load.
                MindRelationPersistenceRules.Snapshot snapshot = readRelationSnapshot(list.m_128728_(i));
                if (snapshot == null) continue;
                MindRelationRecord relation = MindRelationPersistenceRules.restore(snapshot);
                String key = MindConflictRules.pairKey(relation.firstMindId(), relation.secondMindId());
                // putIfAbsent keeps the first entry for a pair if the list holds duplicates, and a
                // blank key is never stored.
                if (!key.isBlank()) data.relations.putIfAbsent(key, relation);
            }
        }

        if (tag.m_128425_("WarCampaigns", 9)) {
            ListTag list = tag.m_128437_("WarCampaigns", 10);
            for (int i = 0; i < list.size(); i++) {
                WarCampaignPersistenceRules.Snapshot snapshot = readWarCampaignSnapshot(list.m_128728_(i));
                if (snapshot == null) continue;
                WarCampaignRecord campaign = WarCampaignPersistenceRules.restore(snapshot);
                String key = MindConflictRules.pairKey(campaign.firstMindId(), campaign.secondMindId());
                // Same first-wins rule as relations, so a campaign always shares its key with the
                // relation for the same pair.
                if (!key.isBlank()) data.warCampaigns.putIfAbsent(key, campaign);
            }
        }

        if (tag.m_128425_("WarTerritoryNodes", 9)) {
            ListTag list = tag.m_128437_("WarTerritoryNodes", 10);
            for (int i = 0; i < list.size(); i++) {
                // Unreadable nodes yield an empty Optional and are skipped; a duplicate node id
                // overwrites the earlier one.
                WarTheaterPersistenceRules.nodeFromTag(list.m_128728_(i))
                        .ifPresent(node -> data.territoryNodes.put(node.nodeId(), node));
            }
        }
        if (tag.m_128425_("WarFronts", 9)) {
            ListTag list = tag.m_128437_("WarFronts", 10);
            for (int i = 0; i < list.size(); i++) {
                WarTheaterPersistenceRules.frontFromTag(list.m_128728_(i))
                        .ifPresent(front -> data.warFronts.put(front.frontId(), front));
            }
        }
        if (tag.m_128425_("WarStrategyPlans", 9)) {
            ListTag list = tag.m_128437_("WarStrategyPlans", 10);
            List<CompoundTag> entries = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) entries.add(list.m_128728_(i));
            // Plans, detachments, observations and orders are collected into a plain list first so
            // the persistence helper can validate and bound the whole set in one call.
            data.warStrategyPlans.addAll(WarStrategyPersistenceRules.plansFromTags(entries));
        }
        if (tag.m_128425_("WarDetachments", 9)) {
            ListTag list = tag.m_128437_("WarDetachments", 10);
            List<CompoundTag> entries = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) entries.add(list.m_128728_(i));
            // The detachment cap is applied while reading, so a save holding more than
            // MAX_PERSISTED_DETACHMENTS entries is trimmed by the helper.
            data.warDetachments.addAll(WarStrategyPersistenceRules.detachmentsFromTags(entries, WarStrategyPersistenceRules.MAX_PERSISTED_DETACHMENTS));
        }
        if (tag.m_128425_("WarObservations", 9)) {
            ListTag list = tag.m_128437_("WarObservations", 10);
            List<CompoundTag> entries = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) entries.add(list.m_128728_(i));
            // Observations are bounded per subject, not globally.
            data.warObservations.addAll(WarStrategyPersistenceRules.observationsFromTags(
                    entries, WarStrategyPersistenceRules.MAX_PERSISTED_OBSERVATIONS_PER_SUBJECT));
        }
        if (tag.m_128425_("WarPlayerOrders", 9)) {
            ListTag list = tag.m_128437_("WarPlayerOrders", 10);
            List<CompoundTag> entries = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) entries.add(list.m_128728_(i));
            data.warPlayerOrders.addAll(WarStrategyPersistenceRules.ordersFromTags(entries));
        }
        if (tag.m_128425_("WarCoreRaids", 9)) {
            ListTag list = tag.m_128437_("WarCoreRaids", 10);
            Set<UUID> sources = new HashSet<>();
            Set<UUID> tasks = new HashSet<>();
            // Only the first 256 list entries are examined, whatever the list length.
            for (int i = 0; i < Math.min(list.size(), 256); i++) {
                WarCoreRaidPersistenceRules.fromTag(list.m_128728_(i)).ifPresent(raid -> {
                    // A raid is kept only if its source mind and its task id are both new; the
                    // task is checked only after the source has been added, so the first raid seen
                    // per source and per task wins.
                    if (sources.add(raid.sourceMindId()) && tasks.add(raid.taskId())) {
                        data.warCoreRaids.add(raid);
                    }
                });
            }
        }
        if (tag.m_128425_("PendingNodeTransfers", 9)) {
            ListTag list = tag.m_128437_("PendingNodeTransfers", 10);
            for (int i = 0; i < list.size(); i++) {
                WarTheaterPersistenceRules.transferFromTag(list.m_128728_(i)).ifPresent(data.pendingNodeTransfers::add);
            }
            // The cap is applied once after all transfers are read, so which entries survive is
            // decided by the helper rather than by read order alone.
            WarTheaterPersistenceRules.enforcePendingTransferCap(data.pendingNodeTransfers);
        }
        if (tag.m_128425_("WarOverviewOutcomes", 9)) {
            ListTag list = tag.m_128437_("WarOverviewOutcomes", 10);
            for (int i = 0; i < list.size(); i++) {
                WarOverviewOutcomePersistenceRules.outcomeFromTag(list.m_128728_(i))
                        .ifPresent(outcome -> WarOverviewOutcomeHistoryRules.record(data.warOverviewOutcomes, outcome));
            }
        }
        if (tag.m_128425_("WarSurrenderOffers", 9)) {
            ListTag list = tag.m_128437_("WarSurrenderOffers", 10);
            for (int i = 0; i < list.size(); i++) {
                WarSurrenderOfferPersistenceRules.offerFromTag(list.m_128728_(i))
                        .ifPresent(offer -> WarSurrenderOfferRules.restore(data.warSurrenderOffers, offer));
            }
        }
        if (tag.m_128425_("WarTruceIntents", 9)) {
            ListTag list = tag.m_128437_("WarTruceIntents", 10);
            for (int i = 0; i < list.size(); i++) {
                WarTruceIntentPersistenceRules.intentFromTag(list.m_128728_(i))
                        .ifPresent(intent -> WarTruceIntentRules.restore(data.warTruceIntents, intent));
            }
        }

        // Legacy conflict entries are migrated only for pairs that MindRelations did not already
        // supply; this block runs after the relations section so the newer format wins.
        if (tag.m_128425_("Conflicts", 9)) {
            ListTag list = tag.m_128437_("Conflicts", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                UUID[] pair = parsePair(entry.m_128461_("Pair"));
                if (pair == null) continue;
                String key = MindConflictRules.pairKey(pair[0], pair[1]);
                // A blank key, which relationKey-style checks produce for invalid pairs, or an
                // existing relation skips the legacy entry.
                if (key.isBlank() || data.relations.containsKey(key)) continue;
                MindRelationRecord migrated = MindRelationPersistenceRules.legacyConflict(
                        pair[0],
                        pair[1],
                        entry.m_128454_("LastHostile")
                );
                data.relations.put(key, migrated);
            }
        }
        if (tag.m_128425_("ArchivedMinds", 9)) {
            ListTag list = tag.m_128437_("ArchivedMinds", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                // Entries without the UUID key are skipped silently, both here and for
                // disconnected players below.
                if (entry.m_128403_("Mind")) data.archivedMinds.add(entry.m_128342_("Mind"));
            }
        }
        if (tag.m_128425_("DisconnectedPlayers", 9)) {
            ListTag list = tag.m_128437_("DisconnectedPlayers", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                if (entry.m_128403_("Player")) data.disconnectedPlayers.add(entry.m_128342_("Player"));
            }
        }
        if (tag.m_128425_("WorldRebirthTickets", 9)) {
            ListTag list = tag.m_128437_("WorldRebirthTickets", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                // A ticket without a stored id gets a random one; m_7176_ always writes TicketId,
                // so the id is fixed after the next save.
                UUID ticketId = entry.m_128403_("TicketId") ? entry.m_128342_("TicketId") : UUID.randomUUID();
                // OriginMind is preferred, then the older SourceMind key; with neither the ticket
                // is kept with a null origin, which getDueRebirthTickets ignores but
                // getDueWorldRebirthTickets still returns.
                UUID originMindId = entry.m_128403_("OriginMind")
                        ? entry.m_128342_("OriginMind")
                        : (entry.m_128403_("SourceMind") ? entry.m_128342_("SourceMind") : null);
                String dimension = entry.m_128461_("OriginDimension");
                // A blank dimension falls back to the overworld, matching what
                // scheduleWorldRebirth does for a blank argument.
                if (dimension.isBlank()) dimension = "minecraft:overworld";
                BlockPos origin = new BlockPos(
                        entry.m_128451_("OriginX"),
                        entry.m_128451_("OriginY"),
                        entry.m_128451_("OriginZ")
                );
                data.rebirthTickets.put(ticketId, new WorldRebirthTicket(ticketId, originMindId, entry.m_128454_("SpawnAt"), dimension, origin));
            }
        }
        if (tag.m_128425_("Lineage", 9)) {
            ListTag list = tag.m_128437_("Lineage", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                // Lineage entries without a mind id are dropped; the key is recomputed from the
                // stored dimension and coordinates, so two entries at the same spot collapse to
                // the later one.
                if (!entry.m_128403_("Mind")) continue;
                LineageRecord record = new LineageRecord(
                        entry.m_128461_("Dimension"),
                        new BlockPos(entry.m_128451_("X"), entry.m_128451_("Y"), entry.m_128451_("Z")),
                        entry.m_128342_("Mind"),
                        entry.m_128451_("Generation"),
                        entry.m_128471_("Active")
                );
                data.lineage.put(lineageKey(record.dimension(), record.pos()), record);
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128379_("WorldRebirthEnabled", worldRebirthEnabled);
        tag.m_128359_("WorldRebirthMode", worldRebirthMode);
        tag.m_128347_("WorldRebirthMinutes", worldRebirthMinutes);
        tag.m_128379_("WorldHasSeenMind", worldHasSeenMind);
        WarAiBudgetRules.writeAll(tag, warAiBudgets.values());
        ListTag relationList = new ListTag();
        relations.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> relationList.add(writeRelationSnapshot(MindRelationPersistenceRules.snapshot(entry.getValue()))));
        tag.m_128365_("MindRelations", relationList);
        ListTag campaignList = new ListTag();
        for (WarCampaignPersistenceRules.Snapshot snapshot : WarCampaignPersistenceRules.sortForSave(warCampaigns.values())) {
            campaignList.add(writeWarCampaignSnapshot(snapshot));
        }
        tag.m_128365_("WarCampaigns", campaignList);
        ListTag territoryNodeList = new ListTag();
        for (TerritoryNodeRecord node : WarTheaterPersistenceRules.sortNodesForSave(territoryNodes.values())) {
            territoryNodeList.add(WarTheaterPersistenceRules.nodeToTag(node));
        }
        tag.m_128365_("WarTerritoryNodes", territoryNodeList);
        ListTag warFrontList = new ListTag();
        for (WarFrontRecord front : WarTheaterPersistenceRules.sortFrontsForSave(warFronts.values())) {
            warFrontList.add(WarTheaterPersistenceRules.frontToTag(front));
        }
        tag.m_128365_("WarFronts", warFrontList);
        ListTag strategyPlanList = new ListTag();
        for (WarStrategyPlan plan : WarStrategyPersistenceRules.sortPlansForSave(warStrategyPlans)) {
            strategyPlanList.add(WarStrategyPersistenceRules.planToTag(plan));
        }
        tag.m_128365_("WarStrategyPlans", strategyPlanList);
        ListTag detachmentList = new ListTag();
        for (WarDetachmentRecord detachment : WarStrategyPersistenceRules.sortDetachmentsForSave(warDetachments)) {
            detachmentList.add(WarStrategyPersistenceRules.detachmentToTag(detachment));
        }
        tag.m_128365_("WarDetachments", detachmentList);
        ListTag observationList = new ListTag();
        for (WarObservationRecord observation : WarStrategyPersistenceRules.sortObservationsForSave(warObservations)) {
            observationList.add(WarStrategyPersistenceRules.observationToTag(observation));
        }
        tag.m_128365_("WarObservations", observationList);
        ListTag playerOrderList = new ListTag();
        for (WarPlayerOrderRules.Order order : WarStrategyPersistenceRules.sortOrdersForSave(warPlayerOrders)) {
            playerOrderList.add(WarStrategyPersistenceRules.orderToTag(order));
        }
        tag.m_128365_("WarPlayerOrders", playerOrderList);
        ListTag raidList = new ListTag();
        // getWarCoreRaids returns the raids sorted by task id, so raids are saved in that order.
        for (WarCoreRaidRecord raid : getWarCoreRaids()) raidList.add(WarCoreRaidPersistenceRules.toTag(raid));
        tag.m_128365_("WarCoreRaids", raidList);
        ListTag pendingTransferList = new ListTag();
        for (WarNodeTransferRecord transfer : WarTheaterPersistenceRules.sortPendingTransfersForSave(pendingNodeTransfers)) {
            pendingTransferList.add(WarTheaterPersistenceRules.transferToTag(transfer));
        }
        tag.m_128365_("PendingNodeTransfers", pendingTransferList);
        ListTag overviewOutcomeList = new ListTag();
        for (WarOverviewOutcome outcome : warOverviewOutcomes) {
            overviewOutcomeList.add(WarOverviewOutcomePersistenceRules.outcomeToTag(outcome));
        }
        tag.m_128365_("WarOverviewOutcomes", overviewOutcomeList);
        ListTag surrenderOfferList = new ListTag();
        for (WarSurrenderOffer offer : warSurrenderOffers) {
            surrenderOfferList.add(WarSurrenderOfferPersistenceRules.offerToTag(offer));
        }
        tag.m_128365_("WarSurrenderOffers", surrenderOfferList);
        ListTag truceIntentList = new ListTag();
        for (WarTruceIntent intent : warTruceIntents) {
            truceIntentList.add(WarTruceIntentPersistenceRules.intentToTag(intent));
        }
        tag.m_128365_("WarTruceIntents", truceIntentList);

        ListTag archiveList = new ListTag();
        for (UUID mindId : archivedMinds) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Mind", mindId);
            archiveList.add(entry);
        }
        tag.m_128365_("ArchivedMinds", archiveList);
        ListTag disconnectedList = new ListTag();
        for (UUID playerId : disconnectedPlayers) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Player", playerId);
            disconnectedList.add(entry);
        }
        tag.m_128365_("DisconnectedPlayers", disconnectedList);
        ListTag ticketList = new ListTag();
        rebirthTickets.values().forEach(ticket -> {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("TicketId", ticket.ticketId());
            // A null origin mind is omitted entirely, which load reads back as null because
            // neither OriginMind nor SourceMind is present.
            if (ticket.originMindId() != null) entry.m_128362_("OriginMind", ticket.originMindId());
            entry.m_128356_("SpawnAt", ticket.spawnAt());
            entry.m_128359_("OriginDimension", ticket.originDimension());
            entry.m_128405_("OriginX", ticket.origin().m_123341_());
            entry.m_128405_("OriginY", ticket.origin().m_123342_());
            entry.m_128405_("OriginZ", ticket.origin().m_123343_());
            ticketList.add(entry);
        });
        tag.m_128365_("WorldRebirthTickets", ticketList);
        ListTag lineageList = new ListTag();
        for (LineageRecord record : lineage.values()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("Dimension", record.dimension());
            entry.m_128405_("X", record.pos().m_123341_());
            entry.m_128405_("Y", record.pos().m_123342_());
            entry.m_128405_("Z", record.pos().m_123343_());
            entry.m_128362_("Mind", record.mindId());
            entry.m_128405_("Generation", record.generation());
            entry.m_128379_("Active", record.active());
            lineageList.add(entry);
        }
        tag.m_128365_("Lineage", lineageList);
        return tag;
    }

    /**
     * Marks the data changed only on the first transition to true; later calls do nothing.
     */
    public void markWorldHasSeenMind() {
        if (worldHasSeenMind) return;
        worldHasSeenMind = true;
        m_77762_();
    }

    public boolean worldHasSeenMind() {
        return worldHasSeenMind;
    }

    /**
     * Returns null for a null or self pair. An existing relation is returned as the live stored
     * object, so caller mutations to it change saved state without passing through this class.
     */
    public MindRelationRecord getOrCreateRelation(UUID first, UUID second) {
        String key = relationKey(first, second);
        if (key.isBlank()) return null;
        MindRelationRecord existing = relations.get(key);
        if (existing != null) return existing;
        MindRelationRecord created = MindRelationRecord.create(first, second);
        relations.put(key, created);
        m_77762_();
        return created;
    }

    public MindRelationRecord getRelation(UUID first, UUID second) {
        String key = relationKey(first, second);
        return key.isBlank() ? null : relations.get(key);
    }

    /**
     * Sorted by pair key; Stream.toList gives an unmodifiable list, though the records in it are
     * the stored ones.
     */
    public List<MindRelationRecord> getAllRelations() {
        return relations.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .toList();
    }

    /**
     * Matches the mind on either side of the pair; a null id returns an empty list instead of
     * scanning.
     */
    public List<MindRelationRecord> getRelationsFor(UUID mindId) {
        if (mindId == null) return List.of();
        return relations.entrySet().stream()
                .filter(entry -> entry.getValue().firstMindId().equals(mindId)
                        || entry.getValue().secondMindId().equals(mindId))
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .toList();
    }

    public WarCampaignRecord getWarCampaign(UUID first, UUID second) {
        String key = relationKey(first, second);
        return key.isBlank() ? null : warCampaigns.get(key);
    }

    /**
     * An existing campaign is returned untouched even if declaringMindId or now differ. If
     * creation throws IllegalArgumentException nothing is stored and null is returned.
     */
    public WarCampaignRecord getOrCreateWarCampaign(UUID first, UUID second, UUID declaringMindId, long now) {
        String key = relationKey(first, second);
        if (key.isBlank()) return null;
        WarCampaignRecord existing = warCampaigns.get(key);
        if (existing != null) return existing;
        try {
            WarCampaignRecord created = WarCampaignRecord.create(first, second, declaringMindId, now);
            warCampaigns.put(key, created);
            m_77762_();
            return created;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Builds a snapshot per comparison just to read its pair key, so sorting cost grows with the
     * snapshot cost of each campaign.
     */
    public List<WarCampaignRecord> getAllWarCampaigns() {
        return warCampaigns.values().stream()
                .sorted(Comparator.comparing(campaign ->
                        WarCampaignPersistenceRules.snapshot(campaign).pairKey()))
                .toList();
    }

    /**
     * Campaign ids are not stored; each one is derived from the pair by campaignIdFor, so this is
     * a linear scan over all campaigns.
     */
    public WarCampaignRecord getWarCampaignById(UUID campaignId) {
        if (campaignId == null) return null;
        for (WarCampaignRecord campaign : warCampaigns.values()) {
            if (campaign != null && campaignId.equals(
                    WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId()))) {
                return campaign;
            }
        }
        return null;
    }

    /**
     * Removes the campaign for the pair and everything tied to its derived campaign id. The id is
     * computed even when no campaign is stored, so leftover orders, raids, plans and history for
     * that pair are still cleaned.
     */
    public void clearWarCampaign(UUID first, UUID second) {
        String key = relationKey(first, second);
        boolean changed = false;
        if (!key.isBlank() && warCampaigns.remove(key) != null) changed = true;
        if (!key.isBlank()) {
            UUID campaignId = WarStrategyFactRules.campaignIdFor(first, second);
            if (WarPlayerOrderStoreRules.removeCampaign(warPlayerOrders, campaignId) > 0) changed = true;
            if (WarCoreRaidStoreRules.cancelCampaign(warCoreRaids, campaignId) > 0) changed = true;
            if (WarStrategyPlanStoreRules.removeCampaign(warStrategyPlans, campaignId) > 0) changed = true;
            // Detachment ids are captured before removal because the runtime arrival cleanup below
            // needs them after the records are gone.
            List<UUID> departing = WarStrategyPersistenceRules.detachmentIdsForCampaign(
                    warDetachments, campaignId);
            if (WarStrategyPersistenceRules.removeDetachmentsForCampaign(warDetachments, campaignId) > 0) {
                changed = true;
            }
            if (WarOverviewOutcomeHistoryRules.removeCampaign(warOverviewOutcomes, campaignId) > 0) {
                changed = true;
            }
            if (WarSurrenderOfferRules.removeCampaign(warSurrenderOffers, campaignId) > 0) {
                changed = true;
            }
            if (WarTruceIntentRules.removeCampaign(warTruceIntents, campaignId) > 0) {
                changed = true;
            }
            // Runtime cleanup runs whenever the key is valid, even if no stored collection
            // changed, so caches for the campaign id are dropped regardless.
            WarDetachmentRuntime.removePendingArrivals(departing);
            WarStrategyService.clearForCampaign(campaignId);
        }
        if (changed) m_77762_();
    }

    /**
     * Removes every campaign the mind takes part in plus their dependent records, then the mind's
     * observations as observer and as subject.
     */
    public void clearWarCampaignsFor(UUID mindId) {
        if (mindId == null) return;
        // Raid cancellation marks the data itself, so it counts toward saving even though it does
        // not set the local changed flag.
        cancelWarCoreRaidsFor(mindId);
        boolean changed = false;
        List<WarCampaignRecord> departing = new ArrayList<>();
        Set<UUID> affectedCampaignIds = new HashSet<>();
        for (Map.Entry<String, WarCampaignRecord> entry : warCampaigns.entrySet()) {
            WarCampaignRecord campaign = entry.getValue();
            if (campaign == null || (!mindId.equals(campaign.firstMindId()) && !mindId.equals(campaign.secondMindId()))) {
                continue;
            }
            // Campaigns are gathered first and removed in a second loop, since removing from
            // warCampaigns while iterating its entry set would fail.
            departing.add(campaign);
            affectedCampaignIds.add(WarStrategyFactRules.campaignIdFor(
                    campaign.firstMindId(), campaign.secondMindId()));
        }
        for (WarCampaignRecord campaign : departing) {
            String key = relationKey(campaign.firstMindId(), campaign.secondMindId());
            if (!key.isBlank() && warCampaigns.remove(key) != null) {
                changed = true;
            }
        }
        // Detachment ids are read while the detachments still exist; they are passed to
        // WarDetachmentRuntime only after the store removal below.
        List<UUID> departingDetachmentIds = WarStrategyPersistenceRules.detachmentIdsForMindCampaigns(
                warDetachments, departing, mindId);
        for (UUID campaignId : affectedCampaignIds) {
            if (WarStrategyPlanStoreRules.removeCampaign(warStrategyPlans, campaignId) > 0) {
                changed = true;
            }
            if (WarPlayerOrderStoreRules.removeCampaign(warPlayerOrders, campaignId) > 0) {
                changed = true;
            }
            if (WarStrategyPersistenceRules.removeDetachmentsForCampaign(warDetachments, campaignId) > 0) {
                changed = true;
            }
            if (WarOverviewOutcomeHistoryRules.removeCampaign(warOverviewOutcomes, campaignId) > 0) {
                changed = true;
            }
            if (WarSurrenderOfferRules.removeCampaign(warSurrenderOffers, campaignId) > 0) {
                changed = true;
            }
            if (WarTruceIntentRules.removeCampaign(warTruceIntents, campaignId) > 0) {
                changed = true;
            }
            WarStrategyService.clearForCampaign(campaignId);
        }
        WarDetachmentRuntime.removePendingArrivals(departingDetachmentIds);
        // Clears mind-level strategy caches after the per-campaign ones, even when the mind had no
        // campaigns.
        WarStrategyService.clearForMind(mindId);
        if (WarObservationRules.removeObserver(warObservations, mindId) > 0) {
            changed = true;
        }
        if (WarObservationRules.removeSubject(warObservations, mindId) > 0) {
            changed = true;
        }
        if (changed) m_77762_();
    }

    /**
     * Raids are cancelled first and mark the data on their own. The lifecycle helper is handed
     * campaigns, fronts, plans, orders and detachments; territory nodes, observations, pending
     * transfers and budgets are not passed and stay as they are.
     */
    public void clearAllWarCampaigns() {
        if (WarCoreRaidStoreRules.cancelAll(warCoreRaids) > 0) m_77762_();
        boolean changed = WarAllCampaignLifecycleRules.clear(
                warCampaigns, warFronts, warStrategyPlans, warPlayerOrders, warDetachments);
        // Runtime arrivals, strategy caches and the deployment scheduler are cleared whether or
        // not any stored collection was non-empty.
        WarDetachmentRuntime.clearPendingArrivals();
        WarStrategyService.clearAll();
        WarDeploymentScheduler.clearAll();
        if (!warSurrenderOffers.isEmpty()) {
            warSurrenderOffers.clear();
            changed = true;
        }
        if (!warOverviewOutcomes.isEmpty()) {
            warOverviewOutcomes.clear();
            changed = true;
        }
        if (!warTruceIntents.isEmpty()) {
            warTruceIntents.clear();
            changed = true;
        }
        if (changed) m_77762_();
    }

    public void upsertTerritoryNode(TerritoryNodeRecord node) {
        if (node == null) return;
        TerritoryNodeRecord previous = territoryNodes.put(node.nodeId(), node);
        // Record equality decides the save mark, so re-inserting an identical node does not mark
        // the data changed.
        if (!node.equals(previous)) m_77762_();
    }

    public void removeTerritoryNode(UUID nodeId) {
        // An unknown or null id returns early without touching fronts or marking anything.
        if (nodeId == null || territoryNodes.remove(nodeId) == null) return;
        // Fronts referencing the removed node from either end are dropped with it, so no front
        // keeps a dangling node id.
        warFronts.entrySet().removeIf(entry -> entry.getValue().firstNodeId().equals(nodeId)
                || entry.getValue().secondNodeId().equals(nodeId));
        m_77762_();
    }

    public List<TerritoryNodeRecord> getTerritoryNodes() {
        // Returns a sorted list built from the map values, not the map itself.
        return WarTheaterPersistenceRules.sortNodesForSave(territoryNodes.values());
    }

    public void putWarFront(WarFrontRecord front) {
        if (front == null) return;
        WarFrontRecord previous = warFronts.put(front.frontId(), front);
        // Raid target caches are invalidated when the front is new or when its sides or any
        // strength or reserve figure changed. Example: only firstReserve going from 10 to 8
        // invalidates both minds of the old and the new front; a change in node ids alone only
        // marks the data changed.
        if (previous == null
                || !front.firstMindId().equals(previous.firstMindId())
                || !front.secondMindId().equals(previous.secondMindId())
                || front.firstCommittedStrength() != previous.firstCommittedStrength()
                || front.firstReserve() != previous.firstReserve()
                || front.secondCommittedStrength() != previous.secondCommittedStrength()
                || front.secondReserve() != previous.secondReserve()) {
            // Both the previous and the new front are invalidated because a front may move between
            // mind pairs under the same id; invalidateRaidStrength ignores a null previous.
            invalidateRaidStrength(previous);
            invalidateRaidStrength(front);
        }
        if (!front.equals(previous)) m_77762_();
    }

    public void removeWarFront(UUID frontId) {
        // A null id is treated as absent; invalidation and the save mark happen only when a front
        // was actually removed.
        WarFrontRecord removed = frontId == null ? null : warFronts.remove(frontId);
        if (removed != null) {
            invalidateRaidStrength(removed);
            m_77762_();
        }
    }

    /**
     * Drops cached raid targeting for both sides of a front so the next raid decision recomputes
     * strength.
     */
    private static void invalidateRaidStrength(WarFrontRecord front) {
        if (front == null) return;
        WarCoreRaidAutonomy.invalidateTarget(front.firstMindId());
        WarCoreRaidAutonomy.invalidateTarget(front.secondMindId());
    }

    public List<WarFrontRecord> getWarFronts() {
        return WarTheaterPersistenceRules.sortFrontsForSave(warFronts.values());
    }

    /**
     * Cancels the mind's raids, then removes its nodes and fronts, pending transfers and AI budget
     * window, marking once if any of the three stores changed.
     */
    public void removeWarTheaterStateFor(UUID mindId) {
        cancelWarCoreRaidsFor(mindId);
        boolean changed = WarTheaterPersistenceRules.removeStateFor(territoryNodes, warFronts, mindId);
        if (WarNodeTransferRules.sweepForMind(pendingNodeTransfers, mindId) > 0) changed = true;
        if (removeWarAiBudgetFor(mindId)) changed = true;
        if (changed) m_77762_();
    }

    public void migrateWarTheaterMindId(UUID source, UUID target) {
        // Raids for both identities are cancelled only for a real migration; a null or identical
        // pair skips cancellation but still reaches the migrate helpers.
        if (source != null && target != null && !source.equals(target)) {
            cancelWarCoreRaidsFor(source);
            cancelWarCoreRaidsFor(target);
        }
        boolean changed = WarTheaterPersistenceRules.migrateMindId(territoryNodes, warFronts, source, target);
        if (WarNodeTransferRules.migrateMindId(pendingNodeTransfers, source, target) > 0) changed = true;
        if (changed) m_77762_();
    }

    /**
     * Same migration plus a budget merge; the two-argument form leaves the source's budget window
     * in place.
     */
    public void migrateWarTheaterMindId(UUID source, UUID target, long now) {
        migrateWarTheaterMindId(source, target);
        mergeWarAiBudgets(source, target, now);
    }

    public WarAiBudgetRules.Decision tryAdmitWarAiBudget(
            UUID mindId,
            long now,
            long estimatedTokens,
            int maxRequests,
            long tokenBudget
    ) {
        // A missing window is passed as null and handled by tryAdmit; the returned decision
        // carries the window to store.
        WarAiBudgetRules.Decision decision = WarAiBudgetRules.tryAdmit(
                warAiBudgets.get(mindId), mindId, now, estimatedTokens, maxRequests, tokenBudget);
        // The window is stored and the data marked only when it differs from the stored one, so a
        // decision that changes nothing causes no save.
        if (decision.window() != null && !decision.window().equals(warAiBudgets.get(mindId))) {
            warAiBudgets.put(mindId, decision.window());
            m_77762_();
        }
        return decision;
    }

    public void reconcileWarAiBudget(WarAiBudgetRules.Admission admission, long actualTokens) {
        // Admissions without a mind id are ignored; a null reconciled window leaves the stored
        // window in place.
        if (admission == null || admission.mindId() == null) return;
        WarAiBudgetRules.Window current = warAiBudgets.get(admission.mindId());
        WarAiBudgetRules.Window reconciled = WarAiBudgetRules.reconcile(current, admission, actualTokens);
        if (reconciled != null && !reconciled.equals(current)) {
            warAiBudgets.put(admission.mindId(), reconciled);
            m_77762_();
        }
    }

    /**
     * A mind without a window gets a fresh empty window that is not stored. A stored window is
     * rolled over to now, and if rollover changes it the rolled window is saved, so this read can
     * mark the data changed.
     */
    public WarAiBudgetRules.Window getWarAiBudget(UUID mindId, long now) {
        WarAiBudgetRules.Window current = warAiBudgets.get(mindId);
        if (current == null) return WarAiBudgetRules.empty(mindId, now);
        WarAiBudgetRules.Window rolled = WarAiBudgetRules.rollover(current, now);
        if (!rolled.equals(current)) {
            warAiBudgets.put(mindId, rolled);
            m_77762_();
        }
        return rolled;
    }

    private boolean removeWarAiBudgetFor(UUID mindId) {
        return mindId != null && warAiBudgets.remove(mindId) != null;
    }

    /**
     * Returns false and changes nothing for null or identical ids or when neither mind has a
     * window. Otherwise the source window is removed and the merged window is stored under the
     * target.
     */
    public boolean mergeWarAiBudgets(UUID source, UUID target, long now) {
        if (source == null || target == null || source.equals(target)) return false;
        WarAiBudgetRules.Window sourceWindow = warAiBudgets.remove(source);
        WarAiBudgetRules.Window targetWindow = warAiBudgets.get(target);
        if (sourceWindow == null && targetWindow == null) return false;
        WarAiBudgetRules.Window merged = WarAiBudgetRules.merge(sourceWindow, targetWindow, target, now);
        warAiBudgets.put(target, merged);
        m_77762_();
        return true;
    }

    public boolean applyWarOutcome(
            WarOutcomeService.Transaction transaction,
            Map<UUID, WarNodeTransferRules.AnchorFacts> nodeAnchors,
            long now
    ) {
        // Applies a resolved outcome in three stages keyed on the action: truce on the relation,
        // node transfers, then campaign cleanup. Each action enables a different subset of stages.
        if (transaction == null || transaction.action() == WarOutcomeService.Action.NONE) return false;
        boolean changed = false;
        if (transaction.action() == WarOutcomeService.Action.SET_TRUCE
                || transaction.action() == WarOutcomeService.Action.TRANSFER_NODES_AND_TRUCE) {
            // The relation is created if missing; an invalid pair yields null and the truce stage
            // is skipped.
            MindRelationRecord relation = getOrCreateRelation(transaction.firstMindId(), transaction.secondMindId());
            if (relation != null) {
                WarOutcomeRelationRules.applyTruce(
                        relation, transaction.outcome(), now, transaction.truceUntilTick());
                changed = true;
            }
        }
        if (transaction.action() == WarOutcomeService.Action.TRANSFER_NODES_AND_TRUCE
                || transaction.action() == WarOutcomeService.Action.END_CAMPAIGN) {
            UUID winner = transaction.winnerMindId();
            UUID loser = transaction.loserMindId();
            // A null anchor map is treated as empty, so every node is judged without anchor facts.
            Map<UUID, WarNodeTransferRules.AnchorFacts> anchors = nodeAnchors == null ? Map.of() : nodeAnchors;
            for (UUID nodeId : transaction.transferredNodeIds()) {
                TerritoryNodeRecord node = territoryNodes.get(nodeId);
                WarNodeTransferRules.Step step = WarNodeTransferRules.stepAtOutcome(
                        node, loser, winner, anchors.get(nodeId));
                // Skipped and rejected nodes leave both the node and the pending transfer list
                // untouched.
                if (step == WarNodeTransferRules.Step.SKIP || step == WarNodeTransferRules.Step.REJECT) continue;
                if (step == WarNodeTransferRules.Step.COMPLETE_NOW) {
                    // COMPLETE_NOW replaces the node immediately; every other accepted step queues
                    // a pending transfer, replacing any earlier pending one for the same node.
                    territoryNodes.put(nodeId, WarNodeTransferRules.completedAtOutcome(node, winner, now));
                } else {
                    upsertPendingNodeTransfer(new WarNodeTransferRecord(nodeId, winner, loser, now));
                }
                changed = true;
            }
        }
        if (transaction.action() == WarOutcomeService.Action.SET_TRUCE
                || transaction.action() == WarOutcomeService.Action.TRANSFER_NODES_AND_TRUCE
                || transaction.action() == WarOutcomeService.Action.END_CAMPAIGN) {
            // The campaign and its dependent records are cleared for all three ending actions, and
            // changed is set even if the clear found nothing to remove.
            clearWarCampaign(transaction.firstMindId(), transaction.secondMindId());
            changed = true;
        }
        if (changed) {
            m_77762_();
        }
        return changed;
    }

    public List<WarNodeTransferRecord> getPendingNodeTransfers() {
        // Returns a sorted copy, so callers cannot reorder or modify the pending list through it.
        return WarTheaterPersistenceRules.sortPendingTransfersForSave(pendingNodeTransfers);
    }

    public WarNodeTransferRules.SettlementKind settleNodeTransfer(
            UUID nodeId,
            UUID winnerMindId,
            UUID anchorNodeId,
            TerritoryNodeKind anchorKind,
            UUID anchorOwner,
            long now
    ) {
        // Settles the first pending transfer found for the node. It returns NONE without change
        // when there is none or the winner differs, and REJECT after dropping the transfer when
        // the node no longer exists.
        if (nodeId == null) {
            return WarNodeTransferRules.SettlementKind.NONE;
        }
        WarNodeTransferRecord pending = null;
        for (WarNodeTransferRecord transfer : pendingNodeTransfers) {
            if (transfer != null && nodeId.equals(transfer.nodeId())) {
                pending = transfer;
                break;
            }
        }
        if (pending == null || winnerMindId == null || !pending.winnerMindId().equals(winnerMindId)) {
            return WarNodeTransferRules.SettlementKind.NONE;
        }
        TerritoryNodeRecord node = territoryNodes.get(nodeId);
        if (node == null) {
            pendingNodeTransfers.removeIf(candidate -> candidate != null && nodeId.equals(candidate.nodeId()));
            m_77762_();
            return WarNodeTransferRules.SettlementKind.REJECT;
        }
        WarNodeTransferRules.Settlement settlement = WarNodeTransferRules.settleOnLoad(
                node, winnerMindId, anchorNodeId, anchorKind, anchorOwner, now);
        // A NONE settlement keeps the pending transfer so it can be retried on a later call.
        if (settlement.kind() == WarNodeTransferRules.SettlementKind.NONE) {
            return WarNodeTransferRules.SettlementKind.NONE;
        }
        // Every other settlement kind removes all pending entries for the node; only COMPLETE
        // writes the new node, so a rejection simply drops the transfer.
        pendingNodeTransfers.removeIf(candidate -> candidate != null && nodeId.equals(candidate.nodeId()));
        if (settlement.kind() == WarNodeTransferRules.SettlementKind.COMPLETE) {
            territoryNodes.put(nodeId, settlement.node());
        }
        m_77762_();
        return settlement.kind();
    }

    /**
     * At most one pending transfer per node: the old one is removed before the new one is
     * appended, then the list cap is enforced. The caller is responsible for marking the data
     * changed.
     */
    private void upsertPendingNodeTransfer(WarNodeTransferRecord transfer) {
        pendingNodeTransfers.removeIf(existing -> existing != null
                && existing.nodeId().equals(transfer.nodeId()));
        pendingNodeTransfers.add(transfer);
        WarTheaterPersistenceRules.enforcePendingTransferCap(pendingNodeTransfers);
    }

    /**
     * Returns the first stored plan for the campaign and mind, or null when either id is null.
     */
    public WarStrategyPlan getWarStrategyPlan(UUID campaignId, UUID mindId) {
        if (campaignId == null || mindId == null) return null;
        for (WarStrategyPlan plan : warStrategyPlans) {
            if (campaignId.equals(plan.campaignId()) && mindId.equals(plan.mindId())) return plan;
        }
        return null;
    }

    public void putWarStrategyPlan(WarStrategyPlan plan) {
        if (plan == null) return;
        // The plan store replaces or adds, then the whole list is trimmed to 512 plans; the data
        // is marked changed even when nothing differs.
        WarStrategyPlanStoreRules.put(warStrategyPlans, plan);
        WarStrategyPlanStoreRules.enforceGlobalCap(warStrategyPlans, 512);
        m_77762_();
    }

    public void removeWarStrategyPlansFor(UUID mindId) {
        if (WarStrategyPlanStoreRules.removeMind(warStrategyPlans, mindId) > 0) m_77762_();
    }

    public WarPlayerOrderRules.Order getWarPlayerOrder(UUID campaignId, UUID mindId, long now) {
        if (campaignId == null || mindId == null) return null;
        WarPlayerOrderRules.Order order = WarPlayerOrderStoreRules.get(warPlayerOrders, campaignId, mindId);
        if (order == null) {
            return null;
        }
        // Expiry is checked on read with 24000 as the limit passed to isExpired; an expired order
        // is removed, the data marked changed, and null returned as if no order existed.
        if (WarPlayerOrderRules.isExpired(order, now, 24000L)) {
            WarPlayerOrderStoreRules.remove(warPlayerOrders, campaignId, mindId);
            m_77762_();
            return null;
        }
        return order;
    }

    public void putWarPlayerOrder(WarPlayerOrderRules.Order order) {
        if (order == null) return;
        // Stores the order, then trims all orders to a global cap of 256, and marks the data
        // changed unconditionally.
        WarPlayerOrderStoreRules.put(warPlayerOrders, order);
        WarPlayerOrderStoreRules.enforceGlobalCap(warPlayerOrders, 256);
        m_77762_();
    }

    public void removeWarPlayerOrder(UUID campaignId, UUID mindId) {
        if (WarPlayerOrderStoreRules.remove(warPlayerOrders, campaignId, mindId)) {
            m_77762_();
        }
    }

    public void removeWarPlayerOrdersFor(UUID mindId) {
        if (WarPlayerOrderStoreRules.removeMind(warPlayerOrders, mindId) > 0) m_77762_();
    }

    public List<WarCoreRaidRecord> getWarCoreRaids() {
        // Sorted by task id; this order is also the save order in m_7176_.
        return warCoreRaids.stream().sorted(Comparator.comparing(WarCoreRaidRecord::taskId)).toList();
    }

    public boolean startWarCoreRaid(WarCoreRaidRecord record, long now, int cap) {
        // A raid can only start for a campaign that currently exists; capacity and duplicate
        // checks are left to tryStart with the caller's cap.
        if (record == null || getWarCampaignById(record.campaignId()) == null) return false;
        if (!WarCoreRaidStoreRules.tryStart(warCoreRaids, record, now, cap)) return false;
        m_77762_();
        return true;
    }

    public boolean updateWarCoreRaid(WarCoreRaidRecord expected, WarCoreRaidRecord next) {
        // Replacement succeeds only if the store accepts the expected record, so a raid that
        // changed in between is not overwritten.
        if (!WarCoreRaidStoreRules.replace(warCoreRaids, expected, next)) return false;
        m_77762_();
        return true;
    }

    public void cancelWarCoreRaidTask(UUID task, WarCoreRaidEndReason reason) {
        if (WarCoreRaidStoreRules.cancelTask(warCoreRaids, task, reason) > 0) m_77762_();
    }

    /**
     * Returns how many raids were cancelled, marking the data changed only when that count is
     * positive.
     */
    public int cancelWarCoreRaidsStartedBy(UUID mindId) {
        int changed = WarCoreRaidStoreRules.cancelSource(warCoreRaids, mindId);
        if (changed > 0) m_77762_();
        return changed;
    }

    public void cancelWarCoreRaidForSide(UUID campaignId, UUID mindId) {
        if (WarCoreRaidStoreRules.cancelSourceCampaign(warCoreRaids, mindId, campaignId) > 0) m_77762_();
    }

    public void cancelWarCoreRaidsFor(UUID mindId) {
        if (WarCoreRaidStoreRules.cancelMind(warCoreRaids, mindId) > 0) m_77762_();
    }

    public List<WarDetachmentRecord> getWarDetachments() {
        return WarStrategyPersistenceRules.sortDetachmentsForSave(warDetachments);
    }

    public void recordWarOverviewOutcome(WarOverviewOutcome outcome) {
        int before = warOverviewOutcomes.size();
        WarOverviewOutcomeHistoryRules.record(warOverviewOutcomes, outcome);
        // Marks the data changed when the list size changed or the outcome is present after
        // recording, so a replacement that keeps the size still saves, while a rejected outcome
        // does not.
        if (warOverviewOutcomes.size() != before || (outcome != null && warOverviewOutcomes.contains(outcome))) {
            m_77762_();
        }
    }

    public List<String> getRecentWarOverviewOutcomeKeys(UUID campaignId, UUID mindId) {
        // Returns keys from at most the 12 most recent matching outcomes, as limited by the
        // history helper.
        return WarOverviewOutcomeHistoryRules.recentKeys(
                warOverviewOutcomes, campaignId, mindId, 12);
    }

    public boolean offerSurrender(WarSurrenderOffer offer, long now) {
        // The upsert decides validity and replacement; nothing is marked when it refuses the
        // offer.
        if (!WarSurrenderOfferRules.upsert(warSurrenderOffers, offer, now)) {
            return false;
        }
        m_77762_();
        return true;
    }

    public WarSurrenderOffer getWarSurrenderOffer(UUID campaignId, UUID recipientMindId, long now) {
        // Returns the first offer in list order that the recipient may accept at this tick, or
        // null.
        for (WarSurrenderOffer offer : warSurrenderOffers) {
            if (WarSurrenderOfferRules.acceptableBy(offer, campaignId, recipientMindId, now)) {
                return offer;
            }
        }
        return null;
    }

    public boolean registerWarTruceIntent(UUID campaignId, UUID mindId, UUID firstMindId, UUID secondMindId, long now) {
        // Each intent lasts 2400 ticks from now. Registration returns whether both sides' intents
        // now meet; the data is marked changed whenever the mind is one of the two sides, even if
        // the helper stored nothing new.
        WarTruceIntent intent = new WarTruceIntent(campaignId, mindId, now, now + 2400L);
        boolean negotiated = WarTruceIntentRules.register(warTruceIntents, intent, firstMindId, secondMindId, now);
        if (mindId != null && (mindId.equals(firstMindId) || mindId.equals(secondMindId))) {
            m_77762_();
        }
        return negotiated;
    }

    /**
     * Upserts by detachment id. An identical record is a no-op; a changed record is replaced in
     * place, keeping its list position.
     */
    public void putWarDetachment(WarDetachmentRecord detachment) {
        if (detachment == null) return;
        for (int index = 0; index < warDetachments.size(); index++) {
            if (warDetachments.get(index).detachmentId().equals(detachment.detachmentId())) {
                if (warDetachments.get(index).equals(detachment)) return;
                WarDetachmentRecord previous = warDetachments.get(index);
                // Raid caches are invalidated for both old and new source only when strength,
                // source, front or campaign changed; other field changes just replace and mark.
                if (previous.strength() != detachment.strength()
                        || !previous.sourceMindId().equals(detachment.sourceMindId())
                        || !previous.frontId().equals(detachment.frontId())
                        || !previous.campaignId().equals(detachment.campaignId())) {
                    WarCoreRaidAutonomy.invalidateTarget(previous.sourceMindId());
                    WarCoreRaidAutonomy.invalidateTarget(detachment.sourceMindId());
                }
                warDetachments.set(index, detachment);
                m_77762_();
                return;
            }
        }
        // A copy of the list before insertion lets evictedDetachmentIds find which detachments the
        // cap removed, possibly including the one just added, so their runtime arrivals are
        // dropped too.
        List<WarDetachmentRecord> before = new ArrayList<>(warDetachments);
        warDetachments.add(detachment);
        WarCoreRaidAutonomy.invalidateTarget(detachment.sourceMindId());
        WarStrategyPersistenceRules.enforceDetachmentCap(
                warDetachments, WarStrategyPersistenceRules.MAX_PERSISTED_DETACHMENTS);
        WarDetachmentRuntime.removePendingArrivals(
                WarStrategyPersistenceRules.evictedDetachmentIds(before, warDetachments));
        m_77762_();
    }

    /**
     * Invalidation runs before removal because the source mind is read from the record that is
     * about to be removed.
     */
    public boolean removeWarDetachment(UUID detachmentId) {
        if (detachmentId == null) return false;
        for (WarDetachmentRecord detachment : warDetachments) {
            if (detachment != null && detachmentId.equals(detachment.detachmentId())) {
                WarCoreRaidAutonomy.invalidateTarget(detachment.sourceMindId());
            }
        }
        // Removes every entry with the id; runtime arrivals and the save mark follow only if
        // something was removed.
        boolean removed = warDetachments.removeIf(candidate -> candidate != null
                && detachmentId.equals(candidate.detachmentId()));
        if (removed) {
            WarDetachmentRuntime.removePendingArrivals(List.of(detachmentId));
            m_77762_();
        }
        return removed;
    }

    public void accountDetachmentCasualty(UUID detachmentId, int losses) {
        // Non-positive losses and null ids are ignored. Only the first detachment with the id is
        // updated; a null or unchanged result from applyCasualty stops without any change.
        if (detachmentId == null || losses <= 0) return;
        for (int index = 0; index < warDetachments.size(); index++) {
            WarDetachmentRecord detachment = warDetachments.get(index);
            if (detachment == null || !detachment.detachmentId().equals(detachmentId)) continue;
            WarDetachmentRecord updated = WarDetachmentMovementRules.applyCasualty(detachment, losses);
            if (updated == null || updated.equals(detachment)) return;
            // Casualties change strength, so the source mind's raid targeting cache is invalidated
            // before the record is replaced.
            WarCoreRaidAutonomy.invalidateTarget(detachment.sourceMindId());
            warDetachments.set(index, updated);
            m_77762_();
            return;
        }
    }

    public List<WarObservationRecord> getWarObservations() {
        return WarObservationRules.sortForSave(warObservations);
    }

    /**
     * Upserts by observation id; an identical record is ignored and a different one replaces the
     * old in place.
     */
    public void recordWarObservation(WarObservationRecord observation) {
        if (observation == null) return;
        for (int index = 0; index < warObservations.size(); index++) {
            if (warObservations.get(index).observationId().equals(observation.observationId())) {
                if (warObservations.get(index).equals(observation)) return;
                warObservations.set(index, observation);
                m_77762_();
                return;
            }
        }
        warObservations.add(observation);
        // After appending, the list is rebuilt from the per-subject capped result, so adding a new
        // observation may drop older ones for the same subject.
        List<WarObservationRecord> bounded = WarObservationRules.enforceSubjectCap(
                warObservations, WarStrategyPersistenceRules.MAX_PERSISTED_OBSERVATIONS_PER_SUBJECT);
        warObservations.clear();
        warObservations.addAll(bounded);
        m_77762_();
    }

    public WarCampaignService.Result applyWarDeclarationTransaction(
            UUID sourceMindId,
            UUID targetMindId,
            WarCampaignService.Result prepared,
            WarTuning warTuning,
            long now
    ) {
        // Commits a war declaration prepared elsewhere, re-checking it against current state.
        // Every rejection returns the current stored relation and campaign with multiplier 1.0 and
        // changes nothing.
        String key = relationKey(sourceMindId, targetMindId);
        MindRelationRecord currentRelation = key.isBlank() ? null : relations.get(key);
        WarCampaignRecord currentCampaign = key.isBlank() ? null : warCampaigns.get(key);
        if (key.isBlank()) {
            return new WarCampaignService.Result(
                    WarCampaignService.Status.INVALID_PAIR, currentRelation, currentCampaign, 1.0);
        }
        if (isArchived(sourceMindId) || isArchived(targetMindId)) {
            return new WarCampaignService.Result(
                    WarCampaignService.Status.ARCHIVED, currentRelation, currentCampaign, 1.0);
        }
        // An unsuccessful prepared result is passed back unchanged; a null one becomes FAILED.
        if (prepared == null || !prepared.successful() || prepared.relation() == null || warTuning == null) {
            return prepared == null
                    ? new WarCampaignService.Result(
                    WarCampaignService.Status.FAILED, currentRelation, currentCampaign, 1.0)
                    : prepared;
        }
        MindRelationRecord relation = prepared.relation();
        // The prepared relation must be for the same pair and already in CONFLICT, so a result
        // built for another pair cannot be written under this key.
        if (!key.equals(relationKey(relation.firstMindId(), relation.secondMindId()))
                || relation.state() != MindRelationState.CONFLICT) {
            return new WarCampaignService.Result(
                    WarCampaignService.Status.FAILED, currentRelation, currentCampaign, 1.0);
        }
        boolean hasDeclaration = relation.majorEvents().stream()
                .anyMatch(event -> MindRelationEvent.Type.DECLARE_WAR.name().equals(event.reason()));
        boolean hasBreakTruce = relation.majorEvents().stream()
                .anyMatch(event -> MindRelationEvent.Type.BREAK_TRUCE.name().equals(event.reason()));
        // A declaration event is required in the relation history; a TRUCE_BROKEN result
        // additionally needs a BREAK_TRUCE event.
        if (!hasDeclaration || (prepared.status() == WarCampaignService.Status.TRUCE_BROKEN && !hasBreakTruce)) {
            return new WarCampaignService.Result(
                    WarCampaignService.Status.FAILED, currentRelation, currentCampaign, 1.0);
        }
        double expectedMultiplier = prepared.status() == WarCampaignService.Status.TRUCE_BROKEN
                ? warTuning.breakTrucePenaltyMultiplier()
                : 1.0;
        // The declared multiplier must match the expected one within 1e-9. Example: with
        // breakTrucePenaltyMultiplier 1.5, a TRUCE_BROKEN result must carry 1.5; any other status
        // must carry exactly 1.0.
        if (Math.abs(prepared.declarationMultiplier() - expectedMultiplier) > 1.0e-9) {
            return new WarCampaignService.Result(
                    WarCampaignService.Status.FAILED, currentRelation, currentCampaign, 1.0);
        }
        WarCampaignRecord freshCampaign;
        try {
            // The source mind is recorded as the declaring side, and the campaign starts at now.
            freshCampaign = WarCampaignRecord.create(sourceMindId, targetMindId, sourceMindId, now);
        } catch (IllegalArgumentException ignored) {
            return new WarCampaignService.Result(
                    WarCampaignService.Status.INVALID_PAIR, currentRelation, currentCampaign, expectedMultiplier);
        }
        // Both maps are written together only after all checks pass; any existing campaign for the
        // pair is replaced by the fresh one.
        relations.put(key, relation);
        warCampaigns.put(key, freshCampaign);
        m_77762_();
        return new WarCampaignService.Result(
                prepared.status(), relation, freshCampaign, expectedMultiplier);
    }

    public boolean applyWarCampaignEvent(MindRelationEvent event, WarTuning tuning) {
        // Without a hive, isWarOperational reports every mind as able to fight.
        return applyWarCampaignEvent(event, tuning, null);
    }

    /**
     * A missing relation is passed to the lifecycle rules as NEUTRAL. Operational checks use the
     * stricter participation test when no campaign exists yet and the keep test when one does.
     */
    public boolean applyWarCampaignEvent(MindRelationEvent event, WarTuning tuning, HiveWorldData hive) {
        if (event == null || event.type() == null || tuning == null) return false;
        UUID source = event.sourceMindId();
        UUID target = event.targetMindId();
        String key = relationKey(source, target);
        if (key.isBlank()) return false;
        MindRelationRecord relation = relations.get(key);
        MindRelationState relationState = relation == null ? MindRelationState.NEUTRAL : relation.state();
        WarCampaignRecord existing = warCampaigns.get(key);
        WarCampaignLifecycleRules.Update update = WarCampaignLifecycleRules.applyEvent(
                existing, source, target, relationState,
                isArchived(source), isArchived(target),
                isWarOperational(hive, source, existing != null),
                isWarOperational(hive, target, existing != null),
                event, tuning
        );
        // The update is applied before the save mark; applyWarCampaignUpdate itself never marks.
        applyWarCampaignUpdate(key, existing, update);
        if (update.changed()) m_77762_();
        return update.changed();
    }

    public void tickWarCampaigns(WarTuning tuning, long now, long elapsedTicks) {
        tickWarCampaignsAndCollectPhaseChanges(null, tuning, now, elapsedTicks);
    }

    public void tickWarCampaigns(HiveWorldData hive, WarTuning tuning, long now, long elapsedTicks) {
        tickWarCampaignsAndCollectPhaseChanges(hive, tuning, now, elapsedTicks);
    }

    /**
     * Phase-changed campaign ids are appended to the caller's list when one is given; a null list
     * simply discards them.
     */
    public void tickWarCampaigns(
            HiveWorldData hive,
            WarTuning tuning,
            long now,
            long elapsedTicks,
            List<UUID> phaseChangedCampaignIds
    ) {
        List<UUID> changed = tickWarCampaignsAndCollectPhaseChanges(hive, tuning, now, elapsedTicks);
        if (phaseChangedCampaignIds != null) {
            phaseChangedCampaignIds.addAll(changed);
        }
    }

    private List<UUID> tickWarCampaignsAndCollectPhaseChanges(
            HiveWorldData hive,
            WarTuning tuning,
            long now,
            long elapsedTicks
    ) {
        // Ticks every relation's campaign state, then campaigns whose relation is gone, then
        // prunes player orders. Returns campaign ids whose phase changed, sorted and immutable;
        // with null tuning nothing runs.
        if (tuning == null) return List.of();
        boolean changed = false;
        Set<String> relationKeys = new HashSet<>();
        List<UUID> phaseChangedCampaignIds = new ArrayList<>();
        for (Map.Entry<String, MindRelationRecord> entry : relations.entrySet()) {
            String key = entry.getKey();
            MindRelationRecord relation = entry.getValue();
            relationKeys.add(key);
            WarCampaignRecord existing = warCampaigns.get(key);
            // The tick is called even for pairs without a campaign, which is how a qualifying
            // relation can open one.
            WarCampaignLifecycleRules.Update update = WarCampaignLifecycleRules.tick(
                    existing,
                    relation.firstMindId(),
                    relation.secondMindId(),
                    relation.state(),
                    isArchived(relation.firstMindId()),
                    isArchived(relation.secondMindId()),
                    isWarOperational(hive, relation.firstMindId(), existing != null),
                    isWarOperational(hive, relation.secondMindId(), existing != null),
                    tuning,
                    now,
                    elapsedTicks
            );
            applyWarCampaignUpdate(key, existing, update);
            if (update.changed()) changed = true;
            // Only the relation pass collects phase changes, and only when a campaign still exists
            // after the update.
            if (update.phaseChanged() && update.campaign() != null) {
                phaseChangedCampaignIds.add(WarStrategyFactRules.campaignIdFor(
                        relation.firstMindId(), relation.secondMindId()));
            }
        }
        // Iterates a copy because applyWarCampaignUpdate may remove or replace entries in
        // warCampaigns. Keys already ticked above are skipped, so each campaign is ticked once per
        // call.
        for (Map.Entry<String, WarCampaignRecord> entry : new ArrayList<>(warCampaigns.entrySet())) {
            if (relationKeys.contains(entry.getKey())) continue;
            WarCampaignRecord campaign = entry.getValue();
            // A campaign without a relation is ticked as NEUTRAL with the keep-campaign
            // operational test.
            WarCampaignLifecycleRules.Update update = WarCampaignLifecycleRules.tick(
                    campaign,
                    campaign.firstMindId(),
                    campaign.secondMindId(),
                    MindRelationState.NEUTRAL,
                    isArchived(campaign.firstMindId()),
                    isArchived(campaign.secondMindId()),
                    isWarOperational(hive, campaign.firstMindId(), true),
                    isWarOperational(hive, campaign.secondMindId(), true),
                    tuning,
                    now,
                    elapsedTicks
            );
            applyWarCampaignUpdate(entry.getKey(), campaign, update);
            if (update.changed()) changed = true;
        }
        // Orders whose campaign id no longer resolves to a stored campaign are dropped.
        if (WarPlayerOrderStoreRules.dropForeignOrders(
                warPlayerOrders, order -> getWarCampaignById(order == null ? null : order.campaignId())) > 0) {
            changed = true;
        }
        // Orders are then checked against their target node's ownership, capturability and
        // visibility at now.
        if (WarPlayerOrderStoreRules.dropImpossible(warPlayerOrders, order -> targetPossibility(order, now)) > 0) {
            changed = true;
        }
        if (changed) m_77762_();
        phaseChangedCampaignIds.sort(UUID::compareTo);
        return List.copyOf(phaseChangedCampaignIds);
    }

    private WarPlayerOrderRules.TargetPossibility targetPossibility(WarPlayerOrderRules.Order order, long now) {
        // A null result is returned for orders without a target; how the store treats that is up
        // to dropImpossible.
        if (order == null || order.targetId() == null) {
            return null;
        }
        TerritoryNodeRecord node = territoryNodes.get(order.targetId());
        // A target id that is not a stored node reports UNKNOWN ownership, not capturable and not
        // visible.
        if (node == null) {
            return new WarPlayerOrderRules.TargetPossibility(
                    WarPlayerOrderRules.TargetOwnership.UNKNOWN, false, false);
        }
        WarPlayerOrderRules.TargetOwnership ownership = ownershipOf(order, node);
        // Any node except a CORE counts as capturable.
        boolean capturable = node.kind() != TerritoryNodeKind.CORE;
        // Visibility uses the stored observations with 6000 as the window, plus the nodes on this
        // campaign's fronts as contact nodes.
        boolean visible = WarPlayerOrderRules.nodeVisibleToMind(
                node, order.mindId(), warObservations, now, 6000L,
                contactNodeIds(order));
        return new WarPlayerOrderRules.TargetPossibility(ownership, capturable, visible);
    }

    /**
     * Collects both end nodes of every front whose derived campaign id matches the order's
     * campaign; returns an immutable set, empty for a null order or campaign.
     */
    private Set<UUID> contactNodeIds(WarPlayerOrderRules.Order order) {
        if (order == null || order.campaignId() == null) {
            return Set.of();
        }
        Set<UUID> contact = new HashSet<>();
        for (WarFrontRecord front : warFronts.values()) {
            if (front == null) {
                continue;
            }
            UUID campaignId = WarStrategyFactRules.campaignIdFor(
                    front.firstMindId(), front.secondMindId());
            if (!campaignId.equals(order.campaignId())) {
                continue;
            }
            if (front.firstNodeId() != null) {
                contact.add(front.firstNodeId());
            }
            if (front.secondNodeId() != null) {
                contact.add(front.secondNodeId());
            }
        }
        return Set.copyOf(contact);
    }

    /**
     * Checks run in this order: unowned is NEUTRAL, owned by the ordering mind is FRIENDLY, owned
     * by the campaign opponent is ENEMY, anything else is OTHER.
     */
    private WarPlayerOrderRules.TargetOwnership ownershipOf(WarPlayerOrderRules.Order order, TerritoryNodeRecord node) {
        UUID owner = node.ownerMindId();
        if (owner == null) {
            return WarPlayerOrderRules.TargetOwnership.NEUTRAL;
        }
        if (owner.equals(order.mindId())) {
            return WarPlayerOrderRules.TargetOwnership.FRIENDLY;
        }
        if (isCampaignOpponent(order, owner)) {
            return WarPlayerOrderRules.TargetOwnership.ENEMY;
        }
        return WarPlayerOrderRules.TargetOwnership.OTHER;
    }

    /**
     * Uses the first campaign whose derived id matches. If the ordering mind is not the first
     * side, the first side is taken as the opponent.
     */
    private boolean isCampaignOpponent(WarPlayerOrderRules.Order order, UUID owner) {
        if (owner == null || order.campaignId() == null) {
            return false;
        }
        for (WarCampaignRecord campaign : warCampaigns.values()) {
            if (campaign == null) {
                continue;
            }
            UUID campaignId = WarStrategyFactRules.campaignIdFor(
                    campaign.firstMindId(), campaign.secondMindId());
            if (!campaignId.equals(order.campaignId())) {
                continue;
            }
            UUID opponent = order.mindId().equals(campaign.firstMindId())
                    ? campaign.secondMindId()
                    : campaign.firstMindId();
            return owner.equals(opponent);
        }
        return false;
    }

    /**
     * With no hive every mind is operational. An existing campaign uses canKeepWarCampaign, which
     * also considers native recovery; a new one uses canParticipateInWar.
     */
    private boolean isWarOperational(HiveWorldData hive, UUID mindId, boolean existingCampaign) {
        if (hive == null) return true;
        boolean humanForm = hive.getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN;
        if (existingCampaign) {
            return MindLifecycleRules.canKeepWarCampaign(
                    isArchived(mindId),
                    hive.isPermanentlyDead(mindId),
                    humanForm,
                    hive.isMindGirlDormant(mindId),
                    hive.hasTrackedProto(mindId),
                    hive.isNativeRecoveryActive(mindId)
            );
        }
        return MindLifecycleRules.canParticipateInWar(
                isArchived(mindId),
                hive.isPermanentlyDead(mindId),
                humanForm,
                hive.isMindGirlDormant(mindId),
                hive.hasTrackedProto(mindId)
        );
    }

    /**
     * A null campaign in the update deletes the stored one; a different object replaces it; the
     * same object needs no put because it is already stored. The data is not marked here; callers
     * do it from update.changed().
     */
    private void applyWarCampaignUpdate(String key, WarCampaignRecord existing, WarCampaignLifecycleRules.Update update) {
        if (key == null || key.isBlank() || update == null) return;
        if (update.campaign() == null) {
            if (existing != null) {
                warCampaigns.remove(key);
            }
            return;
        }
        if (update.campaign() != existing) {
            warCampaigns.put(key, update.campaign());
        }
    }

    /**
     * Only non-null, non-archived minds take part in relation events and relation ticks.
     */
    public boolean acceptsDynamicRelationEvent(UUID mindId) {
        return mindId != null && !archivedMinds.contains(mindId);
    }

    public boolean applyRelationEvent(MindRelationEvent event, MindConflictTuning tuning) {
        if (event == null || event.type() == null || tuning == null || !tuning.enabled()) return false;
        UUID source = event.sourceMindId();
        UUID target = event.targetMindId();
        if (source == null || target == null || source.equals(target)
                || !acceptsDynamicRelationEvent(source) || !acceptsDynamicRelationEvent(target)) {
            return false;
        }
        // The relation is created here when missing, which marks the data changed even if the
        // event later turns out to change nothing.
        MindRelationRecord relation = getOrCreateRelation(source, target);
        if (relation == null) return false;
        // The engine mutates the relation in place, so before and after snapshots are compared to
        // detect a change.
        MindRelationPersistenceRules.Snapshot before = MindRelationPersistenceRules.snapshot(relation);
        MindRelationEngine.apply(relation, event, tuning);
        // A mutual ceasefire that moves the pair from CONFLICT to TRUCE also ends their campaign
        // and its dependent war records.
        if (event.type() == MindRelationEvent.Type.MUTUAL_CEASEFIRE
                && before.state() == MindRelationState.CONFLICT
                && relation.state() == MindRelationState.TRUCE) {
            clearWarCampaign(source, target);
        }
        boolean changed = !before.equals(MindRelationPersistenceRules.snapshot(relation));
        if (changed) m_77762_();
        return changed;
    }

    public void tickRelations(MindConflictTuning tuning, long now, long elapsedTicks) {
        // Does nothing when tuning is missing or disabled or there are no relations; pairs
        // involving an archived mind are frozen.
        if (tuning == null || !tuning.enabled() || relations.isEmpty()) return;
        boolean changed = false;
        for (MindRelationRecord relation : relations.values()) {
            if (!acceptsDynamicRelationEvent(relation.firstMindId())
                    || !acceptsDynamicRelationEvent(relation.secondMindId())) continue;
            MindRelationPersistenceRules.Snapshot before = MindRelationPersistenceRules.snapshot(relation);
            MindRelationEngine.tick(relation, tuning, now, elapsedTicks);
            if (!before.equals(MindRelationPersistenceRules.snapshot(relation))) changed = true;
        }
        if (changed) m_77762_();
    }

    /**
     * Moves every relation of the source identity onto the target. The source relations are listed
     * first because the loop removes from and inserts into the same map.
     */
    public void mergeMindRelations(UUID source, UUID target, long now) {
        if (source == null || target == null || source.equals(target)) return;
        List<Map.Entry<String, MindRelationRecord>> sourceRelations = relations.entrySet().stream()
                .filter(candidate -> candidate.getValue().firstMindId().equals(source)
                        || candidate.getValue().secondMindId().equals(source))
                .toList();
        if (sourceRelations.isEmpty()) return;
        boolean changed = false;
        for (Map.Entry<String, MindRelationRecord> entry : sourceRelations) {
            MindRelationRecord sourceRelation = entry.getValue();
            UUID third = sourceRelation.firstMindId().equals(source)
                    ? sourceRelation.secondMindId()
                    : sourceRelation.firstMindId();
            if (relations.remove(entry.getKey()) != null) changed = true;
            // A relation between source and target is dropped rather than turned into a self
            // relation.
            if (third.equals(target)) continue;
            String targetKey = relationKey(target, third);
            if (targetKey.isBlank()) continue;
            MindRelationRecord targetRelation = relations.get(targetKey);
            // The merge helper gets the target's existing relation with the third mind, possibly
            // null, and the result replaces it. Example: relations source-C and target-C merge
            // into one target-C record, and source-C is removed.
            MindRelationRecord merged = MindRelationLifecycleRules.mergeForIdentity(
                    source, target, third, sourceRelation, targetRelation, now);
            relations.put(targetKey, merged);
            changed = true;
        }
        if (changed) m_77762_();
    }

    /**
     * Collects every opponent of either identity, ends all campaigns of both, then reopens a
     * campaign between the target and each opponent whose relation with the target is still
     * CONFLICT.
     */
    public void mergeMindWarCampaigns(UUID source, UUID target, long now) {
        if (source == null || target == null || source.equals(target)) return;
        Set<UUID> opponents = new HashSet<>();
        for (WarCampaignRecord campaign : new ArrayList<>(warCampaigns.values())) {
            if (campaign.firstMindId().equals(source)) opponents.add(campaign.secondMindId());
            else if (campaign.secondMindId().equals(source)) opponents.add(campaign.firstMindId());
            if (campaign.firstMindId().equals(target)) opponents.add(campaign.secondMindId());
            else if (campaign.secondMindId().equals(target)) opponents.add(campaign.firstMindId());
        }
        // Source and target are removed from the opponent set so no campaign is reopened between
        // the two identities or against either itself.
        opponents.remove(source);
        opponents.remove(target);
        clearWarCampaignsFor(source);
        clearWarCampaignsFor(target);
        // An archived target gets no campaigns back; archived opponents are skipped individually.
        if (isArchived(target)) return;
        for (UUID third : opponents) {
            if (third == null || isArchived(third)) continue;
            // Reopening reads the target's relations as they stand when this runs, so the relation
            // merge decides which campaigns return. Reopened campaigns start fresh at now with no
            // declaring mind.
            MindRelationRecord relation = getRelation(target, third);
            if (relation != null && relation.state() == MindRelationState.CONFLICT) {
                getOrCreateWarCampaign(target, third, null, now);
            }
        }
    }

    /**
     * The campaign is cleared even when no relation existed for the pair.
     */
    public void clearRelation(UUID first, UUID second) {
        String key = relationKey(first, second);
        boolean removed = !key.isBlank() && relations.remove(key) != null;
        clearWarCampaign(first, second);
        if (removed) m_77762_();
    }

    public void clearRelationsFor(UUID mindId) {
        if (mindId == null) return;
        boolean removed = relations.entrySet().removeIf(entry -> entry.getValue().firstMindId().equals(mindId)
                || entry.getValue().secondMindId().equals(mindId));
        clearWarCampaignsFor(mindId);
        if (removed) m_77762_();
    }

    /**
     * The relation map is cleared before the campaigns; each step marks the data on its own.
     */
    public void clearAllRelations() {
        if (!relations.isEmpty()) {
            relations.clear();
            m_77762_();
        }
        clearAllWarCampaigns();
    }

    /**
     * Forces the pair into CONFLICT and stamps both the hostile and state-change ticks with now;
     * the data is marked changed every time.
     */
    public void beginConflict(UUID first, UUID second, long now) {
        MindRelationRecord relation = getOrCreateRelation(first, second);
        if (relation == null) return;
        relation.setState(MindRelationState.CONFLICT);
        relation.setLastHostileTick(now);
        relation.setLastStateChangeTick(now);
        m_77762_();
    }

    /**
     * Not a pure query: an expired conflict is removed together with its campaign, and false is
     * returned.
     */
    public boolean isInConflict(UUID first, UUID second, long now, long timeoutTicks) {
        MindRelationRecord relation = getRelation(first, second);
        if (relation == null || relation.state() != MindRelationState.CONFLICT) return false;
        if (MindConflictRules.shouldExpire(relation.lastHostileTick(), now, timeoutTicks)) {
            clearRelation(first, second);
            return false;
        }
        return true;
    }

    public void clearConflict(UUID first, UUID second) {
        clearRelation(first, second);
    }

    public void clearConflictsFor(UUID mindId) {
        clearRelationsFor(mindId);
    }

    /**
     * Removes expired conflict relations only; their campaigns remain and are then ticked as
     * NEUTRAL by tickWarCampaigns because no relation matches their key.
     */
    public void pruneExpiredConflicts(long now, long timeoutTicks) {
        if (relations.entrySet().removeIf(entry -> entry.getValue().state() == MindRelationState.CONFLICT
                && MindConflictRules.shouldExpire(entry.getValue().lastHostileTick(), now, timeoutTicks))) {
            m_77762_();
        }
    }

    /**
     * Also sets worldHasSeenMind, relying on the later mark for saving. Campaigns and theater
     * state are removed, but the mind's relations are kept and simply stop receiving events and
     * ticks.
     */
    public void archiveMind(UUID mindId) {
        if (mindId == null) return;
        worldHasSeenMind = true;
        boolean added = archivedMinds.add(mindId);
        clearWarCampaignsFor(mindId);
        removeWarTheaterStateFor(mindId);
        if (added) m_77762_();
    }

    public boolean isArchived(UUID mindId) {
        return mindId != null && archivedMinds.contains(mindId);
    }

    public Set<UUID> getArchivedMindIds() {
        // Returns an immutable copy, so later archiving does not show up in a set a caller already
        // holds.
        return Set.copyOf(archivedMinds);
    }

    public void removeArchive(UUID mindId) {
        if (mindId != null && archivedMinds.remove(mindId)) m_77762_();
    }

    /**
     * The data is marked only when the set actually changes; the clear method below follows the
     * same rule.
     */
    public void markPlayerDisconnected(UUID playerId) {
        if (playerId != null && disconnectedPlayers.add(playerId)) {
            m_77762_();
        }
    }

    public void clearPlayerDisconnected(UUID playerId) {
        if (playerId != null && disconnectedPlayers.remove(playerId)) {
            m_77762_();
        }
    }

    public boolean isPlayerDisconnected(UUID playerId) {
        return playerId != null && disconnectedPlayers.contains(playerId);
    }

    public UUID scheduleWorldRebirth(UUID originMindId, long spawnAt, String originDimension, BlockPos origin) {
        // Returns an existing ticket id for the origin mind without changing its spawn time; a
        // blank or null dimension defaults to the overworld, and the origin is stored as
        // origin.m_7949_().
        if (originMindId == null || origin == null) return null;
        for (WorldRebirthTicket ticket : rebirthTickets.values()) {
            if (originMindId.equals(ticket.originMindId())) {
                return ticket.ticketId();
            }
        }
        UUID ticketId = UUID.randomUUID();
        String dimension = originDimension == null || originDimension.isBlank() ? "minecraft:overworld" : originDimension;
        rebirthTickets.put(ticketId, new WorldRebirthTicket(
                ticketId, originMindId, spawnAt, dimension, origin.m_7949_()
        ));
        m_77762_();
        return ticketId;
    }

    public Long getWorldRebirthAt(UUID originMindId) {
        if (originMindId == null) return null;
        // If several tickets share the origin mind, the first found in map iteration order
        // supplies the time.
        return rebirthTickets.values().stream()
                .filter(ticket -> originMindId.equals(ticket.originMindId()))
                .map(WorldRebirthTicket::spawnAt)
                .findFirst()
                .orElse(null);
    }

    public Set<UUID> getDueRebirthTickets(long now) {
        Set<UUID> due = new HashSet<>();
        rebirthTickets.values().forEach(ticket -> {
            // A negative spawn time is never due, and tickets with a null origin are left out of
            // this set of origin minds.
            if (ticket.spawnAt() >= 0L && now >= ticket.spawnAt() && ticket.originMindId() != null) {
                due.add(ticket.originMindId());
            }
        });
        return due;
    }

    /**
     * Unlike getDueRebirthTickets this includes tickets whose origin mind was anonymized, and it
     * returns the tickets themselves.
     */
    public List<WorldRebirthTicket> getDueWorldRebirthTickets(long now) {
        List<WorldRebirthTicket> due = new ArrayList<>();
        for (WorldRebirthTicket ticket : rebirthTickets.values()) {
            if (ticket.spawnAt() >= 0L && now >= ticket.spawnAt()) {
                due.add(ticket);
            }
        }
        return due;
    }

    public void completeWorldRebirth(UUID ticketId) {
        if (ticketId != null && rebirthTickets.remove(ticketId) != null) {
            m_77762_();
        }
    }

    public void cancelWorldRebirth(UUID originMindId) {
        // Removes every ticket for the origin mind, marking once if any were removed.
        if (originMindId != null && rebirthTickets.entrySet().removeIf(entry ->
                originMindId.equals(entry.getValue().originMindId()))) {
            m_77762_();
        }
    }

    public void clearWorldRebirthTickets() {
        if (!rebirthTickets.isEmpty()) {
            rebirthTickets.clear();
            m_77762_();
        }
    }

    /**
     * Replaces matching tickets with copies that keep the id, time and position but drop the
     * origin mind, so the ticket still spawns without being tied to that mind. Iterates a copy of
     * the entries because put is called on the same map.
     */
    public void anonymizeWorldRebirthOrigin(UUID originMindId) {
        if (originMindId == null) return;
        boolean changed = false;
        for (Map.Entry<UUID, WorldRebirthTicket> entry : new ArrayList<>(rebirthTickets.entrySet())) {
            WorldRebirthTicket ticket = entry.getValue();
            if (!originMindId.equals(ticket.originMindId())) continue;
            rebirthTickets.put(entry.getKey(), new WorldRebirthTicket(
                    ticket.ticketId(),
                    null,
                    ticket.spawnAt(),
                    ticket.originDimension(),
                    ticket.origin()
            ));
            changed = true;
        }
        if (changed) m_77762_();
    }

    public int worldRebirthTicketCount() {
        return rebirthTickets.size();
    }

    public boolean isWorldRebirthEnabled() {
        return worldRebirthEnabled;
    }

    public void setWorldRebirthEnabled(boolean enabled) {
        // Marks the data changed even when the value is unchanged.
        worldRebirthEnabled = enabled;
        m_77762_();
    }

    /**
     * An unknown stored name falls back to REPLACE_PERMADEAD without overwriting the stored
     * string.
     */
    public MindLifecycleRules.WorldRebirthMode getWorldRebirthMode() {
        try {
            return MindLifecycleRules.WorldRebirthMode.valueOf(worldRebirthMode);
        } catch (IllegalArgumentException ignored) {
            return MindLifecycleRules.WorldRebirthMode.REPLACE_PERMADEAD;
        }
    }

    public void setWorldRebirthMode(MindLifecycleRules.WorldRebirthMode mode) {
        if (mode == null) return;
        worldRebirthMode = mode.name();
        m_77762_();
    }

    public double getWorldRebirthMinutes() {
        return worldRebirthMinutes;
    }

    public void setWorldRebirthMinutes(double minutes) {
        // Clamped to 0.1 to 14400 minutes. Example: 0 becomes 0.1, 20000 becomes 14400, 30 stays
        // 30.
        worldRebirthMinutes = Math.max(0.1, Math.min(14400.0, minutes));
        m_77762_();
    }

    /**
     * A record replaces any earlier one at the same dimension and coordinates; invalid input is
     * ignored silently.
     */
    public void recordLineage(String dimension, BlockPos pos, UUID mindId, int generation, boolean active) {
        if (dimension == null || dimension.isBlank() || pos == null || mindId == null) return;
        LineageRecord record = new LineageRecord(dimension, pos.m_7949_(), mindId, generation, active);
        lineage.put(lineageKey(dimension, pos), record);
        m_77762_();
    }

    public LineageRecord getLineage(String dimension, BlockPos pos) {
        if (dimension == null || pos == null) return null;
        return lineage.get(lineageKey(dimension, pos));
    }

    /**
     * Removes and returns the record only when it belongs to the expected mind; otherwise it stays
     * and null is returned.
     */
    public LineageRecord consumeLineage(String dimension, BlockPos pos, UUID expectedMindId) {
        if (dimension == null || pos == null || expectedMindId == null) return null;
        LineageRecord record = lineage.get(lineageKey(dimension, pos));
        if (record == null || !expectedMindId.equals(record.mindId())) return null;
        lineage.remove(lineageKey(dimension, pos));
        m_77762_();
        return record;
    }

    public boolean hasActiveLineageForMind(UUID mindId) {
        if (mindId == null) return false;
        return lineage.values().stream()
                .anyMatch(record -> record.active() && mindId.equals(record.mindId()));
    }

    /**
     * Counts only active records of the mind with exactly that generation.
     */
    public int countActiveLineageForMindGeneration(UUID mindId, int generation) {
        if (mindId == null) return 0;
        return (int) lineage.values().stream()
                .filter(record -> record.active()
                        && mindId.equals(record.mindId())
                        && record.generation() == generation)
                .count();
    }

    /**
     * Matches a cube, not a sphere: each axis offset must be within radius. Example with radius 2:
     * an offset of 2, 0, -2 matches, one of 3, 0, 0 does not. A negative radius yields an empty
     * list, and results are unsorted.
     */
    public List<LineageRecord> findLineageNear(String dimension, BlockPos center, int radius) {
        List<LineageRecord> result = new ArrayList<>();
        if (dimension == null || center == null || radius < 0) return result;
        for (LineageRecord record : lineage.values()) {
            if (!dimension.equals(record.dimension())) continue;
            BlockPos pos = record.pos();
            if (Math.abs(pos.m_123341_() - center.m_123341_()) <= radius
                    && Math.abs(pos.m_123342_() - center.m_123342_()) <= radius
                    && Math.abs(pos.m_123343_() - center.m_123343_()) <= radius) {
                result.add(record);
            }
        }
        return result;
    }

    public List<LineageRecord> getActiveLineageRecords() {
        // Sorted by dimension, then x, y, z, then mind id text, so callers see a stable order.
        return lineage.values().stream()
                .filter(LineageRecord::active)
                .sorted(Comparator
                        .comparing(LineageRecord::dimension)
                        .thenComparingInt(record -> record.pos().m_123341_())
                        .thenComparingInt(record -> record.pos().m_123342_())
                        .thenComparingInt(record -> record.pos().m_123343_())
                        .thenComparing(record -> record.mindId().toString()))
                .toList();
    }

    /**
     * Replaces active records of the mind with inactive copies instead of removing them, so their
     * positions stay known; iterates a copy since entries are replaced.
     */
    public void deactivateLineageForMind(UUID mindId) {
        if (mindId == null) return;
        boolean changed = false;
        for (Map.Entry<String, LineageRecord> entry : new ArrayList<>(lineage.entrySet())) {
            LineageRecord record = entry.getValue();
            if (!mindId.equals(record.mindId()) || !record.active()) continue;
            lineage.put(entry.getKey(), new LineageRecord(
                    record.dimension(), record.pos(), record.mindId(), record.generation(), false));
            changed = true;
        }
        if (changed) m_77762_();
    }

    public void removeLineageForMind(UUID mindId) {
        if (mindId != null && lineage.entrySet().removeIf(lineageEntry ->
                mindId.equals(lineageEntry.getValue().mindId()))) {
            m_77762_();
        }
    }

    /**
     * Writes both the pair key and the two explicit mind ids, so readRelationSnapshot can use
     * either form; optional event ids are omitted when null.
     */
    private static CompoundTag writeRelationSnapshot(MindRelationPersistenceRules.Snapshot snapshot) {
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("Pair", snapshot.pairKey());
        entry.m_128362_("FirstMind", snapshot.firstMindId());
        entry.m_128362_("SecondMind", snapshot.secondMindId());
        entry.m_128347_("AttitudeFirstToSecond", snapshot.attitudeFirstToSecond());
        entry.m_128347_("AttitudeSecondToFirst", snapshot.attitudeSecondToFirst());
        entry.m_128347_("JealousyFirstToSecond", snapshot.jealousyFirstToSecond());
        entry.m_128347_("JealousySecondToFirst", snapshot.jealousySecondToFirst());
        entry.m_128347_("Tension", snapshot.tension());
        entry.m_128347_("TerritorialPressure", snapshot.territorialPressure());
        entry.m_128359_("State", snapshot.state().name());
        entry.m_128356_("LastHostile", snapshot.lastHostileTick());
        entry.m_128356_("LastStateChange", snapshot.lastStateChangeTick());
        entry.m_128356_("WarQualifiedUntil", snapshot.warQualifiedUntil());
        entry.m_128356_("BelowHostileSince", snapshot.belowHostileSince());
        entry.m_128356_("NeutralCandidateSince", snapshot.neutralCandidateSince());
        entry.m_128356_("TruceUntil", snapshot.truceUntil());
        ListTag history = new ListTag();
        for (MajorRelationEvent event : snapshot.majorEvents()) {
            CompoundTag eventTag = new CompoundTag();
            eventTag.m_128359_("Reason", event.reason());
            if (event.sourceMindId() != null) eventTag.m_128362_("SourceMind", event.sourceMindId());
            if (event.targetMindId() != null) eventTag.m_128362_("TargetMind", event.targetMindId());
            if (event.playerId() != null) eventTag.m_128362_("Player", event.playerId());
            eventTag.m_128356_("GameTime", event.gameTime());
            history.add(eventTag);
        }
        entry.m_128365_("MajorEvents", history);
        return entry;
    }

    private static MindRelationPersistenceRules.Snapshot readRelationSnapshot(CompoundTag entry) {
        // Explicit mind ids are preferred; if either is missing, the pair key is parsed instead,
        // and an unparseable key drops the entry.
        UUID first = entry.m_128403_("FirstMind") ? entry.m_128342_("FirstMind") : null;
        UUID second = entry.m_128403_("SecondMind") ? entry.m_128342_("SecondMind") : null;
        if (first == null || second == null) {
            UUID[] pair = parsePair(entry.m_128461_("Pair"));
            if (pair == null) return null;
            first = pair[0];
            second = pair[1];
        }
        // A pair of identical minds is rejected, matching relationKey's refusal of self pairs.
        if (first.equals(second)) return null;
        MindRelationState state = MindRelationState.NEUTRAL;
        String rawState = entry.m_128461_("State");
        // A blank or unknown state reads as NEUTRAL.
        if (!rawState.isBlank()) {
            try {
                state = MindRelationState.valueOf(rawState);
            } catch (IllegalArgumentException ignored) {
                state = MindRelationState.NEUTRAL;
            }
        }
        List<MajorRelationEvent> history = new ArrayList<>();
        if (entry.m_128425_("MajorEvents", 9)) {
            ListTag events = entry.m_128437_("MajorEvents", 10);
            for (int i = 0; i < events.size(); i++) {
                CompoundTag eventTag = events.m_128728_(i);
                history.add(new MajorRelationEvent(
                        eventTag.m_128461_("Reason"),
                        eventTag.m_128403_("SourceMind") ? eventTag.m_128342_("SourceMind") : null,
                        eventTag.m_128403_("TargetMind") ? eventTag.m_128342_("TargetMind") : null,
                        eventTag.m_128403_("Player") ? eventTag.m_128342_("Player") : null,
                        eventTag.m_128454_("GameTime")
                ));
            }
        }
        return new MindRelationPersistenceRules.Snapshot(
                first, second,
                entry.m_128459_("AttitudeFirstToSecond"),
                entry.m_128459_("AttitudeSecondToFirst"),
                entry.m_128459_("JealousyFirstToSecond"),
                entry.m_128459_("JealousySecondToFirst"),
                entry.m_128459_("Tension"),
                entry.m_128459_("TerritorialPressure"),
                state,
                entry.m_128454_("LastHostile"),
                entry.m_128454_("LastStateChange"),
                entry.m_128454_("WarQualifiedUntil"),
                entry.m_128441_("BelowHostileSince") ? entry.m_128454_("BelowHostileSince") : -1L,
                entry.m_128441_("NeutralCandidateSince") ? entry.m_128454_("NeutralCandidateSince") : -1L,
                entry.m_128454_("TruceUntil"),
                history
        );
    }

    /**
     * Side counters are flattened into prefixed keys, and the declaring mind is omitted when null.
     */
    private static CompoundTag writeWarCampaignSnapshot(WarCampaignPersistenceRules.Snapshot snapshot) {
        CompoundTag entry = new CompoundTag();
        entry.m_128359_("Pair", snapshot.pairKey());
        entry.m_128362_("FirstMind", snapshot.firstMindId());
        entry.m_128362_("SecondMind", snapshot.secondMindId());
        if (snapshot.declaringMindId() != null) {
            entry.m_128362_("DeclaringMind", snapshot.declaringMindId());
        }
        entry.m_128356_("StartTick", snapshot.startTick());
        entry.m_128359_("Phase", snapshot.phase().name());
        entry.m_128356_("PhaseStartTick", snapshot.phaseStartTick());
        entry.m_128356_("LastMeaningfulCombatTick", snapshot.lastMeaningfulCombatTick());
        entry.m_128347_("Pressure", snapshot.pressure());
        entry.m_128356_("LastPhaseChangeTick", snapshot.lastPhaseChangeTick());
        entry.m_128356_("FirstUnitAttackPressureTick", snapshot.firstUnitAttackPressureTick());
        entry.m_128356_("SecondUnitAttackPressureTick", snapshot.secondUnitAttackPressureTick());
        writeSideCounters(entry, "First", snapshot.firstSideCounters());
        writeSideCounters(entry, "Second", snapshot.secondSideCounters());
        entry.m_128405_("FirstExhaustion", snapshot.firstExhaustion());
        entry.m_128405_("SecondExhaustion", snapshot.secondExhaustion());
        entry.m_128356_("FirstTerritorialHoldSince", snapshot.firstTerritorialHoldSince());
        entry.m_128356_("SecondTerritorialHoldSince", snapshot.secondTerritorialHoldSince());
        entry.m_128356_("LastBackgroundResolutionTick", snapshot.lastBackgroundResolutionTick());
        return entry;
    }

    private static WarCampaignPersistenceRules.Snapshot readWarCampaignSnapshot(CompoundTag entry) {
        UUID first = entry.m_128403_("FirstMind") ? entry.m_128342_("FirstMind") : null;
        UUID second = entry.m_128403_("SecondMind") ? entry.m_128342_("SecondMind") : null;
        if (first == null || second == null) {
            UUID[] pair = parsePair(entry.m_128461_("Pair"));
            if (pair == null) return null;
            first = pair[0];
            second = pair[1];
        }
        if (first.equals(second)) return null;
        // A declaring mind that is not one of the two sides is discarded as null rather than
        // rejecting the campaign.
        UUID declaringMind = entry.m_128403_("DeclaringMind") ? entry.m_128342_("DeclaringMind") : null;
        if (declaringMind != null && !declaringMind.equals(first) && !declaringMind.equals(second)) declaringMind = null;
        WarPhase phase = WarPhase.MOBILIZATION;
        String rawPhase = entry.m_128461_("Phase");
        // A blank or unknown phase reads as MOBILIZATION.
        if (!rawPhase.isBlank()) {
            try {
                phase = WarPhase.valueOf(rawPhase);
            } catch (IllegalArgumentException ignored) {
                phase = WarPhase.MOBILIZATION;
            }
        }
        return new WarCampaignPersistenceRules.Snapshot(
                first,
                second,
                declaringMind,
                entry.m_128454_("StartTick"),
                phase,
                entry.m_128454_("PhaseStartTick"),
                entry.m_128454_("LastMeaningfulCombatTick"),
                entry.m_128459_("Pressure"),
                entry.m_128454_("LastPhaseChangeTick"),
                entry.m_128441_("FirstUnitAttackPressureTick")
                        ? entry.m_128454_("FirstUnitAttackPressureTick") : 0L,
                entry.m_128441_("SecondUnitAttackPressureTick")
                        ? entry.m_128454_("SecondUnitAttackPressureTick") : 0L,
                readSideCounters(entry, "First"),
                readSideCounters(entry, "Second"),
                entry.m_128441_("FirstExhaustion") ? entry.m_128451_("FirstExhaustion") : 0,
                entry.m_128441_("SecondExhaustion") ? entry.m_128451_("SecondExhaustion") : 0,
                entry.m_128441_("FirstTerritorialHoldSince")
                        ? entry.m_128454_("FirstTerritorialHoldSince") : 0L,
                entry.m_128441_("SecondTerritorialHoldSince")
                        ? entry.m_128454_("SecondTerritorialHoldSince") : 0L,
                entry.m_128441_("LastBackgroundResolutionTick")
                        ? entry.m_128454_("LastBackgroundResolutionTick") : 0L
        );
    }

    /**
     * A null counters object is written as EMPTY. Keys take the prefix, giving for example
     * FirstUnitKills and SecondCoreAttacks.
     */
    private static void writeSideCounters(CompoundTag entry, String prefix, WarCampaignRecord.SideCounters counters) {
        WarCampaignRecord.SideCounters safe = counters == null ? WarCampaignRecord.SideCounters.EMPTY : counters;
        entry.m_128405_(prefix + "UnitAttacks", safe.unitAttacks());
        entry.m_128405_(prefix + "UnitKills", safe.unitKills());
        entry.m_128405_(prefix + "CoreAttacks", safe.coreAttacks());
        entry.m_128405_(prefix + "CoreDestructions", safe.coreDestructions());
    }

    /**
     * Missing counter keys read as the tag's default for an absent int.
     */
    private static WarCampaignRecord.SideCounters readSideCounters(CompoundTag entry, String prefix) {
        return new WarCampaignRecord.SideCounters(
                entry.m_128451_(prefix + "UnitAttacks"),
                entry.m_128451_(prefix + "UnitKills"),
                entry.m_128451_(prefix + "CoreAttacks"),
                entry.m_128451_(prefix + "CoreDestructions")
        );
    }

    /**
     * Returns an empty string for null or identical ids; callers treat a blank key as an invalid
     * pair.
     */
    private static String relationKey(UUID first, UUID second) {
        if (first == null || second == null || first.equals(second)) return "";
        return MindConflictRules.pairKey(first, second);
    }

    private static UUID[] parsePair(String pairKey) {
        if (pairKey == null || pairKey.isBlank()) return null;
        // The -1 limit keeps empty trailing pieces, so "a|" yields two parts and fails the UUID
        // parse, while a key with two separators yields three parts and is rejected.
        String[] parts = pairKey.split("\\|", -1);
        if (parts.length != 2) return null;
        try {
            UUID first = UUID.fromString(parts[0]);
            UUID second = UUID.fromString(parts[1]);
            if (first.equals(second)) return null;
            return new UUID[] {first, second};
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * A scheduled rebirth: when to spawn, in which dimension, near which position, and for which
     * origin mind, which may be null after anonymization.
     */
    public record WorldRebirthTicket(UUID ticketId, UUID originMindId, long spawnAt, String originDimension, BlockPos origin) {}

    /**
     * Builds the lineage map key, for example minecraft:overworld|10,64,-3 for that dimension and
     * position.
     */
    private static String lineageKey(String dimension, BlockPos pos) {
        return dimension + "|" + pos.m_123341_() + "," + pos.m_123342_() + "," + pos.m_123343_();
    }

    /**
     * One lineage entry per position, linking it to a mind, its generation and whether it still
     * counts as active.
     */
    public record LineageRecord(String dimension, BlockPos pos, UUID mindId, int generation, boolean active) {}
}
