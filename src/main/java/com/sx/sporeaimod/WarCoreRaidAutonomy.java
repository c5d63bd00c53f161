/*
 * Tracks, for each side of every war campaign, whether its enemy has looked weak long enough for
 * an autonomous core raid. tick samples at most once per 20 ticks. Each pass it walks campaigns in
 * campaign-id order, keeps one weakness window per source/target pair, feeds each window a
 * weak-or-not sample and drops pairs that were not sampled. ready repeats the same checks against
 * fresh data and also needs the window to report stable weakness. With war AI strategy off, tick
 * itself requests a raid for each ready pair, and the invalidate methods reset windows from
 * outside.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * Server-side sampler of per-side enemy weakness windows for autonomous core raids.
 */
public final class WarCoreRaidAutonomy {
    /**
     * Ordered pair: each campaign yields two keys, one for each side acting as source.
     */
    private record Key(UUID source, UUID target) {}
    /**
     * The campaign record is compared by reference, so a replaced record starts a new window even
     * if its contents are equal.
     */
    private record Window(WarCampaignRecord campaign, WarCoreRaidWeakness weakness) {}

    /**
     * Insertion order makes the fallback raid loop visit pairs in the order they were first added.
     */
    private static final Map<Key, Window> WINDOWS = new LinkedHashMap<>();
    /**
     * -1 means no sample yet, which makes the next tick sample at once.
     */
    private static long lastSampleTick = -1L;
    /**
     * Tuning the windows were sampled under. It is null after clear, so the next tick sees a
     * change, clears again and then stores the new value.
     */
    private static WarCoreRaidRules.Tuning tuning;

    private WarCoreRaidAutonomy() {
    }

    public static void clear() {
        WINDOWS.clear();
        lastSampleTick = -1L;
        tuning = null;
    }

    /**
     * Matches on source only, across all of that mind's campaigns; a null mind matches nothing
     * because UUID.equals(null) is false.
     */
    public static void invalidateSource(UUID mind, long now) {
        for (var e : WINDOWS.entrySet()) {
            if (e.getKey().source().equals(mind)) {
                e.getValue().weakness().invalidate(now);
            }
        }
    }

    /**
     * Narrower than invalidateSource: the window must have this source, and its pair must map
     * through campaignIdFor to the given campaign id.
     */
    static void invalidateSide(UUID campaign, UUID source, long now) {
        for (var e : WINDOWS.entrySet()) {
            if (e.getKey().source().equals(source)
                    && WarStrategyFactRules.campaignIdFor(
                        e.getKey().source(), e.getKey().target()).equals(campaign)) {
                e.getValue().weakness().invalidate(now);
            }
        }
    }

    /**
     * No caller time is given, so the last sample tick is used, which is -1 before any sample.
     */
    static void invalidateTarget(UUID mind) {
        if (mind == null) {
            return;
        }
        for (var e : WINDOWS.entrySet()) {
            if (e.getKey().target().equals(mind)) {
                e.getValue().weakness().invalidate(lastSampleTick);
            }
        }
    }

