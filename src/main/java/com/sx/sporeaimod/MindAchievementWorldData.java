/*
 * Keeps per-world achievement bookkeeping in one saved object: queued advancement ids per player,
 * a bounded map from infected entity to its mind and capped generation, per-pair war spend and
 * recent deployment ticks, the last tick a player sided in a pair of minds, and short lists of
 * proactive chat ticks per player and mind. get hands out the shared instance, load rebuilds it
 * from a tag, and m_7176_ writes every section back in a sorted or insertion order. Mutators clamp
 * ticks and counts into bounded non-negative ranges and call m_77762_ when state changes.
 * Milestone methods report a threshold only on the call that crosses it.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide saved ledgers for achievement progress: queued awards, infection
 * generations, war campaign progress, player-sided recency and proactive chat streaks.
 */
public final class MindAchievementWorldData extends SavedData {
    /**
     * This is the key under which get stores and finds the data, so changing it leaves previously
     * saved data unread.
     */
    public static final String DATA_NAME = "spore_ai_achievements";
    /**
     * Upper bound on infectionGenerations; trimInfectionGenerations evicts the earliest inserted
     * entries once this is exceeded.
     */
    static final int MAX_INFECTION_GENERATION_MARKERS = 512;
    /**
     * Caps each side's recent deployment list, and appendDeploymentTicks also adds at most this
     * many ticks per call, so a deployment of 20 units adds 8 entries.
     */
    static final int MAX_RECENT_DEPLOYMENT_TICKS = 8;
    /**
     * Rolling window for proactive chat marks: a mark at tick t still counts while t is at least
     * now minus this value and not later than now.
     */
    static final long PROACTIVE_CHAT_WINDOW_TICKS = 36_000L;
    static final int PROACTIVE_CHAT_THRESHOLD = 3;
    /**
     * Only as many marks are kept as the threshold needs, since recordProactiveChat only has to
     * tell whether the threshold was reached.
     */
    static final int MAX_PROACTIVE_CHAT_TICKS = PROACTIVE_CHAT_THRESHOLD;
    // Only these advancement ids are accepted from saves and from queue calls.
    private static final Set<String> IMPLEMENTED_IDS = Set.of(
            "native_recovery_started",
            "tumor_recovery_started",
            "native_recovery_completed",
            "native_recovery_fallback",
            "recovery_vigil",
            "infection_family",
            "parentage_resolved",
            "endless_descendants",
            "evolution_same_mind",
            "owned_starvation",
            "ride_calamity",
            "calamity_mounted_skill",
            "ride_verfalldrache",
            "verfall_three_head_consensus",
            "verfall_friendly_fire_blocked",
            "war_deployment_started",
            "war_big_spender",
            "mass_deployment",
            "requested_calamity_support",
            "war_reversal",
            "plastic_sisters",
            "sandwiched",
            "balanced_attention",
            "proactive_chat_streak");

    /**
     * Each player's pending ids form a set, so queuing the same id twice leaves a single entry and
     * the second queueAward call returns false.
     */
    private final Map<UUID, Set<String>> pendingAwards = new HashMap<>();
    /** Insertion-ordered so trimming removes the oldest marker deterministically. */
    private final LinkedHashMap<UUID, InfectionGeneration> infectionGenerations = new LinkedHashMap<>();
    /**
     * Keyed by MindConflictRules.pairKey of the two minds; each pair holds one campaign at a time,
     * replaced by ensureWarProgress when a different start tick arrives.
     */
    private final Map<String, WarProgress> warProgressByPair = new HashMap<>();
    /**
     * Keys are built through playerPairKey, which orders the two mind ids canonically, so the same
     * player siding with (A, B) or (B, A) shares one entry.
     */
    private final Map<PlayerPairKey, Long> lastPlayerSidedByPlayerPair = new HashMap<>();
    /**
     * Per player and mind, the ticks of recent proactive chats, never longer than
     * MAX_PROACTIVE_CHAT_TICKS after any mutating call or load.
     */
    private final Map<PlayerMindKey, List<Long>> proactiveChatTicksByPlayerMind = new HashMap<>();

    /**
     * Generation held here is 1 or 2: both load and markInfectionGeneration skip values below 1
     * and store anything larger as 2.
     */
    private record InfectionGeneration(UUID mindId, int generation) {
    }

    /**
     * Equality relies on the minds being in canonical order, which playerPairKey guarantees for
     * every key placed in the map.
     */
    private record PlayerPairKey(UUID playerId, UUID firstMindId, UUID secondMindId) {
    }

    private record PlayerMindKey(UUID playerId, UUID mindId) {
    }

