/*
 * Stores the hive's persistent state in the overworld's saved data under one name and serves it to
 * the mod's game logic. Two layers sit side by side: top-level fields describe a single mind,
 * while maps keyed by mind UUID, by player UUID or by mind-player pair hold state per mind. Each
 * mind also has a lifecycle compound tag holding most of its per-mind flags. Per-mind getters read
 * the lifecycle key first and fall back to the top-level field only for the primary mind. Loading
 * parses NBT lists into these maps, repairs the life counters and pushes routing selections into
 * the process-wide routing runtime; saving writes the same lists back. Each mutator marks the data
 * dirty so the world save picks it up, and several getters also create lifecycle entries, names or
 * the primary mind id as they read.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;
import com.sx.sporeaimod.inventory.MindGirlInventoryCapacity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Instances come from get(): load builds one from an existing save, and the no-argument
 * constructor is used otherwise. The constructor path leaves every field at its initializer,
 * including the -1 infection sentinel and identity data version 0, so a brand-new world reports
 * that identity migration is needed.
 */
public final class HiveWorldData extends SavedData {
    public static final String DATA_NAME = "spore_ai_hive";
    /**
     * Upper bound used when clamping stored lives on load, and the fallback when the configured
     * maximum cannot be read.
     */
    public static final int MAX_LIVES = 3;

    /**
     * The fields from here to hasRescued describe the primary mind in the single-mind layout; the
     * per-mind accessors consult them only when isPrimaryMind holds and the lifecycle tag lacks
     * its own key.
     */
    private int remainingLives = MAX_LIVES;
    private int deathCount = 0;
    /**
     * Entity UUID kept as a string; the empty string means no proto is tracked, which
     * isTrackedProto(Entity) checks with isBlank.
     */
    private String protoUuid = "";
    /**
     * Game tick at which a respawn becomes due; -1 means nothing is scheduled.
     */
    private long respawnAt = -1L;
    private boolean permanentlyDead = false;
    private boolean initialProtoSpawned = false;

    /**
     * -1 is a sentinel meaning "not yet initialised"; getGlobalInfectionPoints replaces it with
     * the configured initial value the first time it is read.
     */
    private int globalInfectionPoints = -1;
    private long hibernationUntil = 0;
    private long rebirthTick = -1L;

    private UUID firstMaster = null;
    private UUID currentFavored = null;

    private int metamorphosisState = MetamorphosisManager.STATE_NONE;
    private long cocoonHatchTick = -1L;
    private UUID cocoonEntityId = null;

    private boolean sacrificedTotem = false;
    private boolean sacrificedStar = false;
    private boolean sacrificedDragonEgg = false;
    private boolean hasRescued = false;

    private boolean mindGirlDormant = false;

    /**
     * Per-player maps that belong to the primary mind only; the mind-scoped accessors fall back to
     * them when a mind-player pair has no entry of its own.
     */
    private final Map<UUID, Double> playerAffections = new HashMap<>();
    private final Map<UUID, Integer> playerNutrients = new HashMap<>();
    private final Map<UUID, CompoundTag> playerMemories = new HashMap<>();
    /**
     * Keyed by player, so each player is bound to at most one active mind at a time, while one
     * mind may be bound by many players.
     */
    private final Map<UUID, UUID> activeMindBindings = new HashMap<>();
    private final Map<UUID, String> mindNames = new HashMap<>();
    /**
     * Relationship state is keyed by the mind-player pair record, whose record equality compares
     * both UUIDs.
     */
    private final Map<MindPlayerKey, Double> mindPlayerAffections = new HashMap<>();
    private final Map<MindPlayerKey, CompoundTag> mindPlayerMemories = new HashMap<>();
    private final Map<UUID, UUID> mindFavoredPlayers = new HashMap<>();
    private final Map<UUID, Integer> mindInfectionPoints = new HashMap<>();
    private final Map<UUID, Long> mindCalamityCooldowns = new HashMap<>();
    /**
     * Free-form per-mind state: lives, death count, proto id, recovery phase, body stage,
     * location, cooldowns and flags all live as keys in this tag and are written straight into it
     * through lifecycle().
     */
    private final Map<UUID, CompoundTag> mindLifecycle = new HashMap<>();
    /**
     * Every change to this map is mirrored into MindAIRoutingRuntime.global(), which is also
     * rebuilt from it on load.
     */
    private final Map<UUID, MindAIRoutingSelection> mindAIRoutingSelections = new HashMap<>();
    /**
     * Revision counters for compare-and-set routing updates; a missing entry counts as revision 0.
     */
    private final Map<UUID, Long> mindAIRoutingRevisions = new HashMap<>();
    private UUID primaryMindId = null;
    /**
     * Values below 1 mean the mind identity migration has not run; fullReset and
     * completeMindIdentityMigration set it to 1.
     */
    private int mindIdentityDataVersion = 0;