    public static void tick(MinecraftServer server) {
        if (server == null || !server.m_18695_()) {
            return;
        }
        // One clock drives throttling, sampling and order lookups for the whole pass.
        long now = server.m_129783_().m_46467_();
        var current = WarCoreRaidConfig.snapshot().startTuning();
        // Changed tuning means the windows were sampled against old thresholds, and time running
        // backwards would break window durations; either way all windows restart.
        if (!current.equals(tuning) || now < lastSampleTick) {
            clear();
            tuning = current;
        }
        // Clearing on every disabled tick means nothing stale is ready once the feature is
        // re-enabled.
        if (!current.enabled()
                || !HiveConfig.ENABLE_STRATEGIC_WAR_THEATER.get()) {
            clear();
            return;
        }
        // Example: after a sample at 100, tick 119 is skipped and tick 120 samples.
        if (lastSampleTick >= 0L && now - lastSampleTick < 20L) {
            return;
        }
        lastSampleTick = now;

        var state = MultiMindWorldData.get(server.m_129783_());
        var hive = HiveWorldData.get(server.m_129783_());
        var census = MindArmyCensusData.get(server.m_129783_());
        HashSet<Key> seen = new HashSet<>();

        // Strength lookups are cached per target for this tick only.
        var campaigns = new ArrayList<>(state.getAllWarCampaigns());
        // Sorting gives a stable order, so once the 256-pair cap is reached the same campaigns are
        // sampled on each pass.
        campaigns.sort(Comparator.comparing(c ->
            WarStrategyFactRules.campaignIdFor(c.firstMindId(), c.secondMindId())));
        HashMap<UUID, MindArmyStrength.Snapshot> strengths = new HashMap<>();
        for (WarCampaignRecord campaign : campaigns) {
            for (UUID source : List.of(campaign.firstMindId(), campaign.secondMindId())) {
                // 256 pairs is 128 campaigns. The break only ends the inner loop, but every later
                // source hits it at once, and unsampled pairs are then pruned by the retainAll
                // below.
                if (seen.size() >= 256) {
                    break;
                }
                UUID target = source.equals(campaign.firstMindId())
                    ? campaign.secondMindId() : campaign.firstMindId();
                Key key = new Key(source, target);
                seen.add(key);
                var old = WINDOWS.get(key);
                // Reference check: a new campaign record for the pair discards the accumulated
                // window.
                if (old == null || old.campaign() != campaign) {
                    WINDOWS.put(key, new Window(campaign, new WarCoreRaidWeakness()));
                }
                var force = strengths.computeIfAbsent(target, id -> census.strength(id, state));
                // A player order for this source in the campaign blocks autonomy. Thresholds are
                // inclusive: with weakStrength 6, a complete strength of 6 counts as weak and 7
                // does not, and a negative nutrient balance never counts.
                boolean weak = state.getWarPlayerOrder(
                    WarStrategyFactRules.campaignIdFor(source, target), source, now) == null
                    && force.complete()
                    && force.strength() <= current.weakStrength()
                    && hive.getMindInfectionPoints(target) >= 0
                    && hive.getMindInfectionPoints(target) <= current.weakNutrients()
                    && WarCoreRaidService.live(hive, state, source)
                    && WarCoreRaidService.live(hive, state, target)
                    && WarCoreRaidService.conflict(state, source, target)
                    && !WarCoreRaidService.protectedPair(hive, state, source, target, now);
                // Re-read after the put above, which may have replaced the window.
                WINDOWS.get(key).weakness().sample(now, weak);
            }
        }
        // Drops windows for campaigns that no longer exist and for pairs past the cap.
        WINDOWS.keySet().retainAll(seen);

        if (!HiveConfig.ENABLE_WAR_AI_STRATEGY.get()) {
            // Without AI strategy, request a raid directly for every ready window.
            for (Key key : List.copyOf(WINDOWS.keySet())) {
                // Iterates a copy of the keys and passes now as the decision tick.
                if (ready(server, key.source(), key.target(), now)) {
                    WarCoreRaidService.requestAutonomous(
                        server, key.source(), key.target(), now);
                }
            }
        }
    }

    /**
     * True only when the sampled window is current and stable for weaknessStableTicks, and every
     * weakness condition still holds against fresh census and hive data.
     */
    public static boolean ready(
        MinecraftServer server,
        UUID source,
        UUID target,
        long decisionTick
    ) {
        if (server == null || !server.m_18695_() || source == null
                || target == null || !HiveConfig.ENABLE_STRATEGIC_WAR_THEATER.get()) {
            return false;
        }
        var entry = WINDOWS.get(new Key(source, target));
        var state = MultiMindWorldData.get(server.m_129783_());
        var current = WarCoreRaidConfig.snapshot().startTuning();
        long now = server.m_129783_().m_46467_();
        if (state.getWarPlayerOrder(
                WarStrategyFactRules.campaignIdFor(source, target),
                source,
                now) != null) {
            return false;
        }
        // The window is stale if the pair's campaign record was replaced since sampling or the
        // tuning changed since the last tick.
        if (entry == null || entry.campaign()
                != state.getWarCampaign(source, target)
                || !current.equals(tuning)) {
            return false;
        }
        if (!entry.weakness().ready(now, current.weaknessStableTicks(), decisionTick)) {
            return false;
        }
        var hive = HiveWorldData.get(server.m_129783_());
        // Start-time freshness check.
        var strength = MindArmyCensusData.get(server.m_129783_())
            .strength(target, state);
        // Unlike tick, strength is read uncached here and enabled is checked again; the thresholds
        // are the same inclusive ones.
        return current.enabled()
            && strength.complete()
            && strength.strength() <= current.weakStrength()
            && hive.getMindInfectionPoints(target) >= 0
            && hive.getMindInfectionPoints(target) <= current.weakNutrients()
            && WarCoreRaidService.live(hive, state, source)
            && WarCoreRaidService.live(hive, state, target)
            && WarCoreRaidService.conflict(state, source, target)
            && !WarCoreRaidService.protectedPair(hive, state, source, target, now);
    }
}