    /**
     * Each flag is true only when the recording call itself crossed that milestone, not on later
     * calls that stay above it.
     */
    public record WarDeploymentProgress(boolean firstDeployment, boolean spendMilestoneReached,
                                        boolean massDeploymentReached) {
        static WarDeploymentProgress none() {
            return new WarDeploymentProgress(false, false, false);
        }
    }

    /**
     * One campaign between two minds; the first and second fields follow canonical id order rather
     * than the caller's argument order, so spend and tick lists are reached by mind id through
     * spend, setSpend and recentDeploymentTicks.
     */
    private static final class WarProgress {
        final UUID firstMindId;
        final UUID secondMindId;
        final long campaignStartTick;
        boolean deploymentStarted;
        int firstSpend;
        int secondSpend;
        final List<Long> firstRecentDeploymentTicks = new ArrayList<>();
        final List<Long> secondRecentDeploymentTicks = new ArrayList<>();
        UUID reversalArmedMindId;
        long reversalArmedTick;

        WarProgress(UUID firstMindId, UUID secondMindId, long campaignStartTick) {
            // Example: if b's string sorts after a's, new WarProgress(b, a, t) stores a as first
            // and b as second; a negative start tick is kept as 0.
            this.firstMindId = canonicalFirst(firstMindId, secondMindId);
            this.secondMindId = this.firstMindId.equals(firstMindId) ? secondMindId : firstMindId;
            this.campaignStartTick = Math.max(0L, campaignStartTick);
        }
    }

    /**
     * Returns the instance held by the level's data storage under DATA_NAME; load and the empty
     * constructor are the two ways that instance can be created.
     */
    public static MindAchievementWorldData get(ServerLevel overworld) {
        return overworld.m_8895_().m_164861_(
                MindAchievementWorldData::load,
                MindAchievementWorldData::new,
                DATA_NAME);
    }

