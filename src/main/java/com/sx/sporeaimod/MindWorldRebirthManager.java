/*
 * Archives a permanently dead mind and, when the rebirth settings allow, books a delayed ticket
 * for a brand-new world mind, which a server tick handler later redeems.
 * archivePermanentlyDeadMind updates the hive and multi-mind data kept on the overworld, drops
 * cached and AI routing state, unbinds players, then stores a ticket with a due game time, origin
 * dimension and position. Every 200 server ticks, onServerTick clears AI runtimes of archived or
 * dead minds. If rebirth is switched off it discards all tickets; otherwise it tries each due
 * ticket, completing it only at capacity or after a fresh mind id is created.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.MindAIRoutingRuntime;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 世界级心智降生：旧心智永久死亡后，按配置延迟生成一个全新的世界心智。
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindWorldRebirthManager {
    private MindWorldRebirthManager() {
    }

    /**
     * Does nothing for a null level or id. The mind is marked dead and archived before the living
     * count is taken, so the old mind is never counted as alive when deciding whether to book a
     * ticket.
     */
    public static void archivePermanentlyDeadMind(ServerLevel level, UUID mindId, BlockPos lastKnownCorePos) {
        if (level == null || mindId == null) {
            return;
        }
        MinecraftServer server = level.m_7654_();
        HiveWorldData hiveData = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multiMindData = MultiMindWorldData.get(server.m_129783_());
        hiveData.markMindPermanentlyDead(mindId);
        multiMindData.archiveMind(mindId);
        multiMindData.markWorldHasSeenMind();
        MindLineageManager.deactivateLineage(level, mindId);
        HivemindAIController.forgetCachedMind(mindId);
        if (MindLifecycleRules.shouldSuspendIndependentAI(hiveData.isPermanentlyDead(mindId))) {
            // 永久死亡时清除该心智的 AI 路由运行时状态。
            MindAIRoutingRuntime.global().clear(mindId);
        }

        // 解除旧心的玩家绑定，并将这些玩家标记为已断开。
        Set<UUID> detachedPlayers = hiveData.clearActiveMindBindingsFor(mindId);
        for (UUID playerId : detachedPlayers) {
            multiMindData.markPlayerDisconnected(playerId);
        }

        boolean switchEnabled = worldRebirthEnabled();
        MindLifecycleRules.WorldRebirthMode mode = worldRebirthMode();
        boolean hasLivingLikeMind = countExistingMinds(hiveData, multiMindData) > 0;
        if (!MindLifecycleRules.shouldCreateWorldRebirthTicket(switchEnabled, hasLivingLikeMind, mode)) {
            return;
        }
        // Minutes become ticks at 20 per second, with a floor of one tick: the default 20 minutes
        // gives 20 × 60 × 20 = 24000 ticks, while 0 minutes still gives a delay of 1.
        long delayTicks = Math.max(1L, (long) (worldRebirthMinutes() * 60.0D * 20.0D));
        // The dimension id is stored as a string for a later lookup; without a known core position
        // the level's spawn position becomes the origin.
        multiMindData.scheduleWorldRebirth(mindId, level.m_46467_() + delayTicks, level.m_46472_().m_135782_().toString(), lastKnownCorePos == null ? level.m_220360_() : lastKnownCorePos);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so the work runs once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Throttles the scan to one pass every 200 server ticks, which is 10 seconds at 20 ticks
        // per second.
        if (server == null || server.m_129921_() % 200 != 0) {
            return;
        }
        HiveWorldData hiveData = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multiMindData = MultiMindWorldData.get(server.m_129783_());
        suspendArchivedAIRuntimes(hiveData, multiMindData);
        // 开关关闭时不再执行重生，并清除所有重生票据。
        if (!worldRebirthEnabled()) {
            multiMindData.clearWorldRebirthTickets();
            return;
        }
        long now = server.m_129783_().m_46467_();
        // Count, capacity and mode are re-read for each due ticket, because a successful spawn
        // earlier in the loop raises the existing count seen by the next ticket.
        for (MultiMindWorldData.WorldRebirthTicket ticket : multiMindData.getDueWorldRebirthTickets(now)) {
            int existingMinds = countExistingMinds(hiveData, multiMindData);
            int capacity = HiveConfig.MAX_MIND_COUNT.get();
            MindLifecycleRules.WorldRebirthMode configuredMode = worldRebirthMode();
            // At capacity the ticket is consumed without spawning, so it is never retried; for
            // example, MAX_MIND_COUNT 3 with three living minds ends it here.
            if (existingMinds >= capacity) {
                multiMindData.completeWorldRebirth(ticket.ticketId());
                continue;
            }
            // When the rules refuse, the ticket stays pending and is checked again on a later
            // pass.
            if (!MindLifecycleRules.shouldSpawnTicket(true, configuredMode, existingMinds, capacity)) {
                continue;
            }
            // An unparsable or unknown origin dimension falls back to the overworld, but the
            // stored origin position is kept.
            ServerLevel targetLevel = resolveLevel(server, ticket.originDimension());
            if (targetLevel == null) {
                targetLevel = server.m_129783_();
            }
            Mob core = HiveBrain.INSTANCE.summonNewWorldMind(targetLevel, ticket.origin(), ticket.originMindId());
            // A failed summon leaves the ticket pending for a retry on the next pass.
            if (core == null) {
                continue;
            }
            UUID newMindId = MindIdentityManager.ensureMindId(core);
            if (!MindLifecycleRules.isNewWorldMindId(ticket.originMindId(), newMindId)) {
                // 新心智 ID 不合规时销毁该核心，绝不把新心误判为旧心复活。
                core.m_146870_();
                continue;
            }
            // 清除新心智 ID 上可能残留的 AI 路由状态。
            MindAIRoutingRuntime.global().clear(newMindId);
            // The ticket is completed only after the new id passes the check; the system message
            // is then sent to every player.
            multiMindData.completeWorldRebirth(ticket.ticketId());
            server.m_6846_().m_240416_(Component.m_237113_("§8[系统] 世界孕育出了一个全新的蜂巢心智 §7#" + MindIdentityManager.shortId(newMindId) + "§8；它不是任何死亡心智的复活。新的世界心智默认继承服务器全局 AI。"), false);
        }
    }

    /**
     * Runs on every pass, even when rebirth is off, so routing state for archived or dead minds is
     * cleared again each time, not only at the moment of death.
     */
    private static void suspendArchivedAIRuntimes(HiveWorldData hiveData, MultiMindWorldData multiMindData) {
        for (UUID mindId : hiveData.getKnownMindIds()) {
            if (multiMindData.isArchived(mindId) || MindLifecycleRules.shouldSuspendIndependentAI(hiveData.isPermanentlyDead(mindId))) {
                // 归档或永久死亡心智的 AI 运行时状态需要清除。
                MindAIRoutingRuntime.global().clear(mindId);
            }
        }
    }

    /**
     * Counts known minds that are neither archived nor permanently dead; both flags are checked
     * because they live in separate data stores.
     */
    private static int countExistingMinds(HiveWorldData hiveData, MultiMindWorldData multiMindData) {
        int count = 0;
        for (UUID mindId : hiveData.getKnownMindIds()) {
            if (!multiMindData.isArchived(mindId) && !hiveData.isPermanentlyDead(mindId)) {
                count++;
            }
        }
        return count;
    }

    private static ServerLevel resolveLevel(MinecraftServer server, String dimension) {
        // A malformed string yields null here, and a dimension the server lacks yields null from
        // the lookup; in both cases the caller falls back to the overworld.
        ResourceLocation dimensionId = ResourceLocation.m_135820_(dimension);
        if (dimensionId == null) {
            return null;
        }
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimensionId));
    }

    private static boolean worldRebirthEnabled() {
        // A null config entry counts as enabled.
        return MultiMindConfig.ENABLE_WORLD_MIND_REBIRTH == null || MultiMindConfig.ENABLE_WORLD_MIND_REBIRTH.get();
    }

    private static MindLifecycleRules.WorldRebirthMode worldRebirthMode() {
        // Falls back to REPLACE_PERMADEAD when the config entry is null.
        return MultiMindConfig.WORLD_MIND_REBIRTH_MODE == null ? MindLifecycleRules.WorldRebirthMode.REPLACE_PERMADEAD : MultiMindConfig.WORLD_MIND_REBIRTH_MODE.get();
    }

    private static double worldRebirthMinutes() {
        double current = MultiMindConfig.WORLD_MIND_REBIRTH_MINUTES == null ? 20.0D : MultiMindConfig.WORLD_MIND_REBIRTH_MINUTES.get();
        if (HiveConfig.PERMADEATH_REBIRTH_MINUTES == null) {
            return current;
        }
        double legacy = HiveConfig.PERMADEATH_REBIRTH_MINUTES.get();
        // HiveConfig.PERMADEATH_REBIRTH_MINUTES wins only when the multi-mind value still equals
        // the 20-minute default and the other one differs: 20 and 30 give 30, while 15 and 30 give
        // 15.
        if (Double.compare(current, 20.0D) == 0 && Double.compare(legacy, 20.0D) != 0) {
            return legacy;
        }
        return current;
    }
}
