/*
 * Formats the player-facing text for War Core raid dispatches and decides whether a mind may start
 * another raid. A denied or failed dispatch becomes a nested translatable message. A raid's end is
 * announced once per task id to the source mind's players and logged. The set of announced ids is
 * static state shared by ended, retain and clear, so callers prune it with retain or reset it with
 * clear.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Presentation-only feedback for asynchronous War Core dispatches.
 */
public final class WarDispatchFeedback {
    private WarDispatchFeedback() {}

    /**
     * The reason key and arguments come from the result, so the text is built from translation
     * keys rather than fixed wording.
     */
    public static Component message(WarDispatchResult result) {
        return Component.m_237110_("spore_ai.dispatch.failed",
                Component.m_237110_("spore_ai.dispatch.reason." + result.reason(),
                        result.arguments().toArray()));
    }

    // Task ids whose end has already been announced, so each ending is reported once.
    private static final Set<UUID> NOTIFIED = new HashSet<>();

    static void clear() {
        NOTIFIED.clear();
    }

    /**
     * Drops announced ids whose task is no longer in the given collection, so the set stays within
     * the live raid list.
     */
    static void retain(Collection<WarCoreRaidRecord> tasks) {
        NOTIFIED.retainAll(tasks.stream().map(WarCoreRaidRecord::taskId).toList());
    }

    static void ended(ServerLevel level,
                      WarCoreRaidRecord task, WarCoreRaidEndReason reason) {
        // Set.add returns false for an id already present, so a second call for the same task
        // neither messages players nor logs.
        if (!NOTIFIED.add(task.taskId())) return;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        MutableComponent message = Component.m_237110_("spore_ai.dispatch.ended",
                hive.getMindName(task.sourceMindId()),
                hive.getMindName(task.targetMindId()),
                Component.m_237115_("spore_ai.core_raid.reason." + reason.name()),
                task.members().size(), task.charged());
        for (ServerPlayer player
                : level.m_7654_().m_6846_().m_11314_()) {
            // Recipients are players whose active mind is the source mind, plus that mind's
            // favored player; each is messaged at most once.
            if (task.sourceMindId().equals(hive.getActiveMind(player.m_20148_()))
                    || player.m_20148_().equals(hive.getFavoredPlayer(task.sourceMindId())))
                player.m_213846_(message);
        }
        // Logged even when no player is online to receive the message.
        LogUtils.getLogger().info(
                "[CoreRaid] ended task={} source={} target={} reason={} members={} charged={}",
                task.taskId(), task.sourceMindId(), task.targetMindId(), reason,
                task.members().size(), task.charged());
    }

    /**
     * Checks run in order: an active raid from this source is "pending", then its cooldown, then
     * the global cap, then the record limit.
     */
    static WarDispatchResult availability(MultiMindWorldData state, UUID source,
                                          long now, int cap) {
        WarCoreRaidRecord prior = state.getWarCoreRaids().stream()
                .filter(t -> source.equals(t.sourceMindId())).findFirst().orElse(null);
        if (prior != null && prior.active()) return WarDispatchResult.denied("pending");
        // Remaining ticks are rounded up to whole 20-tick units, for example 21 ticks left gives
        // (21 + 19) / 20 = 2.
        if (prior != null && now < prior.cooldownUntil())
            return WarDispatchResult.denied("cooldown", (prior.cooldownUntil() - now + 19) / 20);
        long active = state.getWarCoreRaids().stream()
                .filter(WarCoreRaidRecord::active).count();
        if (active >= cap) return WarDispatchResult.denied("concurrent", active, cap);
        // A source that already has a record is never blocked by the 256-record limit.
        if (prior == null && state.getWarCoreRaids().size() >= 256)
            return WarDispatchResult.denied("records");
        return WarDispatchResult.success();
    }
}