    /**
     * Each section is read only when present as a list; entries missing a required UUID or holding
     * invalid values are skipped one by one instead of failing the whole load.
     */
    public static MindAchievementWorldData load(CompoundTag tag) {
        MindAchievementWorldData data = new MindAchievementWorldData();
        if (tag.m_128425_("PendingAwards", 9)) {
            ListTag players = tag.m_128437_("PendingAwards", 10);
            for (int i = 0; i < players.size(); i++) {
                CompoundTag entry = players.m_128728_(i);
                if (!entry.m_128403_("PlayerUUID") || !entry.m_128425_("AdvancementIds", 9)) {
                    continue;
                }
                UUID playerId = entry.m_128342_("PlayerUUID");
                ListTag ids = entry.m_128437_("AdvancementIds", 8);
                Set<String> accepted = new HashSet<>();
                for (int j = 0; j < ids.size(); j++) {
                    String id = ids.m_128778_(j);
                    // Ids outside IMPLEMENTED_IDS are dropped here, and a player left with none
                    // gets no entry at all.
                    if (IMPLEMENTED_IDS.contains(id)) {
                        accepted.add(id);
                    }
                }
                if (!accepted.isEmpty()) {
                    data.pendingAwards.put(playerId, accepted);
                }
            }
        }
        if (tag.m_128425_("InfectionGenerations", 9)) {
            ListTag generations = tag.m_128437_("InfectionGenerations", 10);
            for (int i = 0; i < generations.size(); i++) {
                CompoundTag entry = generations.m_128728_(i);
                if (!entry.m_128403_("EntityUUID") || !entry.m_128403_("MindUUID")) {
                    continue;
                }
                int generation = entry.m_128451_("Generation");
                // Generation below 1 skips the entry; values above 2 are stored as 2 on the next
                // line.
                if (generation < 1) {
                    continue;
                }
                data.infectionGenerations.put(entry.m_128342_("EntityUUID"),
                        new InfectionGeneration(entry.m_128342_("MindUUID"),
                                Math.min(2, generation)));
                // Trimming after each put keeps the map within MAX_INFECTION_GENERATION_MARKERS
                // while loading, dropping the earliest listed entries if the save held more.
                data.trimInfectionGenerations();
            }
        }
        if (tag.m_128425_("WarProgress", 9)) {
            ListTag entries = tag.m_128437_("WarProgress", 10);
            for (int i = 0; i < entries.size(); i++) {
                CompoundTag entry = entries.m_128728_(i);
                if (!entry.m_128403_("FirstMindUUID") || !entry.m_128403_("SecondMindUUID")) {
                    continue;
                }
                UUID first = entry.m_128342_("FirstMindUUID");
                UUID second = entry.m_128342_("SecondMindUUID");
                // A war needs two distinct minds, so an entry naming the same mind on both sides
                // is ignored.
                if (first.equals(second)) {
                    continue;
                }
                WarProgress progress = new WarProgress(first, second,
                        entry.m_128454_("CampaignStartTick"));
                progress.deploymentStarted = entry.m_128471_("DeploymentStarted");
                // Spend is held in 0..1000, the same range setSpend enforces at runtime, so an
                // out-of-range saved value is pulled back in.
                progress.firstSpend = Math.min(1000,
                        Math.max(0, entry.m_128451_("FirstSpend")));
                progress.secondSpend = Math.min(1000,
                        Math.max(0, entry.m_128451_("SecondSpend")));
                // Negative ticks are dropped, the rest sorted, and only the newest
                // MAX_RECENT_DEPLOYMENT_TICKS kept.
                restoreRecentDeploymentTicks(entry.m_128467_("FirstRecentDeploymentTicks"),
                        progress.firstRecentDeploymentTicks);
                restoreRecentDeploymentTicks(entry.m_128467_("SecondRecentDeploymentTicks"),
                        progress.secondRecentDeploymentTicks);
                if (entry.m_128403_("ReversalArmedMindUUID")) {
                    UUID armed = entry.m_128342_("ReversalArmedMindUUID");
                    // An armed mind that is neither side of this pair is discarded with its tick,
                    // matching what setReversalState accepts.
                    if (armed.equals(progress.firstMindId) || armed.equals(progress.secondMindId)) {
                        progress.reversalArmedMindId = armed;
                        progress.reversalArmedTick = Math.max(0L,
                                entry.m_128454_("ReversalArmedTick"));
                    }
                }
                data.warProgressByPair.put(warPairKey(progress.firstMindId,
                        progress.secondMindId), progress);
            }
        }
        if (tag.m_128425_("LastPlayerSided", 9)) {
            ListTag entries = tag.m_128437_("LastPlayerSided", 10);
            for (int i = 0; i < entries.size(); i++) {
                CompoundTag entry = entries.m_128728_(i);
                if (!entry.m_128403_("PlayerUUID") || !entry.m_128403_("FirstMindUUID")
                        || !entry.m_128403_("SecondMindUUID")) {
                    continue;
                }
                PlayerPairKey key = playerPairKey(entry.m_128342_("PlayerUUID"),
                        entry.m_128342_("FirstMindUUID"), entry.m_128342_("SecondMindUUID"));
                // playerPairKey yields null for an invalid pair, such as the same mind twice, so
                // those entries are skipped.
                if (key != null) {
                    long tick = Math.max(0L, entry.m_128454_("Tick"));
                    // If two saved entries map to the same canonical key, the later tick is kept
                    // through max.
                    data.lastPlayerSidedByPlayerPair.merge(key, tick, Math::max);
                }
            }
        }
        if (tag.m_128425_("ProactiveChatStreaks", 9)) {
            ListTag entries = tag.m_128437_("ProactiveChatStreaks", 10);
            for (int i = 0; i < entries.size(); i++) {
                CompoundTag entry = entries.m_128728_(i);
                if (!entry.m_128403_("PlayerUUID") || !entry.m_128403_("MindUUID")) {
                    continue;
                }
                PlayerMindKey key = new PlayerMindKey(entry.m_128342_("PlayerUUID"),
                        entry.m_128342_("MindUUID"));
                List<Long> ticks = new ArrayList<>();
                // Ticks are added in saved order and the oldest dropped past
                // MAX_PROACTIVE_CHAT_TICKS, so a saved list of five keeps its last three; they are
                // not checked against the chat window here.
                for (long tick : entry.m_128467_("Ticks")) {
                    ticks.add(Math.max(0L, tick));
                    while (ticks.size() > MAX_PROACTIVE_CHAT_TICKS) ticks.remove(0);
                }
                if (!ticks.isEmpty()) {
                    data.proactiveChatTicksByPlayerMind.put(key, ticks);
                }
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag players = new ListTag();
        List<UUID> playerIds = new ArrayList<>(pendingAwards.keySet());
        playerIds.sort(Comparator.comparing(UUID::toString));
        for (UUID playerId : playerIds) {
            Set<String> queued = pendingAwards.get(playerId);
            // Players whose queue is empty are not written, matching load, which never creates an
            // empty entry.
            if (queued == null || queued.isEmpty()) {
                continue;
            }
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("PlayerUUID", playerId);
            List<String> advancementIds = new ArrayList<>(queued);
            Collections.sort(advancementIds);
            ListTag ids = new ListTag();
            for (String advancementId : advancementIds) {
                ids.add(StringTag.m_129297_(advancementId));
            }
            entry.m_128365_("AdvancementIds", ids);
            players.add(entry);
        }
        tag.m_128365_("PendingAwards", players);
        ListTag generations = new ListTag();
        // Insertion order is written unchanged so trimInfectionGenerations evicts the same markers
        // after a reload.
        for (var stored : infectionGenerations.entrySet()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("EntityUUID", stored.getKey());
            entry.m_128362_("MindUUID", stored.getValue().mindId());
            entry.m_128405_("Generation", stored.getValue().generation());
            generations.add(entry);
        }
        tag.m_128365_("InfectionGenerations", generations);
        ListTag warEntries = new ListTag();
        warProgressByPair.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(stored -> {
                    WarProgress progress = stored.getValue();
                    CompoundTag entry = new CompoundTag();
                    entry.m_128362_("FirstMindUUID", progress.firstMindId);
                    entry.m_128362_("SecondMindUUID", progress.secondMindId);
                    entry.m_128356_("CampaignStartTick", progress.campaignStartTick);
                    entry.m_128379_("DeploymentStarted", progress.deploymentStarted);
                    entry.m_128405_("FirstSpend", progress.firstSpend);
                    entry.m_128405_("SecondSpend", progress.secondSpend);
                    // Both tick lists are written even when empty, so load restores empty lists
                    // rather than skipping them.
                    entry.m_128388_("FirstRecentDeploymentTicks",
                            recentTicksArray(progress.firstRecentDeploymentTicks));
                    entry.m_128388_("SecondRecentDeploymentTicks",
                            recentTicksArray(progress.secondRecentDeploymentTicks));
                    // Armed fields are omitted when nothing is armed, and load then leaves
                    // reversalArmedMindId null.
                    if (progress.reversalArmedMindId != null) {
                        entry.m_128362_("ReversalArmedMindUUID", progress.reversalArmedMindId);
                        entry.m_128356_("ReversalArmedTick", progress.reversalArmedTick);
                    }
                    warEntries.add(entry);
                });
        tag.m_128365_("WarProgress", warEntries);
        ListTag sidedEntries = new ListTag();
        lastPlayerSidedByPlayerPair.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().playerId().toString() + "|"
                        + entry.getKey().firstMindId() + "|" + entry.getKey().secondMindId()))
                .forEach(stored -> {
                    PlayerPairKey key = stored.getKey();
                    CompoundTag entry = new CompoundTag();
                    entry.m_128362_("PlayerUUID", key.playerId());
                    entry.m_128362_("FirstMindUUID", key.firstMindId());
                    entry.m_128362_("SecondMindUUID", key.secondMindId());
                    entry.m_128356_("Tick", Math.max(0L, stored.getValue()));
                    sidedEntries.add(entry);
                });
        tag.m_128365_("LastPlayerSided", sidedEntries);
        ListTag proactiveEntries = new ListTag();
        proactiveChatTicksByPlayerMind.entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().playerId().toString()
                        + "|" + entry.getKey().mindId()))
                .forEach(stored -> {
                    PlayerMindKey key = stored.getKey();
                    List<Long> ticks = stored.getValue();
                    if (ticks == null || ticks.isEmpty()) return;
                    CompoundTag entry = new CompoundTag();
                    entry.m_128362_("PlayerUUID", key.playerId());
                    entry.m_128362_("MindUUID", key.mindId());
                    // Only the last MAX_PROACTIVE_CHAT_TICKS ticks are written; with five ticks,
                    // skip(2) keeps the final three.
                    long[] serialized = ticks.stream()
                            .skip(Math.max(0, ticks.size() - MAX_PROACTIVE_CHAT_TICKS))
                            .mapToLong(Long::longValue)
                            .toArray();
                    entry.m_128388_("Ticks", serialized);
                    proactiveEntries.add(entry);
                });
        tag.m_128365_("ProactiveChatStreaks", proactiveEntries);
        return tag;
    }

    /**
     * Returns true only when the id was newly added; a null player or an id outside
     * IMPLEMENTED_IDS is refused without changing state.
     */
    public boolean queueAward(UUID playerId, String advancementId) {
        if (playerId == null || !IMPLEMENTED_IDS.contains(advancementId)) {
            return false;
        }
        boolean changed = pendingAwards.computeIfAbsent(playerId, ignored -> new HashSet<>())
                .add(advancementId);
        if (changed) m_77762_();
        return changed;
    }

    /**
     * Removes and returns the whole queue in one step, so each queued id is handed out once; the
     * result is an immutable copy, and empty when nothing was queued.
     */
    public Set<String> takePendingAwards(UUID playerId) {
        if (playerId == null) return Set.of();
        Set<String> removed = pendingAwards.remove(playerId);
        if (removed == null || removed.isEmpty()) return Set.of();
        m_77762_();
        return Set.copyOf(removed);
    }

    /**
     * Adds one proactive chat mark for the player and mind, keeping only marks
     * inside the rolling window.
     *
     * @return true only on the first transition from two to three marks in the window.
     */
    public boolean recordProactiveChat(UUID mindId, UUID playerId, long now) {
        if (mindId == null || playerId == null) return false;
        PlayerMindKey key = new PlayerMindKey(playerId, mindId);
        // Negative now counts as 0, and oldestAllowed stays at 0 early on rather than going
        // negative.
        long safeNow = Math.max(0L, now);
        long oldestAllowed = Math.max(0L, safeNow - PROACTIVE_CHAT_WINDOW_TICKS);
        List<Long> ticks = proactiveChatTicksByPlayerMind.computeIfAbsent(
                key, ignored -> new ArrayList<>());
        // before counts marks still inside the window. Example: marks at 1000 and 20000 with now
        // 40000 give oldestAllowed 4000, so 1000 is dropped, before is 1, and adding 40000 makes
        // after 2, returning false.
        int before = pruneProactiveChatTicks(ticks, oldestAllowed, safeNow);
        ticks.add(safeNow);
        // The list is trimmed from the front, so the newest marks, including the one just added,
        // are the ones kept.
        while (ticks.size() > MAX_PROACTIVE_CHAT_TICKS) {
            ticks.remove(0);
        }
        int after = ticks.size();
        // Called on every accepted call, since a mark is always appended.
        m_77762_();
        // Example: marks at 100 and 200, now 300: before 2, after 3, returns true. A mark at 400
        // then gives before 3 and returns false, so the streak reports again only after marks age
        // out or resetProactiveChat clears them.
        return before < PROACTIVE_CHAT_THRESHOLD
                && after >= PROACTIVE_CHAT_THRESHOLD;
    }

    /** Drops the whole proactive chat streak of the player and mind. */
    public void resetProactiveChat(UUID mindId, UUID playerId) {
        if (mindId == null || playerId == null) return;
        if (proactiveChatTicksByPlayerMind.remove(new PlayerMindKey(playerId, mindId)) != null) {
            m_77762_();
        }
    }

    /**
     * Removes null, expired and future ticks in place, then drops from the front until within the
     * cap; returns the count left, or 0 for a null or empty list.
     */
    private static int pruneProactiveChatTicks(List<Long> ticks,
                                               long oldestAllowed,
                                               long now) {
        if (ticks == null || ticks.isEmpty()) return 0;
        ticks.removeIf(tick -> tick == null || tick < oldestAllowed || tick > now);
        while (ticks.size() > MAX_PROACTIVE_CHAT_TICKS) {
            ticks.remove(0);
        }
        return ticks.size();
    }

    public void recordPlayerSided(UUID playerId, UUID firstMindId, UUID secondMindId,
                                  long now) {
        PlayerPairKey key = playerPairKey(playerId, firstMindId, secondMindId);
        // Returns early for a null player or an invalid pair, such as the same mind twice.
        if (key == null) return;
        long safeNow = Math.max(0L, now);
        // Entries of every player and pair older than 12000 ticks before now are dropped first, so
        // the map does not grow without bound; this can call m_77762_ even when the new tick is
        // unchanged.
        prunePlayerSidedBefore(Math.max(0L,
                safeNow - 12000L));
        Long previous = lastPlayerSidedByPlayerPair.put(key, safeNow);
        // Storing the same tick again is not treated as a change.
        if (previous == null || previous.longValue() != safeNow) m_77762_();
    }

    public boolean hasPlayerSidedSince(UUID playerId, UUID firstMindId,
                                       UUID secondMindId, long oldestAllowedTick) {
        // Either argument order of the two minds finds the same entry, since playerPairKey orders
        // them canonically.
        PlayerPairKey key = playerPairKey(playerId, firstMindId, secondMindId);
        if (key == null) return false;
        Long tick = lastPlayerSidedByPlayerPair.get(key);
        // True when this player's last siding with the pair is at or after the given tick, with a
        // negative threshold read as 0.
        return tick != null && tick >= Math.max(0L, oldestAllowedTick);
    }

    /** Drops player-sided entries recorded before the given tick. */
    public void prunePlayerSidedBefore(long oldestAllowedTick) {
        // Negative thresholds become 0, so nothing is removed by them.
        long threshold = Math.max(0L, oldestAllowedTick);
        boolean changed = lastPlayerSidedByPlayerPair.entrySet().removeIf(
                entry -> entry.getValue().longValue() < threshold);
        if (changed) m_77762_();
    }

    public boolean markInfectionGeneration(UUID entityId, UUID mindId, int generation) {
        // Refuses null ids and generations below 1 without touching state.
        if (entityId == null || mindId == null || generation < 1) return false;
        InfectionGeneration next = new InfectionGeneration(mindId,
                Math.min(2, generation));
        InfectionGeneration previous = infectionGenerations.get(entityId);
        // Comparison uses the capped generation, so with generation 2 stored for a mind, a call
        // with 5 for the same mind returns false.
        if (next.equals(previous)) return false;
        // Re-insert so the updated marker moves to the insertion tail.
        infectionGenerations.remove(entityId);
        infectionGenerations.put(entityId, next);
        // Trimming after insertion evicts the least recently written markers, never the one just
        // written.
        trimInfectionGenerations();
        m_77762_();
        return true;
    }

    /**
     * Returns 0 when the entity has no marker or its marker belongs to a different mind, so a
     * marker from another mind never counts here.
     */
    public int getInfectionGeneration(UUID entityId, UUID mindId) {
        if (entityId == null || mindId == null) return 0;
        InfectionGeneration stored = infectionGenerations.get(entityId);
        return stored != null && mindId.equals(stored.mindId())
                ? stored.generation() : 0;
    }

    /** Drops every infection-generation marker that belongs to the mind. */
    public void clearInfectionGenerationProgress(UUID mindId) {
        // A null mind or empty map returns at once without calling m_77762_.
        if (mindId == null || infectionGenerations.isEmpty()) return;
        boolean changed = infectionGenerations.entrySet()
                .removeIf(entry -> mindId.equals(entry.getValue().mindId()));
        if (changed) m_77762_();
    }

    /** Drops all infection-generation markers. */
    public void clearInfectionGenerationProgress() {
        if (infectionGenerations.isEmpty()) return;
        infectionGenerations.clear();
        m_77762_();
    }

    /** Records a deployment by one side of a war and reports the milestones it newly reaches. */
    public WarDeploymentProgress recordWarDeployment(UUID firstMindId, UUID secondMindId,
                                                     long campaignStartTick, UUID sourceMindId,
                                                     int committedCost, int unitCount, long now) {
        // Refuses null or identical minds, a non-positive unit count, or a source that is neither
        // side, returning all flags false and leaving state untouched.
        if (!validWarPair(firstMindId, secondMindId) || sourceMindId == null || unitCount <= 0
                || !(sourceMindId.equals(firstMindId) || sourceMindId.equals(secondMindId))) {
            return WarDeploymentProgress.none();
        }
        // ensureWarProgress starts a fresh record with zero spend and empty tick lists whenever
        // the stored campaign start differs, so milestones restart with each campaign.
        WarProgress progress = ensureWarProgress(firstMindId, secondMindId, campaignStartTick);
        List<Long> recent = recentDeploymentTicks(progress, sourceMindId);
        // before is counted after pruning, so only deployments inside the window take part in the
        // crossing test.
        int beforeRecent = pruneRecentDeploymentTicks(recent, now);
        int beforeSpend = spend(progress, sourceMindId);
        // Negative cost adds nothing and the sum is capped at 1000, computed in long so a large
        // cost cannot overflow; spend 950 plus cost 200 stores 1000.
        int afterSpend = (int) Math.min(
                1000L,
                (long) beforeSpend + Math.max(0, committedCost));
        setSpend(progress, sourceMindId, afterSpend);
        // Only the first recorded deployment on either side of a campaign reports firstDeployment.
        boolean firstDeployment = !progress.deploymentStarted;
        progress.deploymentStarted = true;
        // Each unit adds one tick at now, at most MAX_RECENT_DEPLOYMENT_TICKS per call, then the
        // oldest are trimmed.
        appendDeploymentTicks(recent, unitCount, Math.max(0L, now));
        int afterRecent = pruneRecentDeploymentTicks(recent, now);
        m_77762_();
        // Spend and mass flags compare before and after against the MindWarAchievementManager
        // thresholds, so each is reported only by the call that crosses it.
        return new WarDeploymentProgress(firstDeployment,
                beforeSpend < MindWarAchievementManager.WAR_SPEND_MILESTONE
                        && afterSpend >= MindWarAchievementManager.WAR_SPEND_MILESTONE,
                beforeRecent < MindWarAchievementManager.MASS_DEPLOYMENT_THRESHOLD
                        && afterRecent >= MindWarAchievementManager.MASS_DEPLOYMENT_THRESHOLD);
    }

    /** Records deployed units toward the mass-deployment milestone only. */
    public boolean recordMassDeployment(UUID firstMindId, UUID secondMindId, long campaignStartTick,
                                        UUID sourceMindId, int unitCount, long now) {
        // Same checks as recordWarDeployment; spend and deploymentStarted are left unchanged here.
        if (!validWarPair(firstMindId, secondMindId) || sourceMindId == null || unitCount <= 0
                || !(sourceMindId.equals(firstMindId) || sourceMindId.equals(secondMindId))) {
            return false;
        }
        WarProgress progress = ensureWarProgress(firstMindId, secondMindId, campaignStartTick);
        List<Long> recent = recentDeploymentTicks(progress, sourceMindId);
        int before = pruneRecentDeploymentTicks(recent, now);
        appendDeploymentTicks(recent, unitCount, Math.max(0L, now));
        int after = pruneRecentDeploymentTicks(recent, now);
        m_77762_();
        return before < MindWarAchievementManager.MASS_DEPLOYMENT_THRESHOLD
                && after >= MindWarAchievementManager.MASS_DEPLOYMENT_THRESHOLD;
    }

    public MindWarAchievementRules.ReversalState getReversalState(UUID firstMindId,
            UUID secondMindId, long campaignStartTick) {
        // Returns null when no record matches this exact campaign start, so a state armed in an
        // earlier campaign is not reported.
        WarProgress progress = currentWarProgress(firstMindId, secondMindId, campaignStartTick);
        return progress == null || progress.reversalArmedMindId == null
                ? null
                : new MindWarAchievementRules.ReversalState(progress.reversalArmedMindId,
                        progress.reversalArmedTick);
    }

    public void setReversalState(UUID firstMindId, UUID secondMindId, long campaignStartTick,
            MindWarAchievementRules.ReversalState state) {
        // Unlike getReversalState, this creates a record for the campaign if needed, replacing one
        // kept for an older start tick.
        if (!validWarPair(firstMindId, secondMindId)) return;
        WarProgress progress = ensureWarProgress(firstMindId, secondMindId, campaignStartTick);
        UUID nextMind = state == null ? null : state.armedMindId();
        // A mind outside the pair is treated the same as clearing the state.
        if (nextMind != null && !nextMind.equals(progress.firstMindId)
                && !nextMind.equals(progress.secondMindId)) {
            nextMind = null;
        }
        // A cleared state always stores tick 0, so clearing an already clear state is detected as
        // no change below.
        long nextTick = nextMind == null || state == null
                ? 0L : Math.max(0L, state.armedTick());
        boolean sameMind = progress.reversalArmedMindId == null
                ? nextMind == null
                : progress.reversalArmedMindId.equals(nextMind);
        // Returns when mind and tick both already match, so m_77762_ runs only on a real change.
        if (sameMind && progress.reversalArmedTick == nextTick) return;
        progress.reversalArmedMindId = nextMind;
        progress.reversalArmedTick = nextTick;
        m_77762_();
    }

    /**
     * Keeps a war record only when an active campaign has the same pair key and the same start
     * tick; a null list drops every record.
     */
    public void retainWarProgress(List<WarCampaignRecord> activeCampaigns) {
        Map<String, Long> active = new HashMap<>();
        if (activeCampaigns != null) {
            for (WarCampaignRecord campaign : activeCampaigns) {
                if (campaign == null) continue;
                String key = warPairKey(campaign.firstMindId(), campaign.secondMindId());
                // Campaigns whose minds are null or identical give a blank key and keep nothing.
                if (!key.isBlank()) active.put(key, campaign.startTick());
            }
        }
        boolean changed = warProgressByPair.entrySet().removeIf(entry -> {
            Long start = active.get(entry.getKey());
            return start == null || start.longValue() != entry.getValue().campaignStartTick;
        });
        if (changed) m_77762_();
    }

    public void clearWarProgress(UUID firstMindId, UUID secondMindId) {
        String key = warPairKey(firstMindId, secondMindId);
        // An invalid pair gives a blank key and changes nothing.
        if (!key.isBlank() && warProgressByPair.remove(key) != null) m_77762_();
    }

    public void clearWarProgress() {
        if (warProgressByPair.isEmpty()) return;
        warProgressByPair.clear();
        m_77762_();
    }

    /**
     * Returns null for a null player or an invalid pair; otherwise orders the minds exactly as the
     * WarProgress constructor does.
     */
    private static PlayerPairKey playerPairKey(UUID playerId, UUID firstMindId, UUID secondMindId) {
        if (playerId == null || !validWarPair(firstMindId, secondMindId)) return null;
        UUID first = canonicalFirst(firstMindId, secondMindId);
        UUID second = first.equals(firstMindId) ? secondMindId : firstMindId;
        return new PlayerPairKey(playerId, first, second);
    }

    /**
     * Never returns null, so callers check the pair first; an invalid pair would otherwise be
     * stored under the blank key.
     */
    private WarProgress ensureWarProgress(UUID firstMindId, UUID secondMindId, long campaignStartTick) {
        String key = warPairKey(firstMindId, secondMindId);
        WarProgress current = warProgressByPair.get(key);
        long safeStart = Math.max(0L, campaignStartTick);
        if (current != null && current.campaignStartTick == safeStart) return current;
        WarProgress created = new WarProgress(firstMindId, secondMindId, safeStart);
        warProgressByPair.put(key, created);
        return created;
    }

    private WarProgress currentWarProgress(UUID firstMindId, UUID secondMindId, long campaignStartTick) {
        String key = warPairKey(firstMindId, secondMindId);
        if (key.isBlank()) return null;
        WarProgress current = warProgressByPair.get(key);
        return current != null && current.campaignStartTick == Math.max(0L, campaignStartTick)
                ? current : null;
    }

    private static boolean validWarPair(UUID firstMindId, UUID secondMindId) {
        return firstMindId != null && secondMindId != null && !firstMindId.equals(secondMindId);
    }

    private static String warPairKey(UUID firstMindId, UUID secondMindId) {
        // Invalid pairs map to the blank string, which callers test with isBlank.
        return validWarPair(firstMindId, secondMindId) ? MindConflictRules.pairKey(firstMindId, secondMindId) : "";
    }

    /**
     * Orders by the string form of the ids; equal strings pick the first argument. Both arguments
     * must be non-null.
     */
    private static UUID canonicalFirst(UUID firstMindId, UUID secondMindId) {
        return firstMindId.toString().compareTo(secondMindId.toString()) <= 0
                ? firstMindId : secondMindId;
    }

    private static int spend(WarProgress progress, UUID mindId) {
        // Any mind other than firstMindId reads the second side, so callers must pass one of the
        // pair's minds.
        return progress.firstMindId.equals(mindId) ? progress.firstSpend : progress.secondSpend;
    }

    private static void setSpend(WarProgress progress, UUID mindId, int value) {
        int safe = Math.max(0, Math.min(1000, value));
        if (progress.firstMindId.equals(mindId)) {
            progress.firstSpend = safe;
        } else {
            progress.secondSpend = safe;
        }
    }

    private static List<Long> recentDeploymentTicks(WarProgress progress, UUID mindId) {
        return progress.firstMindId.equals(mindId)
                ? progress.firstRecentDeploymentTicks
                : progress.secondRecentDeploymentTicks;
    }

    /**
     * Window start is now minus MASS_DEPLOYMENT_WINDOW_TICKS, held at 0 for early ticks; ticks
     * outside [cutoff, now] are removed before the size is returned.
     */
    private static int pruneRecentDeploymentTicks(List<Long> recent, long now) {
        long safeNow = Math.max(0L, now);
        long cutoff = safeNow > MindWarAchievementManager.MASS_DEPLOYMENT_WINDOW_TICKS
                ? safeNow - MindWarAchievementManager.MASS_DEPLOYMENT_WINDOW_TICKS : 0L;
        recent.removeIf(tick -> tick == null || tick < cutoff || tick > safeNow);
        trimRecentDeploymentTicks(recent);
        return recent.size();
    }

    private static void appendDeploymentTicks(List<Long> recent, int count, long now) {
        // Counts below 0 add nothing and counts above the cap add exactly
        // MAX_RECENT_DEPLOYMENT_TICKS entries.
        int safeCount = Math.max(0, Math.min(MAX_RECENT_DEPLOYMENT_TICKS, count));
        for (int i = 0; i < safeCount; i++) {
            recent.add(now);
        }
        trimRecentDeploymentTicks(recent);
    }

    /**
     * Negative entries are skipped, and sorting ascending before trimming keeps the newest ticks.
     */
    private static void restoreRecentDeploymentTicks(long[] stored, List<Long> target) {
        if (stored == null || target == null) return;
        for (long tick : stored) {
            if (tick >= 0L) target.add(tick);
        }
        target.sort(Long::compareTo);
        trimRecentDeploymentTicks(target);
    }

    private static long[] recentTicksArray(List<Long> recent) {
        // Copies the list in its current order, which load sorts again on restore.
        long[] values = new long[recent.size()];
        for (int i = 0; i < recent.size(); i++) {
            values[i] = recent.get(i);
        }
        return values;
    }

    /**
     * Removes from the front, which holds the earliest ticks since new ticks are appended at now
     * after later ones were pruned.
     */
    private static void trimRecentDeploymentTicks(List<Long> recent) {
        while (recent.size() > MAX_RECENT_DEPLOYMENT_TICKS) {
            recent.remove(0);
        }
    }

    /**
     * Evicts from the head of insertion order, the least recently written marker, until the size
     * is within MAX_INFECTION_GENERATION_MARKERS.
     */
    private void trimInfectionGenerations() {
        while (infectionGenerations.size() > MAX_INFECTION_GENERATION_MARKERS) {
            UUID oldest = infectionGenerations.keySet().iterator().next();
            infectionGenerations.remove(oldest);
        }
    }
}