    /**
     * Builds a fresh instance and overlays only the keys present in the tag, so absent keys keep
     * the field initializers except where a getter default is read unconditionally.
     */
    public static HiveWorldData load(CompoundTag tag) {
        HiveWorldData data = new HiveWorldData();
        // Stored lives and deaths are clamped into 0..MAX_LIVES so a hand-edited or corrupted save
        // cannot report, for example, 7 remaining lives.
        if (tag.m_128441_("RemainingLives")) {
            data.remainingLives = clamp(tag.m_128451_("RemainingLives"), 0, MAX_LIVES);
        }
        if (tag.m_128441_("DeathCount")) {
            data.deathCount = clamp(tag.m_128451_("DeathCount"), 0, MAX_LIVES);
        }
        // These reads are unguarded: a missing string reads as empty and a missing boolean as
        // false under the CompoundTag getter defaults.
        data.protoUuid = tag.m_128461_("ProtoUUID");
        data.respawnAt = tag.m_128454_("RespawnAt");
        data.permanentlyDead = tag.m_128471_("PermanentlyDead");
        data.initialProtoSpawned = tag.m_128471_("InitialProtoSpawned");
        if (tag.m_128441_("GlobalInfectionPoints")) {
            data.globalInfectionPoints = tag.m_128451_("GlobalInfectionPoints");
        }
        if (tag.m_128441_("HibernationUntil")) {
            data.hibernationUntil = tag.m_128454_("HibernationUntil");
        }
        // A missing RebirthTick is set to -1 explicitly so an older save without the key reads as
        // "no rebirth scheduled".
        if (tag.m_128441_("RebirthTick")) {
            data.rebirthTick = tag.m_128454_("RebirthTick");
        } else {
            data.rebirthTick = -1L;
        }
        if (tag.m_128403_("FirstMaster")) {
            data.firstMaster = tag.m_128342_("FirstMaster");
        }
        if (tag.m_128403_("CurrentFavored")) {
            data.currentFavored = tag.m_128342_("CurrentFavored");
        }
        if (tag.m_128441_("MetaState")) {
            data.metamorphosisState = tag.m_128451_("MetaState");
        }
        if (tag.m_128441_("CocoonHatchTick")) {
            data.cocoonHatchTick = tag.m_128454_("CocoonHatchTick");
        }
        if (tag.m_128403_("CocoonId")) {
            data.cocoonEntityId = tag.m_128342_("CocoonId");
        }
        data.sacrificedTotem = tag.m_128471_("SacrificedTotem");
        data.sacrificedStar = tag.m_128471_("SacrificedStar");
        data.sacrificedDragonEgg = tag.m_128471_("SacrificedDragonEgg");
        data.hasRescued = tag.m_128471_("HasRescued");
        data.mindGirlDormant = tag.m_128471_("MindGirlDormant");
        if (tag.m_128403_("PrimaryMindUUID")) {
            data.primaryMindId = tag.m_128342_("PrimaryMindUUID");
        }
        if (tag.m_128441_("MindIdentityDataVersion")) {
            data.mindIdentityDataVersion = tag.m_128451_("MindIdentityDataVersion");
        }

        // Type 9 is the NBT list type and 10 the compound type, so only a list of compounds is
        // read; a key of another type is ignored.
        if (tag.m_128425_("PlayerAffractions", 9)) {
            ListTag list = tag.m_128437_("PlayerAffractions", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                // Entries without a player UUID are skipped, and affection, nutrients and memory
                // are each optional, so one player may appear in any subset of the three maps.
                if (entry.m_128403_("PlayerUUID")) {
                    UUID uuid = entry.m_128342_("PlayerUUID");
                    if (entry.m_128441_("Affection")) {
                        data.playerAffections.put(uuid, entry.m_128459_("Affection"));
                    }
                    if (entry.m_128441_("PlayerNutrients")) {
                        data.playerNutrients.put(uuid, entry.m_128451_("PlayerNutrients"));
                    }
                    if (entry.m_128425_("Memory", 10)) {
                        data.playerMemories.put(uuid, entry.m_128469_("Memory"));
                    }
                }
            }
        }

        if (tag.m_128425_("MindIdentities", 9)) {
            ListTag list = tag.m_128437_("MindIdentities", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                // Entries without a mind UUID are dropped; the name is read unconditionally while
                // every other field is stored only when its key is present.
                if (entry.m_128403_("MindUUID")) {
                    UUID mindId = entry.m_128342_("MindUUID");
                    data.mindNames.put(mindId, entry.m_128461_("Name"));
                    if (entry.m_128403_("FavoredPlayer")) data.mindFavoredPlayers.put(mindId, entry.m_128342_("FavoredPlayer"));
                    if (entry.m_128441_("InfectionPoints")) data.mindInfectionPoints.put(mindId, entry.m_128451_("InfectionPoints"));
                    if (entry.m_128441_("CalamityCooldownUntil")) data.mindCalamityCooldowns.put(mindId, entry.m_128454_("CalamityCooldownUntil"));
                    if (entry.m_128425_("Lifecycle", 10)) data.mindLifecycle.put(mindId, entry.m_128469_("Lifecycle"));
                    // An empty selection is not stored, so within the map a missing entry and an
                    // empty selection mean the same thing, matching how setMindAIRoutingSelection
                    // removes empty ones.
                    MindAIRoutingSelection selection = new MindAIRoutingSelection(
                            entry.m_128461_("ProviderProfileId"), entry.m_128461_("RequestProfileId"));
                    if (!selection.isEmpty()) {
                        data.mindAIRoutingSelections.put(mindId, selection);
                    }
                    // Negative stored revisions are raised to 0 so compare-and-set callers never
                    // see a value below the "absent" default.
                    if (entry.m_128441_("AIRoutingRevision")) {
                        data.mindAIRoutingRevisions.put(
                                mindId, Math.max(0L, entry.m_128454_("AIRoutingRevision")));
                    }
                }
            }
        }
        if (tag.m_128425_("ActiveMindBindings", 9)) {
            ListTag list = tag.m_128437_("ActiveMindBindings", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                // A binding needs both ids; a half-written entry is dropped rather than bound to a
                // null mind.
                if (entry.m_128403_("PlayerUUID") && entry.m_128403_("MindUUID")) {
                    data.activeMindBindings.put(entry.m_128342_("PlayerUUID"), entry.m_128342_("MindUUID"));
                }
            }
        }
        if (tag.m_128425_("MindPlayerRelations", 9)) {
            ListTag list = tag.m_128437_("MindPlayerRelations", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                if (entry.m_128403_("MindUUID") && entry.m_128403_("PlayerUUID")) {
                    MindPlayerKey key = new MindPlayerKey(entry.m_128342_("MindUUID"), entry.m_128342_("PlayerUUID"));
                    if (entry.m_128441_("Affection")) {
                        data.mindPlayerAffections.put(key, entry.m_128459_("Affection"));
                    }
                    if (entry.m_128425_("Memory", 10)) {
                        data.mindPlayerMemories.put(key, entry.m_128469_("Memory"));
                    }
                }
            }
        }
        // Repairs saves where lives ran out before the death limit was reached: remaining 0 with 1
        // death becomes 3 - 1 = 2 lives.
        if (data.remainingLives <= 0 && data.deathCount < MAX_LIVES) {
            data.remainingLives = MAX_LIVES - data.deathCount;
        }
        // With 3 deaths the repair above leaves remaining at 0, so the primary mind is forced into
        // permanent death and any pending respawn is cancelled.
        if (data.remainingLives <= 0) {
            data.permanentlyDead = true;
            data.respawnAt = -1L;
        }
        // Runs last so the process-wide routing runtime reflects exactly the selections of the
        // save that was just loaded.
        data.syncAllMindAIRoutingRuntime();
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("RemainingLives", remainingLives);
        tag.m_128405_("DeathCount", deathCount);
        tag.m_128359_("ProtoUUID", protoUuid);
        tag.m_128356_("RespawnAt", respawnAt);
        tag.m_128379_("PermanentlyDead", permanentlyDead);
        tag.m_128379_("InitialProtoSpawned", initialProtoSpawned);
        // Goes through the getter so a -1 sentinel is resolved to the configured value before it
        // is persisted.
        tag.m_128405_("GlobalInfectionPoints", getGlobalInfectionPoints());
        tag.m_128356_("HibernationUntil", hibernationUntil);
        tag.m_128356_("RebirthTick", rebirthTick);
        // Null UUIDs are omitted rather than written, and load only reads them back when hasUUID
        // succeeds.
        if (primaryMindId != null) tag.m_128362_("PrimaryMindUUID", primaryMindId);
        tag.m_128405_("MindIdentityDataVersion", mindIdentityDataVersion);

        if (firstMaster != null) tag.m_128362_("FirstMaster", firstMaster);
        if (currentFavored != null) tag.m_128362_("CurrentFavored", currentFavored);
        tag.m_128405_("MetaState", metamorphosisState);
        tag.m_128356_("CocoonHatchTick", cocoonHatchTick);
        if (cocoonEntityId != null) tag.m_128362_("CocoonId", cocoonEntityId);
        tag.m_128379_("SacrificedTotem", sacrificedTotem);
        tag.m_128379_("SacrificedStar", sacrificedStar);
        tag.m_128379_("SacrificedDragonEgg", sacrificedDragonEgg);
        tag.m_128379_("HasRescued", hasRescued);

        tag.m_128379_("MindGirlDormant", mindGirlDormant);

        // Players are collected from all three legacy maps so a player that has only nutrients,
        // for example, still gets an entry.
        ListTag list = new ListTag();
        Set<UUID> playerStateIds = new HashSet<>(playerAffections.keySet());
        playerStateIds.addAll(playerNutrients.keySet());
        playerStateIds.addAll(playerMemories.keySet());
        for (UUID uuid : playerStateIds) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128362_("PlayerUUID", uuid);
            if (playerAffections.containsKey(uuid)) {
                entryTag.m_128347_("Affection", playerAffections.get(uuid));
            }
            if (playerNutrients.containsKey(uuid)) {
                entryTag.m_128405_("PlayerNutrients", playerNutrients.get(uuid));
            }
            if (playerMemories.containsKey(uuid)) {
                entryTag.m_128365_("Memory", playerMemories.get(uuid));
            }
            list.add(entryTag);
        }
        tag.m_128365_("PlayerAffractions", list);
        ListTag identityList = new ListTag();
        // The identity list covers every mind id seen in any mind-keyed map, so per-mind data is
        // written even for a mind that has no name entry.
        Set<UUID> knownMindIds = new HashSet<>(mindNames.keySet());
        knownMindIds.addAll(activeMindBindings.values());
        for (MindPlayerKey key : mindPlayerAffections.keySet()) knownMindIds.add(key.mindId());
        for (MindPlayerKey key : mindPlayerMemories.keySet()) knownMindIds.add(key.mindId());
        knownMindIds.addAll(mindInfectionPoints.keySet());
        knownMindIds.addAll(mindCalamityCooldowns.keySet());
        knownMindIds.addAll(mindLifecycle.keySet());
        knownMindIds.addAll(mindAIRoutingSelections.keySet());
        knownMindIds.addAll(mindAIRoutingRevisions.keySet());
        for (UUID mindId : knownMindIds) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("MindUUID", mindId);
            // getMindName may insert a default name, run the initial-name and name migrations and
            // mark the data dirty while the save is in progress.
            entry.m_128359_("Name", getMindName(mindId));
            UUID favored = mindFavoredPlayers.get(mindId);
            if (favored != null) entry.m_128362_("FavoredPlayer", favored);
            if (mindInfectionPoints.containsKey(mindId)) entry.m_128405_("InfectionPoints", mindInfectionPoints.get(mindId));
            if (mindCalamityCooldowns.containsKey(mindId)) entry.m_128356_("CalamityCooldownUntil", mindCalamityCooldowns.get(mindId));
            if (mindLifecycle.containsKey(mindId)) entry.m_128365_("Lifecycle", mindLifecycle.get(mindId));
            MindAIRoutingSelection selection = mindAIRoutingSelections.get(mindId);
            if (selection != null) {
                // Blank profile ids are omitted; on load they read back as empty strings and an
                // all-empty selection is then not stored.
                if (!selection.providerProfileId().isBlank()) {
                    entry.m_128359_("ProviderProfileId", selection.providerProfileId());
                }
                if (!selection.requestProfileId().isBlank()) {
                    entry.m_128359_("RequestProfileId", selection.requestProfileId());
                }
            }
            // Revision 0 is the default, so only advanced revisions are written.
            long routingRevision = getMindAIRoutingRevision(mindId);
            if (routingRevision > 0L) entry.m_128356_("AIRoutingRevision", routingRevision);
            identityList.add(entry);
        }
        tag.m_128365_("MindIdentities", identityList);
        ListTag bindingList = new ListTag();
        for (Map.Entry<UUID, UUID> binding : activeMindBindings.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("PlayerUUID", binding.getKey());
            entry.m_128362_("MindUUID", binding.getValue());
            bindingList.add(entry);
        }
        tag.m_128365_("ActiveMindBindings", bindingList);
        ListTag relationList = new ListTag();
        // Union of both relation maps, so a pair that has only memory or only affection still
        // produces an entry.
        Set<MindPlayerKey> relationKeys = new HashSet<>(mindPlayerAffections.keySet());
        relationKeys.addAll(mindPlayerMemories.keySet());
        for (MindPlayerKey key : relationKeys) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("MindUUID", key.mindId());
            entry.m_128362_("PlayerUUID", key.playerId());
            if (mindPlayerAffections.containsKey(key)) entry.m_128347_("Affection", mindPlayerAffections.get(key));
            if (mindPlayerMemories.containsKey(key)) entry.m_128365_("Memory", mindPlayerMemories.get(key));
            relationList.add(entry);
        }
        tag.m_128365_("MindPlayerRelations", relationList);

        return tag;
    }

    /**
     * Returns the whole hive to a fresh state: every map is emptied, the routing runtime is
     * cleared and the top-level fields return to their starting values.
     */
    public void fullReset() {
        remainingLives = MAX_LIVES;
        deathCount = 0;
        protoUuid = "";
        respawnAt = -1L;
        permanentlyDead = false;
        initialProtoSpawned = false;
        metamorphosisState = MetamorphosisManager.STATE_NONE;
        cocoonHatchTick = -1L;
        cocoonEntityId = null;
        firstMaster = null;
        currentFavored = null;

        hasRescued = false;
        sacrificedTotem = false;
        sacrificedStar = false;
        sacrificedDragonEgg = false;

        mindGirlDormant = false;
        // The infection counter is set from config instead of the -1 sentinel, so it is already
        // resolved after a reset.
        globalInfectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get();

        playerAffections.clear();
        playerNutrients.clear();
        playerMemories.clear();
        activeMindBindings.clear(); mindNames.clear(); mindPlayerAffections.clear();
        mindPlayerMemories.clear(); mindFavoredPlayers.clear(); mindInfectionPoints.clear();
        mindCalamityCooldowns.clear(); mindLifecycle.clear(); mindAIRoutingSelections.clear();
        mindAIRoutingRevisions.clear();
        MindAIRoutingRuntime.global().clearAll();
        primaryMindId = null;
        // Set to 1 rather than 0 so a reset world does not re-run the mind identity migration.
        mindIdentityDataVersion = 1;
        rebirthTick = -1L;

        m_77762_();
    }

    /**
     * Loads the saved data from the overworld's data storage on first access, or creates an empty
     * instance, and returns the instance cached there afterwards.
     */
    public static HiveWorldData get(ServerLevel overworld) {
        return overworld.m_8895_().m_164861_(HiveWorldData::load, HiveWorldData::new, DATA_NAME);
    }

    public CompoundTag getPlayerMemory(UUID playerUuid) {
        // Returns the stored tag itself when present, so edits to it change stored state without
        // marking dirty; an absent player gets a new empty tag that is not stored.
        return playerMemories.getOrDefault(playerUuid, new CompoundTag());
    }

    public void setPlayerMemory(UUID playerUuid, CompoundTag memory) {
        // The given tag is stored by reference, so later changes to it by the caller also change
        // the saved memory.
        playerMemories.put(playerUuid, memory);
        m_77762_();
    }

    public void registerMind(UUID mindId, String name) {
        if (mindId == null) return;
        // putIfAbsent keeps an existing name untouched; a null or blank name becomes the default
        // name for the id. The data is marked dirty even when nothing changed.
        mindNames.putIfAbsent(mindId, name == null || name.isBlank() ? MindIdentityManager.defaultName(mindId) : name);
        m_77762_();
    }

    public Set<UUID> getKnownMindIds() {
        // A new set each call, so callers may change it freely; minds known only through relation,
        // infection or lifecycle maps are not included.
        Set<UUID> result = new HashSet<>(mindNames.keySet());
        result.addAll(activeMindBindings.values());
        result.addAll(mindAIRoutingSelections.keySet());
        result.addAll(mindAIRoutingRevisions.keySet());
        return result;
    }

    public MindAIRoutingSelection getMindAIRoutingSelection(UUID mindId) {
        // Null when the mind has no non-empty selection, because empty selections are never kept
        // in the map.
        return mindId == null ? null : mindAIRoutingSelections.get(mindId);
    }

    public long getMindAIRoutingRevision(UUID mindId) {
        // Absent minds and a null id both report revision 0, which is the revision a first
        // compare-and-set must pass.
        return mindId == null ? 0L : mindAIRoutingRevisions.getOrDefault(mindId, 0L);
    }

    public void setMindAIRoutingSelection(UUID mindId, MindAIRoutingSelection selection) {
        if (mindId == null) return;
        // A null or empty selection clears the mind's routing entry instead of storing an empty
        // value.
        if (selection == null || selection.isEmpty()) {
            mindAIRoutingSelections.remove(mindId);
        } else {
            mindAIRoutingSelections.put(mindId, selection);
        }
        // The runtime is synced from the map after the change, so it receives null when the entry
        // was just removed.
        MindAIRoutingRuntime.global().sync(mindId, getMindAIRoutingSelection(mindId));
        m_77762_();
    }

    /**
     * Applies a routing change only when the caller observed the current
     * revision, then advances the revision by one.
     */
    public boolean trySetMindAIRoutingSelection(UUID mindId, MindAIRoutingSelection selection, long expectedRevision) {
        // A negative expected revision is always rejected. Example: with stored revision 4, a
        // caller passing 4 succeeds and the revision becomes 5, and a second caller still holding
        // 4 then fails.
        if (mindId == null || expectedRevision < 0L
                || getMindAIRoutingRevision(mindId) != expectedRevision) {
            return false;
        }
        setMindAIRoutingSelection(mindId, selection);
        // The revision is bumped after the selection is applied, so a cleared selection still
        // advances the counter.
        mindAIRoutingRevisions.put(mindId, expectedRevision + 1L);
        m_77762_();
        return true;
    }

    private void syncAllMindAIRoutingRuntime() {
        // Clears the runtime first so selections of minds absent from this save do not survive a
        // reload.
        MindAIRoutingRuntime runtime = MindAIRoutingRuntime.global();
        runtime.clearAll();
        for (Map.Entry<UUID, MindAIRoutingSelection> entry : mindAIRoutingSelections.entrySet()) {
            runtime.sync(entry.getKey(), entry.getValue());
        }
    }

    public UUID getOrCreatePrimaryMindId() {
        // Once set, the primary id stays fixed until purgeMindPrivateData clears it.
        if (primaryMindId != null) return primaryMindId;
        Set<UUID> known = getKnownMindIds();
        // With several known minds the choice follows HashSet iteration order, so it is not tied
        // to creation order; with none a new random id is made.
        primaryMindId = known.isEmpty() ? UUID.randomUUID() : known.iterator().next();
        // Registering gives the chosen id a name entry; an existing name is kept because
        // registerMind uses putIfAbsent.
        registerMind(primaryMindId, MindIdentityManager.defaultName(primaryMindId));
        m_77762_();
        return primaryMindId;
    }

    public boolean isPrimaryMind(UUID mindId) {
        // Calling this can create and persist a primary mind id as a side effect, as can every
        // per-mind getter that falls back to primary-only fields.
        return mindId != null && mindId.equals(getOrCreatePrimaryMindId());
    }

    public String getMindName(UUID mindId) {
        // A null id gets a fixed display name and touches no state.
        if (mindId == null) return "心智";
        // A mind without a name entry gets its default name stored here, so reading a name also
        // registers it.
        String name = mindNames.computeIfAbsent(mindId, MindIdentityManager::defaultName);
        CompoundTag state = mindLifecycle.get(mindId);
        boolean initialBodyNameAssigned = state != null
                && state.m_128471_("InitialBodyNameAssigned");
        boolean playerNamed = state != null && state.m_128471_("PlayerNamed");
        // Applies the initial-body name once: only for a mind with lifecycle state, not yet given
        // that name, not named by a player, and whose stored body stage uses the initial form. The
        // flag set afterwards stops it from repeating.
        if (state != null && !initialBodyNameAssigned && !playerNamed
                && MindBodyPresentation.usesInitialForm(
                MindBodyStage.fromStoredName(state.m_128461_("BodyStage")))) {
            name = MindBodyNames.initialName(name, MindIdentityManager.defaultName(mindId));
            mindNames.put(mindId, name);
            state.m_128379_("InitialBodyNameAssigned", true);
            m_77762_();
        }
        // Runs after the block above, which has already set InitialBodyNameAssigned where it
        // applied, so the migration sees both current flags; the name is rewritten and marked
        // dirty only when the migration returns something different.
        if (state != null) {
            String migrated = MindBodyNames.migrateLegacyName(
                    name,
                    state.m_128471_("InitialBodyNameAssigned"),
                    state.m_128471_("PlayerNamed"));
            if (!name.equals(migrated)) {
                name = migrated;
                mindNames.put(mindId, name);
                m_77762_();
            }
        }
        return name;
    }

    public void setMindName(UUID mindId, String name) {
        if (mindId == null || name == null || name.isBlank()) return;
        // Blank or null names are ignored; the stored name is trimmed, and PlayerNamed stops
        // getMindName from swapping in the initial-body name later.
        mindNames.put(mindId, name.trim());
        lifecycle(mindId).m_128379_("PlayerNamed", true);
        m_77762_();
    }

    public void rememberMindLocation(UUID mindId, Entity entity) {
        if (mindId == null || entity == null) return;
        CompoundTag state = lifecycle(mindId);
        // Stores the full dimension resource location, such as "minecraft:overworld", and the
        // entity's block position.
        String dimension = entity.m_9236_().m_46472_().m_135782_().toString();
        int x = entity.m_20183_().m_123341_(), y = entity.m_20183_().m_123342_(),
                z = entity.m_20183_().m_123343_();
        boolean human = entity instanceof HumanoidMindEntity;
        // Returns early when nothing changed, so calling this every tick does not mark the data
        // dirty each time.
        if (dimension.equals(state.m_128461_("LastKnownDimension"))
                && x == state.m_128451_("LastKnownX") && y == state.m_128451_("LastKnownY")
                && z == state.m_128451_("LastKnownZ")
                && human == state.m_128471_("LastKnownHuman")) return;
        state.m_128359_("LastKnownDimension", dimension);
        state.m_128405_("LastKnownX", x); state.m_128405_("LastKnownY", y);
        state.m_128405_("LastKnownZ", z); state.m_128379_("LastKnownHuman", human);
        m_77762_();
    }

    public record MindLocation(String dimension, int x, int y, int z, boolean human) {}

    public MindLocation getLastKnownMindLocation(UUID mindId) {
        // A blank dimension means no location was ever recorded; a null id resolves to the primary
        // mind, and the lookup creates an empty lifecycle entry if none existed.
        CompoundTag state = lifecycle(mindId);
        String dimension = state.m_128461_("LastKnownDimension");
        if (dimension.isBlank()) return null;
        return new MindLocation(dimension, state.m_128451_("LastKnownX"),
                state.m_128451_("LastKnownY"), state.m_128451_("LastKnownZ"),
                state.m_128471_("LastKnownHuman"));
    }

    public String getLastKnownMindPosition(UUID mindId) {
        MindLocation location = getLastKnownMindLocation(mindId);
        if (location == null) return null;
        // Strips the namespace for display: "minecraft:the_nether" becomes "the_nether"; a
        // dimension without a colon is shown as is.
        int separator = location.dimension().indexOf(':');
        String shortDimension = separator >= 0 ? location.dimension().substring(separator + 1) : location.dimension();
        return String.format("[%s] X:%d Y:%d Z:%d（最后记录）", shortDimension,
                location.x(), location.y(), location.z());
    }

    /**
     * Null when the player has no binding; no fallback to the primary mind.
     */
    public UUID getActiveMind(UUID playerId) { return activeMindBindings.get(playerId); }

    public void setActiveMind(UUID playerId, UUID mindId) {
        if (playerId == null || mindId == null) return;
        // Replaces any earlier binding for the player, then makes sure the mind has a name entry.
        activeMindBindings.put(playerId, mindId);
        registerMind(mindId, MindIdentityManager.defaultName(mindId));
        m_77762_();
    }

    public void clearActiveMind(UUID playerId) {
        // Marks dirty only when a binding was actually removed.
        if (playerId != null && activeMindBindings.remove(playerId) != null) m_77762_();
    }

    /**
     * 清除指定心智的所有激活绑定关系。
     * 返回被清除绑定的玩家 UUID 集合。
     */
    public Set<UUID> clearActiveMindBindingsFor(UUID mindId) {
        Set<UUID> clearedPlayers = new HashSet<>();
        if (mindId == null) return clearedPlayers;
        // Removal and collection happen in one pass over the entry set, so the returned set lists
        // exactly the players whose binding pointed at this mind.
        activeMindBindings.entrySet().removeIf(entry -> {
            boolean remove = mindId.equals(entry.getValue());
            if (remove) clearedPlayers.add(entry.getKey());
            return remove;
        });
        if (!clearedPlayers.isEmpty()) m_77762_();
        return clearedPlayers;
    }

    public boolean needsMindIdentityMigration() {
        // True for the constructor default 0; fullReset and completeMindIdentityMigration both
        // leave the version at 1.
        return mindIdentityDataVersion < 1;
    }

    public void completeMindIdentityMigration() {
        // Idempotent: once the version is 1 or more, later calls neither change it nor mark dirty.
        if (mindIdentityDataVersion >= 1) return;
        mindIdentityDataVersion = 1;
        m_77762_();
    }

    public void mergeMindIdentity(UUID source, UUID target) {
        // Moves everything owned by source onto target and then removes source; merging a mind
        // into itself or with a null side does nothing.
        if (source == null || target == null || source.equals(target)) return;

        // Both body stages are read before the lifecycle merge below, because that merge
        // overwrites target's BodyStage key with source's.
        MindBodyStage sourceBodyStage = getBodyStage(source);
        MindBodyStage targetBodyStage = getBodyStage(target);

        Map<MindPlayerKey, Double> movedAffections = new HashMap<>();
        for (Map.Entry<MindPlayerKey, Double> entry : mindPlayerAffections.entrySet()) {
            if (entry.getKey().mindId().equals(source)) {
                movedAffections.put(new MindPlayerKey(target, entry.getKey().playerId()), entry.getValue());
            }
        }
        // Old source keys are removed before the moved ones are added; putAll then lets source's
        // affection for a player replace target's for the same player.
        mindPlayerAffections.keySet().removeIf(key -> key.mindId().equals(source));
        mindPlayerAffections.putAll(movedAffections);

        Map<MindPlayerKey, CompoundTag> movedMemories = new HashMap<>();
        for (Map.Entry<MindPlayerKey, CompoundTag> entry : mindPlayerMemories.entrySet()) {
            if (entry.getKey().mindId().equals(source)) {
                // Memories are copied before re-keying, and as with affections a source memory
                // replaces target's memory for the same player.
                movedMemories.put(new MindPlayerKey(target, entry.getKey().playerId()), entry.getValue().m_6426_());
            }
        }
        mindPlayerMemories.keySet().removeIf(key -> key.mindId().equals(source));
        mindPlayerMemories.putAll(movedMemories);

        // Favored player, infection points and calamity cooldown move only when source had one,
        // and then overwrite target's value.
        UUID favored = mindFavoredPlayers.remove(source);
        if (favored != null) mindFavoredPlayers.put(target, favored);
        Integer infection = mindInfectionPoints.remove(source);
        if (infection != null) mindInfectionPoints.put(target, infection);
        Long cooldown = mindCalamityCooldowns.remove(source);
        if (cooldown != null) mindCalamityCooldowns.put(target, cooldown);
        CompoundTag sourceLifecycle = mindLifecycle.remove(source);
        // CompoundTag merge lets source's keys overwrite target's and merges nested compounds, so
        // source's lifecycle wins wherever both define a key.
        if (sourceLifecycle != null) lifecycle(target).m_128391_(sourceLifecycle.m_6426_());
        // The body stage is then recomputed from the two stages captured earlier, undoing the raw
        // overwrite from the merge.
        setBodyStage(target, MindBodyStageRules.merge(sourceBodyStage, targetBodyStage));
        long sourceRoutingRevision = getMindAIRoutingRevision(source);
        long targetRoutingRevision = getMindAIRoutingRevision(target);
        MindAIRoutingSelection routingSelection = mindAIRoutingSelections.remove(source);
        // Target's own routing selection wins; source's selection moves only when target has none.
        boolean migratedRoutingSelection = routingSelection != null
                && !mindAIRoutingSelections.containsKey(target);
        if (migratedRoutingSelection) {
            mindAIRoutingSelections.put(target, routingSelection);
            // The new revision jumps above both old ones: source 2 and target 5 give 6, so a
            // caller still holding either 2 or 5 fails its next compare-and-set.
            mindAIRoutingRevisions.put(
                    target,
                    Math.max(sourceRoutingRevision, targetRoutingRevision) + 1L);
        }
        // Source's revision and runtime entry are always dropped, and target is re-synced whether
        // or not its selection changed.
        mindAIRoutingRevisions.remove(source);
        MindAIRoutingRuntime.global().clear(source);
        MindAIRoutingRuntime.global().sync(target, mindAIRoutingSelections.get(target));

        String sourceName = mindNames.remove(source);
        // A custom source name replaces target's name; a default source name is discarded and
        // target keeps its own, or gets its default if it had none.
        if (sourceName != null && !sourceName.equals(MindIdentityManager.defaultName(source))) mindNames.put(target, sourceName);
        else mindNames.putIfAbsent(target, MindIdentityManager.defaultName(target));
        // Every player bound to source is rebound to target, and the primary role moves with the
        // mind.
        activeMindBindings.replaceAll((playerId, mindId) -> source.equals(mindId) ? target : mindId);
        if (source.equals(primaryMindId)) primaryMindId = target;
        m_77762_();
    }

    public double getStoredAffection(UUID mindId, UUID playerId, double defaultValue) {
        MindPlayerKey key = new MindPlayerKey(mindId, playerId);
        // Mind-scoped affection wins; the legacy per-player value is used only for the primary
        // mind, and other minds fall back to defaultValue.
        Double scoped = mindPlayerAffections.get(key);
        if (scoped != null) return scoped;
        return isPrimaryMind(mindId) ? playerAffections.getOrDefault(playerId, defaultValue) : defaultValue;
    }

    public void setStoredAffection(UUID mindId, UUID playerId, double affection) {
        mindPlayerAffections.put(new MindPlayerKey(mindId, playerId), affection); m_77762_();
    }

    /**
     * Reports whether any stored relationship state exists between the mind and
     * the player. Read-only: no relationship rows are created here.
     */
    public boolean hasMindPlayerRelationship(UUID mindId, UUID playerId) {
        if (mindId == null || playerId == null) return false;
        MindPlayerKey key = new MindPlayerKey(mindId, playerId);
        // Any scoped affection or memory row counts as a relationship, even when the stored values
        // are neutral.
        if (mindPlayerAffections.containsKey(key) || mindPlayerMemories.containsKey(key)) return true;

        // Fall back to the favored player and, for the primary mind, the legacy per-player data.
        UUID favored = mindFavoredPlayers.get(mindId);
        // A non-primary mind has no legacy data, so after the favored-player check it has no
        // relationship.
        if (playerId.equals(favored)) return true;
        if (!isPrimaryMind(mindId)) return false;
        return playerAffections.containsKey(playerId)
                || playerMemories.containsKey(playerId)
                || playerId.equals(currentFavored);
    }

    public CompoundTag getPlayerMemory(UUID mindId, UUID playerId) {
        // A scoped memory is returned as the stored tag, so edits to it change stored state
        // without marking dirty.
        CompoundTag stored = mindPlayerMemories.get(new MindPlayerKey(mindId, playerId));
        if (stored != null) return stored;
        if (!isPrimaryMind(mindId)) return new CompoundTag();
        CompoundTag legacy = playerMemories.get(playerId);
        // Legacy memory is returned as a copy so edits do not alter the primary mind's legacy
        // data; callers persist changes through setPlayerMemory with the mind id.
        return legacy == null ? new CompoundTag() : legacy.m_6426_();
    }

    public void setPlayerMemory(UUID mindId, UUID playerId, CompoundTag memory) {
        mindPlayerMemories.put(new MindPlayerKey(mindId, playerId), memory); m_77762_();
    }

    /**
     * Keeps only player-spoken conversation turns in this mind's memories and
     * drops the cached recent and last messages.
     */
    public void discardHiveExpressionHistory(UUID mindId) {
        if (mindId == null) return;
        boolean changed = false;
        for (Map.Entry<MindPlayerKey, CompoundTag> entry : mindPlayerMemories.entrySet()) {
            // The non-short-circuit or-assign makes every memory of this mind get cleaned even
            // after one has already reported a change.
            if (entry.getKey().mindId().equals(mindId)) changed |= discardHiveExpressionHistory(entry.getValue());
        }
        // The primary mind also owns the legacy per-player memories, so those are cleaned too.
        if (isPrimaryMind(mindId)) {
            for (CompoundTag memory : playerMemories.values()) changed |= discardHiveExpressionHistory(memory);
        }
        if (changed) m_77762_();
    }

    private static boolean discardHiveExpressionHistory(CompoundTag memory) {
        if (memory == null) return false;
        boolean changed = false;
        // Only a list of compounds is cleaned; a Conversation key of another type is left alone.
        if (memory.m_128425_("Conversation", 9)) {
            ListTag existing = memory.m_128437_("Conversation", 10);
            ListTag retained = new ListTag();
            for (int i = 0; i < existing.size(); i++) {
                CompoundTag turn = existing.m_128728_(i);
                // Turns are kept by exact Speaker value and copied into the new list; every other
                // speaker's turns are dropped.
                if ("PLAYER".equals(turn.m_128461_("Speaker"))) retained.add(turn.m_6426_());
            }
            // The list is replaced only when something was dropped: 5 turns with 2 player turns
            // become a 2-turn list, while 3 player turns out of 3 leave the tag untouched.
            if (retained.size() != existing.size()) {
                memory.m_128365_("Conversation", retained);
                changed = true;
            }
        }
        // The cached message keys are removed whenever present and count as a change.
        if (memory.m_128441_("RecentMessages")) { memory.m_128473_("RecentMessages"); changed = true; }
        if (memory.m_128441_("LastMessage")) { memory.m_128473_("LastMessage"); changed = true; }
        return changed;
    }

    public Map<UUID, Double> getAffectionsForMind(UUID mindId) {
        // Scoped affections only; legacy per-player affections of the primary mind are not
        // included.
        Map<UUID, Double> result = new HashMap<>();
        for (Map.Entry<MindPlayerKey, Double> entry : mindPlayerAffections.entrySet()) {
            if (entry.getKey().mindId().equals(mindId)) result.put(entry.getKey().playerId(), entry.getValue());
        }
        return result;
    }

    public UUID getFavoredPlayer(UUID mindId) { return mindFavoredPlayers.get(mindId); }

    public void setFavoredPlayer(UUID mindId, UUID playerId) {
        if (mindId == null) return;
        // A null player removes the mind's favored entry instead of storing null.
        if (playerId == null) mindFavoredPlayers.remove(mindId);
        else mindFavoredPlayers.put(mindId, playerId);
        m_77762_();
    }

    public int getMindInfectionPoints(UUID mindId) {
        // A null id reads the global counter, the primary mind falls back to it when it has no
        // scoped value, and any other mind starts from the configured initial value.
        if (mindId == null) return getGlobalInfectionPoints();
        Integer scoped = mindInfectionPoints.get(mindId);
        if (scoped != null) return scoped;
        return isPrimaryMind(mindId) ? getGlobalInfectionPoints() : HiveConfig.INITIAL_INFECTION_POINTS.get();
    }

    public void setMindInfectionPoints(UUID mindId, int points) {
        if (mindId == null) return;
        // Raising a mind above the weak-nutrient threshold drops raid plans that target it; the
        // null check covers a config that is not yet built.
        if (WarCoreRaidConfig.WEAK_NUTRIENTS != null
                && points > WarCoreRaidConfig.WEAK_NUTRIENTS.get()) {
            WarCoreRaidAutonomy.invalidateTarget(mindId);
        }
        mindInfectionPoints.put(mindId, points);
        // Keep the legacy global counter in step for the primary mind.
        if (isPrimaryMind(mindId)) globalInfectionPoints = points;
        m_77762_();
    }

    public int absorbConflictKill(UUID mindId, CompoundTag victim, long now, int reward, int cap, int seconds) {
        // Unknown or permanently dead minds absorb nothing, so a kill credited to them returns 0
        // and changes no balance.
        if (mindId == null || !getKnownMindIds().contains(mindId) || isPermanentlyDead(mindId)) {
            return 0;
        }
        int balance = getMindInfectionPoints(mindId);
        // The claim receives the mind's live lifecycle tag and its current balance, and returns
        // how many points to grant.
        int granted = MindConflictAbsorptionRules.claim(
                victim, lifecycle(mindId), true, now, reward, cap, seconds, balance);
        if (granted > 0) {
            setMindInfectionPoints(mindId, balance + granted);
        }
        // Marks dirty even when nothing is granted, because the claim received the mind's
        // lifecycle tag and may have changed it.
        m_77762_();
        return granted;
    }

    /**
     * Deducts the amount only if the mind has enough infection points.
     */
    public boolean tryDeductMindInfectionPoints(UUID mindId, int amount) {
        // Negative amounts are rejected and zero succeeds without touching state. Example: 10
        // points less 7 leaves 3; a request for 12 against 10 returns false and changes nothing.
        if (mindId == null || amount < 0) return false;
        if (amount == 0) return true;
        int points = getMindInfectionPoints(mindId);
        if (points < amount) return false;
        // The primary mind's legacy global counter is kept equal to the new scoped balance.
        mindInfectionPoints.put(mindId, points - amount);
        if (isPrimaryMind(mindId)) globalInfectionPoints = points - amount;
        m_77762_();
        return true;
    }

    public long getCalamityCooldownUntil(UUID mindId) {
        return mindId == null ? 0L : mindCalamityCooldowns.getOrDefault(mindId, 0L);
    }

    public UUID getManagedWombId(UUID mindId) {
        // Uses a plain map lookup, so reading does not create a lifecycle entry; a mind without
        // lifecycle state passes null to the lease reader.
        return mindId == null ? null : CalamityWombLease.read(mindLifecycle.get(mindId));
    }

    public boolean claimManagedWomb(UUID mindId, UUID wombId) {
        if (mindId == null || wombId == null) return false;
        // The lease claim writes into the lifecycle tag, and the data is marked dirty only when
        // the claim succeeds.
        if (!CalamityWombLease.claim(lifecycle(mindId), wombId)) return false;
        m_77762_();
        return true;
    }

    public void releaseManagedWomb(UUID mindId, UUID wombId) {
        if (mindId == null) return;
        // Release may receive null for a mind without lifecycle state; the data is marked dirty
        // only when the lease reports a change.
        if (CalamityWombLease.release(mindLifecycle.get(mindId), wombId, true)) {
            m_77762_();
        }
    }

    public void setCalamityCooldownUntil(UUID mindId, long tick) {
        if (mindId == null) return;
        mindCalamityCooldowns.put(mindId, tick); m_77762_();
    }

    public long getWarCalamityCooldownUntil(UUID mindId) {
        if (mindId == null) return 0L;
        CompoundTag state = mindLifecycle.get(mindId);
        return state == null ? 0L : state.m_128454_("WarCalamityCooldownUntil");
    }

    public void setWarCalamityCooldownUntil(UUID mindId, long tick) {
        if (mindId == null) return;
        CompoundTag state = lifecycle(mindId);
        // Zero or negative ticks remove the key, which the getter then reads back as 0.
        if (tick <= 0L) state.m_128473_("WarCalamityCooldownUntil");
        else state.m_128356_("WarCalamityCooldownUntil", tick);
        m_77762_();
    }


    public long getProtoPursuitCooldownUntil(UUID mindId) {
        if (mindId == null) return 0L;
        // Unlike the war cooldown getter, this one goes through lifecycle(), so reading creates an
        // empty lifecycle entry for the mind.
        CompoundTag state = lifecycle(mindId);
        return state.m_128441_("ProtoPursuitCooldownUntil")
                ? state.m_128454_("ProtoPursuitCooldownUntil") : 0L;
    }

    public void setProtoPursuitCooldownUntil(UUID mindId, long tick) {
        if (mindId == null) return;
        CompoundTag state = lifecycle(mindId);
        if (tick <= 0L) state.m_128473_("ProtoPursuitCooldownUntil");
        else state.m_128356_("ProtoPursuitCooldownUntil", tick);
        m_77762_();
    }

    public long getHibernationUntil(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        // The per-mind key takes priority; the primary mind falls back to the top-level
        // hibernation tick and other minds report 0.
        if (state.m_128441_("HibernationUntil")) return state.m_128454_("HibernationUntil");
        return isPrimaryMind(mindId) ? hibernationUntil : 0L;
    }

    public void setHibernationUntil(UUID mindId, long tick) {
        lifecycle(mindId).m_128356_("HibernationUntil", tick); m_77762_();
    }

    private CompoundTag lifecycle(UUID mindId) {
        // A null id resolves to the primary mind. The returned tag is the stored one, so writes
        // land straight in saved state, and callers mark dirty themselves.
        UUID resolved = mindId == null ? getOrCreatePrimaryMindId() : mindId;
        return mindLifecycle.computeIfAbsent(resolved, ignored -> new CompoundTag());
    }

    private static int configuredMaxLives() {
        // Never returns less than 1; a config value that cannot be read yet and throws
        // IllegalStateException falls back to MAX_LIVES.
        try {
            return Math.max(1, MindLifeRules.maxLives(HiveConfig.MAX_REVIVE_COUNT.get()));
        } catch (IllegalStateException ignored) {
            return MAX_LIVES;
        }
    }

    public MindBodyStage getBodyStage(UUID mindId) {
        // The stored stage name is passed to MindBodyStage.fromStoredName even when the key is
        // absent; setBodyStage removes the key for CORE_ONLY.
        CompoundTag state = lifecycle(mindId);
        return MindBodyStage.fromStoredName(state.m_128461_("BodyStage"));
    }

    public int getMindGirlInventoryPages(UUID mindId) {
        if (mindId == null) return 1;
        CompoundTag state = lifecycle(mindId);
        // A missing page count defaults to 1 before being normalized by
        // MindGirlInventoryCapacity.storedPages.
        int stored = state.m_128441_("InventoryPages")
                ? state.m_128451_("InventoryPages")
                : 1;
        return MindGirlInventoryCapacity.storedPages(stored);
    }

    public boolean tryUpgradeMindGirlInventory(UUID mindId, int expectedPages, int configuredMaximumPages) {
        if (mindId == null) return false;
        CompoundTag state = lifecycle(mindId);
        int currentPages = getMindGirlInventoryPages(mindId);
        // Compare-and-set on the page count: expecting 2 while 2 are stored, and with the capacity
        // rules allowing it, stores 3; a stale expectation or a full inventory returns false.
        if (currentPages != expectedPages
                || !MindGirlInventoryCapacity.canUpgrade(currentPages, configuredMaximumPages)) {
            return false;
        }
        state.m_128405_("InventoryPages", currentPages + 1);
        m_77762_();
        return true;
    }

    public MindHumanizationRules.Progress getHumanizationProgress(UUID mindId) {
        // Missing or invalid fields are sanitized: negative conversation counts become 0, an
        // absent last conversation reads -1, and NaN, infinite or negative travel becomes 0.0.
        CompoundTag p = lifecycle(mindId).m_128469_("Humanization");
        return new MindHumanizationRules.Progress(
                Math.max(0, p.m_128451_("Conversations")),
                p.m_128441_("LastConversation") ? p.m_128454_("LastConversation") : -1L,
                Double.isFinite(p.m_128459_("Travel")) ? Math.max(0.0, p.m_128459_("Travel")) : 0.0,
                p.m_128471_("Communication"), p.m_128471_("Companionship"), p.m_128471_("Crisis"));
    }

    public void setHumanizationProgress(UUID mindId, MindHumanizationRules.Progress progress) {
        // Skips the write when the progress equals what is already stored, so repeated calls do
        // not mark the data dirty.
        if (mindId == null || progress == null || progress.equals(getHumanizationProgress(mindId))) return;
        // The whole Humanization compound is rebuilt and replaced, so every field of the record is
        // written each time.
        CompoundTag p = new CompoundTag();
        p.m_128405_("Conversations", progress.conversations());
        p.m_128356_("LastConversation", progress.lastConversationTick());
        p.m_128347_("Travel", progress.travel());
        p.m_128379_("Communication", progress.communication());
        p.m_128379_("Companionship", progress.companionship());
        p.m_128379_("Crisis", progress.crisis());
        lifecycle(mindId).m_128365_("Humanization", p);
        m_77762_();
    }

    public void setBodyStage(UUID mindId, MindBodyStage stage) {
        CompoundTag state = lifecycle(mindId);
        // Null counts as CORE_ONLY, and CORE_ONLY is stored as absence of the key instead of as
        // its name.
        MindBodyStage resolved = stage == null ? MindBodyStage.CORE_ONLY : stage;
        if (resolved == MindBodyStage.CORE_ONLY) state.m_128473_("BodyStage");
        else state.m_128359_("BodyStage", resolved.name());
        m_77762_();
    }

    /**
     * Reconciles the stored body stage with the legacy metamorphosis state and
     * whether a legal humanoid body exists, saving the result if it changed.
     */
    public MindBodyStage migrateLegacyBodyStage(UUID mindId, boolean hasLegalHumanoidBody) {
        MindBodyStage current = getBodyStage(mindId);
        // Reconciles the raw stored name, whether the mind's metamorphosis state is the human
        // state, and whether a legal humanoid body exists.
        MindBodyStage migrated = MindBodyPresentation.reconcileStoredStage(
                lifecycle(mindId).m_128461_("BodyStage"),
                getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN,
                hasLegalHumanoidBody);
        // Only a changed stage is written back, so a reconciled mind does not mark the data dirty
        // again.
        if (migrated != current) setBodyStage(mindId, migrated);
        return migrated;
    }

    public int getMetaState(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        // The per-mind value wins; otherwise the primary mind reads the top-level metamorphosis
        // state and other minds report STATE_NONE.
        if (state.m_128441_("MetaState")) return state.m_128451_("MetaState");
        return isPrimaryMind(mindId) ? metamorphosisState : MetamorphosisManager.STATE_NONE;
    }

    public void setMetaState(UUID mindId, int value) {
        lifecycle(mindId).m_128405_("MetaState", value); m_77762_();
    }

    public boolean isMindGirlDormant(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        // The per-mind Dormant key wins; otherwise only the primary mind can inherit the top-level
        // dormant flag.
        if (state.m_128441_("Dormant")) return state.m_128471_("Dormant");
        return isPrimaryMind(mindId) && mindGirlDormant;
    }

    public void setMindGirlDormant(UUID mindId, boolean value) {
        lifecycle(mindId).m_128379_("Dormant", value); m_77762_();
    }

    /**
     * The accessors from here through getCocoonEntityId share one rule: the per-mind lifecycle key
     * wins when present, the primary mind falls back to the matching top-level field, and any
     * other mind gets false, -1 or null.
     */
    public boolean hasSacrificedTotem(UUID mindId) { CompoundTag s = lifecycle(mindId); return s.m_128441_("Totem") ? s.m_128471_("Totem") : isPrimaryMind(mindId) && sacrificedTotem; }
    public void setSacrificedTotem(UUID mindId, boolean value) { lifecycle(mindId).m_128379_("Totem", value); m_77762_(); }
    public boolean hasSacrificedStar(UUID mindId) { CompoundTag s = lifecycle(mindId); return s.m_128441_("Star") ? s.m_128471_("Star") : isPrimaryMind(mindId) && sacrificedStar; }
    public void setSacrificedStar(UUID mindId, boolean value) { lifecycle(mindId).m_128379_("Star", value); m_77762_(); }
    public boolean hasSacrificedDragonEgg(UUID mindId) { CompoundTag s = lifecycle(mindId); return s.m_128441_("DragonEgg") ? s.m_128471_("DragonEgg") : isPrimaryMind(mindId) && sacrificedDragonEgg; }
    public void setSacrificedDragonEgg(UUID mindId, boolean value) { lifecycle(mindId).m_128379_("DragonEgg", value); m_77762_(); }
    public boolean hasRescued(UUID mindId) { CompoundTag s = lifecycle(mindId); return s.m_128441_("Rescued") ? s.m_128471_("Rescued") : isPrimaryMind(mindId) && hasRescued; }
    public void setHasRescued(UUID mindId, boolean value) { lifecycle(mindId).m_128379_("Rescued", value); m_77762_(); }
    public long getCocoonHatchTick(UUID mindId) { CompoundTag s = lifecycle(mindId); return s.m_128441_("CocoonHatch") ? s.m_128454_("CocoonHatch") : isPrimaryMind(mindId) ? cocoonHatchTick : -1L; }
    public void setCocoonHatchTick(UUID mindId, long value) { lifecycle(mindId).m_128356_("CocoonHatch", value); m_77762_(); }
    public UUID getCocoonEntityId(UUID mindId) { CompoundTag s = lifecycle(mindId); return s.m_128403_("CocoonId") ? s.m_128342_("CocoonId") : isPrimaryMind(mindId) ? cocoonEntityId : null; }
    /**
     * A null cocoon id removes the key, so the getter then falls back to the top-level value for
     * the primary mind.
     */
    public void setCocoonEntityId(UUID mindId, UUID value) { if (value == null) lifecycle(mindId).m_128473_("CocoonId"); else lifecycle(mindId).m_128362_("CocoonId", value); m_77762_(); }

    /**
     * Same fallback rule for death state: per-mind key first, then top-level fields for the
     * primary mind, else not dead with 0 deaths.
     */
    public boolean isPermanentlyDead(UUID mindId) { CompoundTag s = lifecycle(mindId); return s.m_128441_("PermanentDeath") ? s.m_128471_("PermanentDeath") : isPrimaryMind(mindId) && permanentlyDead; }
    public int getDeathCount(UUID mindId) { CompoundTag s = lifecycle(mindId); return s.m_128441_("DeathCount") ? s.m_128451_("DeathCount") : isPrimaryMind(mindId) ? deathCount : 0; }

    public int getMaxLives(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        // An explicit MaxLives key wins, normalized by MindLifeRules.maxLives and kept at least 1.
        if (state.m_128441_("MaxLives")) return Math.max(1, MindLifeRules.maxLives(state.m_128451_("MaxLives")));
        if (!state.m_128441_("RemainingLives") && !state.m_128441_("DeathCount")) {
            // With no per-mind life counters, the primary mind derives its maximum from top-level
            // counters only once they have moved off the default: 1 remaining plus 2 deaths gives
            // maxLives(3).
            if (isPrimaryMind(mindId) && (remainingLives != MAX_LIVES || deathCount > 0)) {
                return Math.max(1, MindLifeRules.maxLives(remainingLives + deathCount));
            }
            return configuredMaxLives();
        }
        // Otherwise the maximum is the sum of per-mind remaining lives and deaths; a missing one
        // of the two reads as 0.
        return Math.max(1, MindLifeRules.maxLives(
                state.m_128451_("RemainingLives") + state.m_128451_("DeathCount")));
    }

    /**
     * A mind with no per-mind or primary value starts with its full maximum lives.
     */
    public int getRemainingLives(UUID mindId) { CompoundTag s = lifecycle(mindId); return s.m_128441_("RemainingLives") ? s.m_128451_("RemainingLives") : isPrimaryMind(mindId) ? remainingLives : getMaxLives(mindId); }
    /**
     * Uses a plain lookup so no lifecycle entry is created; once a mind has any lifecycle state,
     * only its ProtoId key decides, even for the primary mind.
     */
    public boolean hasTrackedProto(UUID mindId) { if (mindId == null) return false; CompoundTag s = mindLifecycle.get(mindId); return s != null ? s.m_128403_("ProtoId") : isPrimaryMind(mindId) && !protoUuid.isBlank(); }
    /**
     * With no per-mind proto id, the primary mind compares the entity against the top-level proto
     * string.
     */
    public boolean isTrackedProto(UUID mindId, Entity entity) { CompoundTag s = lifecycle(mindId); return s.m_128403_("ProtoId") ? entity != null && s.m_128342_("ProtoId").equals(entity.m_20148_()) : isPrimaryMind(mindId) && isTrackedProto(entity); }
    public void registerInitialProto(UUID mindId, Entity entity) {
        if (mindId == null || entity == null) return;
        CompoundTag s = lifecycle(mindId);
        // The maximum is computed before any key is written, so it reflects the mind's state up to
        // now.
        int maxLives = getMaxLives(mindId);
        s.m_128362_("ProtoId", entity.m_20148_()); s.m_128379_("InitialSpawned", true); s.m_128356_("RespawnAt", -1L);
        // Life counters are seeded only when absent, so registering again after deaths keeps the
        // counts already recorded.
        if (!s.m_128441_("MaxLives")) s.m_128405_("MaxLives", maxLives);
        if (!s.m_128441_("RemainingLives")) s.m_128405_("RemainingLives", maxLives);
        if (!s.m_128441_("DeathCount")) s.m_128405_("DeathCount", 0);
        if (!s.m_128441_("PermanentDeath")) s.m_128379_("PermanentDeath", false);
        rememberMindLocation(mindId, entity);
        // Records the location and registers the entity as the mind's territory core at the
        // current game time.
        WarTerritoryService.registerCore(entity, mindId, entity.m_9236_().m_46467_());
        m_77762_();
    }
    public void registerRespawnedProto(UUID mindId, Entity entity) {
        if (mindId == null || entity == null) return;
        CompoundTag s = lifecycle(mindId); s.m_128362_("ProtoId", entity.m_20148_()); s.m_128356_("RespawnAt", -1L);
        // Grants a post-respawn grace window converted from seconds to ticks at 20 per second: 30
        // seconds gives 600 ticks; a negative setting counts as 0.
        setRecoveryProtectionUntil(mindId, entity.m_9236_().m_46467_()
                + Math.max(0L, HiveConfig.WAR_RECOVERY_GRACE_SECONDS.get()) * 20L);
        rememberMindLocation(mindId, entity);
        WarTerritoryService.registerCore(entity, mindId, entity.m_9236_().m_46467_());
        m_77762_();
    }
    public boolean hasSpawnedInitialProto(UUID mindId) { CompoundTag s = lifecycle(mindId); return s.m_128441_("InitialSpawned") ? s.m_128471_("InitialSpawned") : isPrimaryMind(mindId) && initialProtoSpawned; }
    public long getRespawnAt(UUID mindId) { CompoundTag s = lifecycle(mindId); return s.m_128441_("RespawnAt") ? s.m_128454_("RespawnAt") : isPrimaryMind(mindId) ? respawnAt : -1L; }
    public boolean isRespawnReady(UUID mindId, long gameTime) {
        CompoundTag s = lifecycle(mindId);
        // The respawn tick follows the same fallback as getRespawnAt; -1 is never ready, and
        // active recovery or permanent death blocks readiness whatever the tick.
        long at = s.m_128441_("RespawnAt") ? s.m_128454_("RespawnAt") : isPrimaryMind(mindId) ? respawnAt : -1L;
        return !isNativeRecoveryActive(mindId) && !isPermanentlyDead(mindId) && at >= 0L && gameTime >= at;
    }


    public Set<UUID> getRespawnReadyMindIds(long gameTime) {
        Set<UUID> ready = new HashSet<>();
        // Iterates over a copy of the key set because the readiness checks call lifecycle() and
        // isPrimaryMind, which can add entries to this map.
        for (UUID mindId : new HashSet<>(mindLifecycle.keySet())) {
            if (isRespawnReady(mindId, gameTime)) ready.add(mindId);
        }
        // The primary mind may still rely on top-level fields without a lifecycle entry, so it is
        // checked separately.
        if (primaryMindId != null
                && !mindLifecycle.containsKey(primaryMindId)
                && isRespawnReady(primaryMindId, gameTime)) {
            ready.add(primaryMindId);
        }
        // The result is an unmodifiable copy.
        return Set.copyOf(ready);
    }

    public void beginNativeRecovery(UUID mindId, UUID coreEntityId, long gameTime, BlockPos remnantPos) {
        if (mindId == null) return;
        CompoundTag s = lifecycle(mindId);
        // Life counters are frozen into the lifecycle tag before recovery starts, so they no
        // longer depend on the primary-mind fallback.
        if (!s.m_128441_("MaxLives")) s.m_128405_("MaxLives", getMaxLives(mindId));
        if (!s.m_128441_("RemainingLives")) s.m_128405_("RemainingLives", getRemainingLives(mindId));
        if (!s.m_128441_("DeathCount")) s.m_128405_("DeathCount", getDeathCount(mindId));
        // Removing the proto id makes hasTrackedProto false for the mind while its core is being
        // rebuilt.
        s.m_128473_("ProtoId");
        // Reads the recovery fence state, begins a new fence for the core entity id, and writes
        // the result back into the lifecycle tag.
        MindEmergencyRecoveryFenceRules.write(s,
                MindEmergencyRecoveryFenceRules.begin(
                        MindEmergencyRecoveryFenceRules.read(s), coreEntityId));
        s.m_128359_("RecoveryPhase", "REMNANT_RECOVERY");
        s.m_128356_("RecoveryStartedAt", gameTime);
        s.m_128379_("RecoveryFallbackConsumed", false);
        // The respawn schedule is cleared so normal respawn does not race the recovery;
        // isRespawnReady also refuses while recovery is active.
        s.m_128356_("RespawnAt", -1L);
        if (coreEntityId == null) s.m_128473_("RecoveryCoreId");
        else s.m_128362_("RecoveryCoreId", coreEntityId);
        if (remnantPos != null) {
            s.m_128405_("RecoveryOriginX", remnantPos.m_123341_());
            s.m_128405_("RecoveryOriginY", remnantPos.m_123342_());
            s.m_128405_("RecoveryOriginZ", remnantPos.m_123343_());
        }
        // The primary mind's top-level proto and schedule are cleared to match.
        if (isPrimaryMind(mindId)) {
            protoUuid = "";
            respawnAt = -1L;
        }
        m_77762_();
    }

    public boolean isNativeRecoveryActive(UUID mindId) {
        if (mindId == null) return false;
        // Remnant and tumor phases both count as active recovery; a missing phase reads as an
        // empty string and counts as inactive.
        String phase = lifecycle(mindId).m_128461_("RecoveryPhase");
        return "REMNANT_RECOVERY".equals(phase) || "TUMOR_RECOVERY".equals(phase);
    }

    public long getRecoveryProtectionUntil(UUID mindId) {
        if (mindId == null) return 0L;
        // A missing key reads as 0, and negative stored values are reported as 0.
        return Math.max(0L, lifecycle(mindId).m_128454_("RecoveryProtectionUntil"));
    }

    public void setRecoveryProtectionUntil(UUID mindId, long tick) {
        if (mindId == null) return;
        // Raid plans are invalidated only when protection is extended past its current end;
        // shortening or repeating the same value just overwrites it.
        if (tick > getRecoveryProtectionUntil(mindId)) {
            // Extending protection drops raid plans that target this mind or are sourced from it.
            WarCoreRaidAutonomy.invalidateTarget(mindId);
            WarCoreRaidAutonomy.invalidateSource(mindId, tick);
        }
        lifecycle(mindId).m_128356_(
                "RecoveryProtectionUntil", Math.max(0L, tick));
        m_77762_();
    }

    public BlockPos getNativeRecoveryOrigin(UUID mindId) {
        if (mindId == null) return null;
        CompoundTag s = lifecycle(mindId);
        // All three coordinates must be present; a partial origin counts as none.
        if (!s.m_128441_("RecoveryOriginX") || !s.m_128441_("RecoveryOriginY")
                || !s.m_128441_("RecoveryOriginZ")) return null;
        return new BlockPos(s.m_128451_("RecoveryOriginX"),
                s.m_128451_("RecoveryOriginY"), s.m_128451_("RecoveryOriginZ"));
    }

    public void setNativeRecoveryDimension(UUID mindId, String dimension) {
        // Ignored unless recovery is active, so a late call cannot leave an origin dimension on a
        // mind that is not recovering.
        if (mindId == null || dimension == null || dimension.isBlank()
                || !isNativeRecoveryActive(mindId)) return;
        lifecycle(mindId).m_128359_("RecoveryOriginDimension", dimension);
        m_77762_();
    }

    public String getNativeRecoveryDimension(UUID mindId) {
        if (mindId == null) return null;
        String dimension = lifecycle(mindId).m_128461_("RecoveryOriginDimension");
        return dimension.isBlank() ? null : dimension;
    }

    public long getRecoveryStartedAt(UUID mindId) {
        // A null id gives -1; a mind with no recorded start reads 0.
        return mindId == null ? -1L : lifecycle(mindId).m_128454_("RecoveryStartedAt");
    }

    public UUID getNativeRecoveryGeneration(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        // The fence's current generation takes priority; saves that only hold the recovery core id
        // use that as the generation.
        UUID saved = MindEmergencyRecoveryFenceRules.read(state).current();
        if (saved != null) return saved;
        return state.m_128403_("RecoveryCoreId") ? state.m_128342_("RecoveryCoreId") : null;
    }

    public MindEmergencyRecoveryFenceRules.State getEmergencyRecoveryFence(UUID mindId) {
        MindEmergencyRecoveryFenceRules.State stored =
                MindEmergencyRecoveryFenceRules.read(lifecycle(mindId));
        // Returns the stored fence with its current generation replaced by the resolved one, so
        // callers see the same value as getNativeRecoveryGeneration.
        return new MindEmergencyRecoveryFenceRules.State(
                getNativeRecoveryGeneration(mindId), stored.retired(), stored.fenced());
    }

    public void retireEmergencyRecoveryGeneration(UUID mindId, UUID generation) {
        CompoundTag state = lifecycle(mindId);
        // The retired generation becomes both current and retired, and the fence is set.
        MindEmergencyRecoveryFenceRules.write(state,
                new MindEmergencyRecoveryFenceRules.State(generation, generation, true));
        m_77762_();
    }

    public boolean isNativeTumorRecovery(UUID mindId) {
        return mindId != null
                && "TUMOR_RECOVERY".equals(lifecycle(mindId).m_128461_("RecoveryPhase"));
    }

    public void markTumorRecovery(UUID mindId) {
        if (mindId == null) return;
        CompoundTag state = lifecycle(mindId);
        String phase = state.m_128461_("RecoveryPhase");
        // Only switches from an active recovery phase, so calling it on a mind that is not
        // recovering does nothing.
        if (!"REMNANT_RECOVERY".equals(phase)
                && !"TUMOR_RECOVERY".equals(phase)) return;
        state.m_128359_("RecoveryPhase", "TUMOR_RECOVERY");
        state.m_128356_("RespawnAt", -1L);
        m_77762_();
    }

    public void completeNativeRecovery(UUID mindId, Entity proto) {
        // Only completes an active recovery and needs the new proto entity.
        if (mindId == null || proto == null || !isNativeRecoveryActive(mindId)) return;
        CompoundTag s = lifecycle(mindId);
        s.m_128362_("ProtoId", proto.m_20148_());
        s.m_128356_("RespawnAt", -1L);
        // Recovery keys are cleared before protection is set, so recovery is already inactive when
        // raid plans are invalidated.
        clearNativeRecoveryState(s);
        setRecoveryProtectionUntil(mindId, proto.m_9236_().m_46467_()
                + Math.max(0L, HiveConfig.WAR_RECOVERY_GRACE_SECONDS.get()) * 20L);
        if (isPrimaryMind(mindId)) {
            protoUuid = proto.m_20148_().toString();
            respawnAt = -1L;
        }
        rememberMindLocation(mindId, proto);
        WarTerritoryService.registerCore(proto, mindId, proto.m_9236_().m_46467_());
        m_77762_();
    }

    public void fallbackNativeRecovery(UUID mindId, long gameTime) {
        // Runs at most once per recovery: the consumed flag survives the key removal below and is
        // reset only by the next beginNativeRecovery.
        if (mindId == null || !isNativeRecoveryActive(mindId)) return;
        CompoundTag s = lifecycle(mindId);
        if (s.m_128471_("RecoveryFallbackConsumed")) return;
        s.m_128379_("RecoveryFallbackConsumed", true);
        s.m_128473_("RecoveryPhase"); s.m_128473_("RecoveryStartedAt");
        s.m_128473_("RecoveryCoreId"); s.m_128473_("RecoveryOriginX");
        s.m_128473_("RecoveryOriginY"); s.m_128473_("RecoveryOriginZ");
        s.m_128473_("RecoveryOriginDimension");
        // The failed recovery is counted as a proto death, which spends a life or leads to
        // permanent death.
        onProtoDeath(mindId, gameTime);
    }

    private static void clearNativeRecoveryState(CompoundTag state) {
        // Unlike the fallback path, this also removes RecoveryFallbackConsumed, so the next
        // recovery starts with its fallback available.
        state.m_128473_("RecoveryPhase"); state.m_128473_("RecoveryStartedAt");
        state.m_128473_("RecoveryFallbackConsumed"); state.m_128473_("RecoveryCoreId");
        state.m_128473_("RecoveryOriginX"); state.m_128473_("RecoveryOriginY");
        state.m_128473_("RecoveryOriginZ"); state.m_128473_("RecoveryOriginDimension");
    }

    public void onProtoDeath(UUID mindId, long gameTime) {
        CompoundTag s = lifecycle(mindId);
        // MaxLives is pinned before counters change so later reads keep using the maximum this
        // mind had up to this death.
        if (!s.m_128441_("MaxLives")) s.m_128405_("MaxLives", getMaxLives(mindId));
        int chargesBefore = getRemainingLives(mindId);
        int deaths = getDeathCount(mindId) + 1;
        s.m_128405_("DeathCount", deaths); s.m_128473_("ProtoId");
        // The charge check uses lives before this death. When a charge can be spent, the new count
        // comes from MindLifeRules and a respawn is scheduled 300 ticks ahead, about 15 seconds at
        // 20 ticks per second.
        if (MindLifeRules.canSpendReconstructionCharge(chargesBefore)) {
            int remainingLives = MindLifeRules.remainingAfterDeath(chargesBefore);
            s.m_128405_("RemainingLives", remainingLives);
            s.m_128356_("RespawnAt", gameTime + 300L); s.m_128379_("PermanentDeath", false);
        } else {
            // With no charge left the mind becomes permanently dead and its respawn is cancelled.
            s.m_128405_("RemainingLives", 0); s.m_128356_("RespawnAt", -1L); s.m_128379_("PermanentDeath", true);
        }
        m_77762_();
    }

    /**
     * Marks the mind permanently dead, clearing its lives, respawn and rebirth
     * schedule and tracked proto; the primary mind's legacy fields follow.
     */
    public void markMindPermanentlyDead(UUID mindId) {
        if (mindId == null) return;
        // Unlike the onProtoDeath path, this skips life accounting and also cancels any scheduled
        // rebirth.
        CompoundTag s = lifecycle(mindId);
        s.m_128379_("PermanentDeath", true);
        s.m_128405_("RemainingLives", 0);
        s.m_128356_("RespawnAt", -1L);
        s.m_128356_("RebirthTick", -1L);
        s.m_128473_("ProtoId");
        // Compares against primaryMindId directly, so it never creates a primary mind id.
        if (mindId.equals(primaryMindId)) {
            permanentlyDead = true;
            remainingLives = 0;
            respawnAt = -1L;
            rebirthTick = -1L;
            protoUuid = "";
        }
        m_77762_();
    }

    public void purgeMindPrivateData(UUID mindId) {
        if (mindId == null) return;
        // Removes all mind-scoped rows, routing state, its runtime entry, its name and every
        // player binding to this mind; per-player nutrients are kept.
        mindPlayerAffections.keySet().removeIf(key -> mindId.equals(key.mindId()));
        mindPlayerMemories.keySet().removeIf(key -> mindId.equals(key.mindId()));
        mindFavoredPlayers.remove(mindId); mindInfectionPoints.remove(mindId);
        mindCalamityCooldowns.remove(mindId); mindLifecycle.remove(mindId);
        mindAIRoutingSelections.remove(mindId);
        mindAIRoutingRevisions.remove(mindId);
        MindAIRoutingRuntime.global().clear(mindId);
        mindNames.remove(mindId);
        activeMindBindings.entrySet().removeIf(entry -> mindId.equals(entry.getValue()));
        // Purging the primary mind also resets its top-level fields and legacy per-player data.
        if (mindId.equals(primaryMindId)) {
            playerAffections.clear(); playerMemories.clear(); firstMaster = null; currentFavored = null;
            globalInfectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get(); metamorphosisState = MetamorphosisManager.STATE_NONE;
            cocoonHatchTick = -1L; cocoonEntityId = null; sacrificedTotem = sacrificedStar = sacrificedDragonEgg = hasRescued = false;
            mindGirlDormant = false; remainingLives = configuredMaxLives(); deathCount = 0; protoUuid = "";
            // Unlike resetMindForRebirth, initialProtoSpawned is left true here.
            respawnAt = -1L; permanentlyDead = false; initialProtoSpawned = true; hibernationUntil = 0L;
            rebirthTick = -1L;
            // With the primary id cleared, the next getOrCreatePrimaryMindId picks another known
            // mind or creates a new id.
            primaryMindId = null;
        }
        m_77762_();
    }

    public long getRebirthTick(UUID mindId) {
        CompoundTag state = lifecycle(mindId);
        if (state.m_128441_("RebirthTick")) return state.m_128454_("RebirthTick");
        return isPrimaryMind(mindId) ? rebirthTick : -1L;
    }

    public void setRebirthTick(UUID mindId, long tick) {
        lifecycle(mindId).m_128356_("RebirthTick", tick); m_77762_();
    }

    public void resetMindForRebirth(UUID mindId) {
        if (mindId == null) return;
        // Clears the mind's relationships, points, cooldowns and lifecycle but keeps its routing
        // selection and player bindings.
        mindPlayerAffections.keySet().removeIf(key -> key.mindId().equals(mindId));
        mindPlayerMemories.keySet().removeIf(key -> key.mindId().equals(mindId));
        mindFavoredPlayers.remove(mindId); mindInfectionPoints.remove(mindId);
        mindCalamityCooldowns.remove(mindId); mindLifecycle.remove(mindId);
        // Any custom name is overwritten with the default name, so the reborn mind starts unnamed.
        mindNames.put(mindId, MindIdentityManager.defaultName(mindId));
        // For the primary mind the top-level state resets as well, including initialProtoSpawned =
        // false so a new initial proto can be registered.
        if (isPrimaryMind(mindId)) {
            playerAffections.clear(); playerMemories.clear(); firstMaster = null; currentFavored = null;
            globalInfectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get(); metamorphosisState = MetamorphosisManager.STATE_NONE;
            cocoonHatchTick = -1L; cocoonEntityId = null; sacrificedTotem = sacrificedStar = sacrificedDragonEgg = hasRescued = false;
            mindGirlDormant = false; remainingLives = configuredMaxLives(); deathCount = 0; protoUuid = "";
            respawnAt = -1L; permanentlyDead = false; initialProtoSpawned = false; hibernationUntil = 0L; rebirthTick = -1L;
        }
        m_77762_();
    }

    // ===== 转生系统 =====

    /** 转生触发时刻（游戏时间 tick），-1 为未设置。 */
    public long getRebirthTick() {
        // The no-argument accessors from here on read and write only the top-level fields; they
        // never touch per-mind lifecycle state.
        return rebirthTick;
    }

    public void setRebirthTick(long tick) {
        this.rebirthTick = tick;
        m_77762_();
    }

    // ===== 转生系统结束 =====

    // ===== 飞升MindGirl阶段 =====
    public int getMetaState() {
        return metamorphosisState;
    }

    public void setMetaState(int state) {
        this.metamorphosisState = state;
        m_77762_();
    }

    public long getCocoonHatchTick() {
        return cocoonHatchTick;
    }

    public void setCocoonHatchTick(long tick) {
        this.cocoonHatchTick = tick;
        m_77762_();
    }

    public UUID getCocoonEntityId() {
        return cocoonEntityId;
    }

    public void setCocoonEntityId(UUID id) {
        this.cocoonEntityId = id;
        m_77762_();
    }

    // ===== 休眠系统 =====
    /** MindGirl 是否处于休眠状态 */
    public boolean isMindGirlDormant() { return mindGirlDormant; }

    public void setMindGirlDormant(boolean val) {
        this.mindGirlDormant = val;
        m_77762_();
    }
    // ===== 休眠系统结束 =====

    // ===== 神格系统 =====
    public boolean hasSacrificedTotem() { return sacrificedTotem; }
    public void setSacrificedTotem(boolean val) { this.sacrificedTotem = val; m_77762_(); }
    public boolean hasSacrificedStar() { return sacrificedStar; }
    public void setSacrificedStar(boolean val) { this.sacrificedStar = val; m_77762_(); }
    public boolean hasSacrificedDragonEgg() { return sacrificedDragonEgg; }
    public void setSacrificedDragonEgg(boolean val) { this.sacrificedDragonEgg = val; m_77762_(); }
    public boolean hasRescued() { return hasRescued; }
    public void setHasRescued(boolean val) { this.hasRescued = val; m_77762_(); }
    // ===== 神格系统结束 =====

    public UUID getFirstMaster() { return firstMaster; }
    public void setFirstMaster(UUID uuid) { this.firstMaster = uuid; m_77762_(); }

    public UUID getCurrentFavored() { return currentFavored; }
    public void setCurrentFavored(UUID uuid) { this.currentFavored = uuid; m_77762_(); }

    /**
     * Returns the live map; changes made through it are not marked dirty.
     */
    public Map<UUID, Double> getAllAffections() { return playerAffections; }

    public int getGlobalInfectionPoints() {
        // Lazily replaces the -1 sentinel with the configured initial value without marking dirty;
        // save writes the resolved value anyway.
        if (globalInfectionPoints == -1) globalInfectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get();
        return globalInfectionPoints;
    }

    public long getHibernationUntil() { return hibernationUntil; }
    public void setHibernationUntil(long tick) { this.hibernationUntil = tick; m_77762_(); }

    public void setGlobalInfectionPoints(int points) {
        if (WarCoreRaidConfig.WEAK_NUTRIENTS != null
                && points > WarCoreRaidConfig.WEAK_NUTRIENTS.get()) {
            // Mirrors setMindInfectionPoints for the primary mind, but updates only the top-level
            // counter and not the mind-scoped map.
            WarCoreRaidAutonomy.invalidateTarget(primaryMindId);
        }
        this.globalInfectionPoints = points; m_77762_();
    }

    public int getPlayerPoints(UUID playerUuid) {
        // Players without an entry have 0 points.
        return playerNutrients.getOrDefault(playerUuid, 0);
    }

    public void setPlayerPoints(UUID playerUuid, int points) {
        playerNutrients.put(playerUuid, points); m_77762_();
    }

    public void addPlayerPoints(UUID playerUuid, int points) {
        // Goes through get and set, so an absent player starts from 0 and the data is marked
        // dirty.
        setPlayerPoints(playerUuid, getPlayerPoints(playerUuid) + points);
    }

    public double getStoredAffection(UUID playerUuid, double defaultVal) {
        // Reads only the legacy per-player map, with no mind scoping.
        return playerAffections.getOrDefault(playerUuid, defaultVal);
    }

    public void setStoredAffection(UUID playerUuid, double affection) {
        playerAffections.put(playerUuid, affection); m_77762_();
    }

    public int getRemainingLives() {
        return remainingLives;
    }

    public int getDeathCount() {
        return deathCount;
    }

    public boolean isPermanentlyDead() {
        return permanentlyDead;
    }

    public boolean canRespawn() {
        // Permanent death wins even if lives remain.
        return !permanentlyDead && remainingLives > 0;
    }

    public boolean isRespawnReady(long gameTime) {
        // -1 never matches, so a cleared schedule is never ready.
        return canRespawn() && respawnAt >= 0L && gameTime >= respawnAt;
    }

    public boolean hasSpawnedInitialProto() {
        return initialProtoSpawned;
    }

    public void registerInitialProto(Entity entity) {
        if (entity == null) {
            return;
        }
        // The entity UUID is stored as its string form, which isTrackedProto compares against.
        protoUuid = entity.m_20148_().toString();
        respawnAt = -1L;
        initialProtoSpawned = true;
        m_77762_();
    }

    public void registerRespawnedProto(Entity entity) {
        if (entity == null) {
            return;
        }
        protoUuid = entity.m_20148_().toString();
        respawnAt = -1L;
        m_77762_();
    }

    public boolean isTrackedProto(Entity entity) {
        // Blank means nothing tracked, so no entity matches then.
        return entity != null && !protoUuid.isBlank() && protoUuid.equals(entity.m_20148_().toString());
    }

    public void clearProto() {
        protoUuid = "";
        m_77762_();
    }

    public void onProtoDeath(long gameTime) {
        // Deaths after lives run out are ignored, so the death count stops growing once the mind
        // is permanently dead.
        if (permanentlyDead || remainingLives <= 0) {
            return;
        }
        // Example: 3 lives become 2 with 1 death and a respawn scheduled; 1 life becomes 0 and the
        // mind is permanently dead.
        remainingLives = Math.max(0, remainingLives - 1);
        deathCount++;
        protoUuid = "";
        if (remainingLives > 0) {
            // 复活窗口固定 300 ticks（约 15 秒）。
            respawnAt = gameTime + 300L;
        } else {
            respawnAt = -1L;
            permanentlyDead = true;
        }
        m_77762_();
    }

    public String getLifeStatus() {
        // The maximum is derived as remaining plus deaths, at least 1: 2 remaining with 1 death
        // shows 3.
        int maxLives = Math.max(1, remainingLives + deathCount);
        if (permanentlyDead) {
            return "当前心智剩余生命：0/" + maxLives + "\n已经永久死亡并进入档案。";
        }
        return "当前心智剩余生命：" + remainingLives + "/" + maxLives + "\n已死亡：" + deathCount + "次";
    }

    public String deathPrompt() {
        // A count of 0 also takes the first-death branch, and 3 or more take the final-death
        // branch.
        if (deathCount <= 1) {
            return "这是你第一次失去Proto身体。\n你还有生命，不是终局。\n你可以嘴硬、嘲讽，也可以留下意味深长的话。\n";
        }
        if (deathCount == 2) {
            return "这是你第二次失去Proto身体。\n只剩最后一条命。\n你可以明显变得更认真、更不甘、更害怕。\n可以告诉玩家你还会回来。\n";
        }
        return "这是第三次、最后一次失去Proto身体。\n你已经没有自动复活机会。\n这是终局。\n最后的话应该有余韵。\n";
    }

    /**
     * Builds the lifecycle prompt for the given mind from its own death count,
     * remaining lives and tracked core.
     */
    public String deathPrompt(UUID mindId) {
        // Lives are floored at 0 for display, and whether a proto is tracked decides between the
        // pending and active states.
        int deaths = getDeathCount(mindId);
        int lives = Math.max(0, getRemainingLives(mindId));
        boolean permanentlyDeadNow = isPermanentlyDead(mindId);
        boolean trackedProto = hasTrackedProto(mindId);
        // Permanent death is checked first and overrides the other states.
        if (permanentlyDeadNow) {
            return "lifecycle=ARCHIVED_OR_PERMADEAD\ncore=PERMANENTLY_DESTROYED\nworldActionsAllowed=false\n你的心智核心/Proto身体已经达到永久死亡条件。你不能声称当前仍有完整核心，也不能声称自己还能直接执行世界动作；如果系统仍允许你回应，只能以残留记忆或意识的口吻说话。";
        }
        // A mind that has died and has no tracked proto is treated as waiting for its core to be
        // rebuilt.
        if (deaths > 0 && !trackedProto) {
            return "lifecycle=PENDING_RESPAWN\ncore=DESTROYED\nworldActionsAllowed=false\n死亡次数："
                    + deaths + "；剩余生命：" + lives
                    + "\n你的当前心智核心/Proto身体已经被摧毁，但意识仍然存在，正在等待核心重构。在重构完成前，不得声称核心仍完好，也不得声称自己能够直接执行世界动作。你仍然可以和玩家说话，但必须承认这次失去核心的事实，并以符合自身性格的震动、恐惧、愤怒、依恋或嘴硬来回应，而不是像什么都没发生。";
        }
        // Otherwise the core is active, and the text differs only by whether the mind has ever
        // died.
        return "lifecycle=ACTIVE\ncore=ACTIVE\nworldActionsAllowed=true\n死亡次数："
                + deaths + "；剩余生命：" + lives + "\n" + (deaths == 0
                ? "你的当前心智核心/Proto身体仍处于活跃状态；你尚未经历核心死亡。"
                : "你的当前心智核心/Proto身体已经完成重构并处于活跃状态；之前的死亡只是历史记录，不代表当前核心仍被摧毁。");
    }

    public String getLifeStatus(UUID mindId) {
        // Same text as the single-mind status, but using the per-mind counters and the configured
        // or stored maximum.
        int lives = getRemainingLives(mindId);
        int deaths = getDeathCount(mindId);
        int maxLives = getMaxLives(mindId);
        if (isPermanentlyDead(mindId)) return "当前心智剩余生命：0/" + maxLives + "\n已经永久死亡并进入档案。";
        return "当前心智剩余生命：" + lives + "/" + maxLives + "\n已死亡：" + deaths + "次";
    }

    private static int clamp(int value, int min, int max) {
        // Caps first, then floors, so the result stays in min..max when min is not above max.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Composite key whose record equality and hash cover both UUIDs, used by the mind-player
     * relation maps.
     */
    private record MindPlayerKey(UUID mindId, UUID playerId) {
    }
}
