/*
 * Reacts to the loss of a mind's core or hive tumor by starting or falling back its native
 * recovery. onTrackedProtoDestroyed handles the mind's tracked proto: it starts recovery at the
 * proto's position and dimension, notifies the territory, repatriation, command-chat and
 * AI-controller code, and returns a CORE_DESTROYED event. The death listener sends non-canceled
 * Mob deaths to onTrackedTumorDestroyed. Only hive tumors of a mind in native tumor recovery go on
 * to fallbackNativeRecovery, which compares state before and after HiveWorldData's fallback.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindCoreLifecycleService {
    private MindCoreLifecycleService() {}

    /** A hive tumor that dies (not one that hatches) ends its mind's tumor recovery. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        // Only Mobs in a ServerLevel go on, and at the lowest priority any earlier cancel has
        // already been applied.
        if (!event.isCanceled() && event.getEntity() instanceof Mob tumor && tumor.m_9236_() instanceof ServerLevel level) {
            onTrackedTumorDestroyed(level, tumor, level.m_46467_());
        }
    }

    public static MindCoreLifecycleEvent onTrackedProtoDestroyed(ServerLevel level, Mob proto, long gameTime) {
        if (level == null || proto == null) return null;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        UUID mindId = MindIdentityManager.ensureMindId(proto);
        // Returns null for a proto that HiveWorldData does not track for this mind, so only the
        // tracked core starts recovery.
        if (mindId == null || !hive.isTrackedProto(mindId, proto)) return null;
        // The proto's m_20148_() becomes the core id recorded with the recovery and put in the
        // returned event.
        UUID coreId = proto.m_20148_();
        hive.rememberMindLocation(mindId, proto);
        hive.beginNativeRecovery(mindId, coreId, gameTime, proto.m_20183_());
        hive.setNativeRecoveryDimension(mindId, level.m_46472_().m_135782_().toString());
        MindRecoveryAchievementManager.onNativeRecoveryStarted(level, mindId, proto.m_20183_());
        WarTerritoryService.deactivateCore(level, mindId, gameTime);
        WarRepatriationRuntime.onCoreDestroyed(level, proto, mindId);
        WarCommandServerChatBridge.invalidatePendingForMind(mindId);
        HivemindAIController.invalidateLifecycleTransactions(mindId);
        // Death count, lives and respawn time are read after beginNativeRecovery, so the event
        // reports the state recovery set up.
        return new MindCoreLifecycleEvent(MindCoreLifecycleEvent.Type.CORE_DESTROYED, mindId, coreId, gameTime,
                hive.getDeathCount(mindId), hive.getRemainingLives(mindId), MindCoreLifecycleEvent.State.REMNANT_RECOVERY,
                hive.getRespawnAt(mindId));
    }

    public static boolean onTrackedTumorDestroyed(ServerLevel level, Mob tumor, long gameTime) {
        if (level == null || tumor == null || !MindIdentityManager.isHiveTumor(tumor)) return false;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        UUID mindId = MindIdentityManager.peekMindId(tumor);
        return mindId != null && hive.isNativeTumorRecovery(mindId) && fallbackNativeRecovery(level, mindId, gameTime);
    }

    public static boolean fallbackNativeRecovery(ServerLevel level, UUID mindId, long gameTime) {
        if (level == null || mindId == null) return false;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        boolean wasRecovering = hive.isNativeRecoveryActive(mindId);
        if (!wasRecovering) return false;
        // Lives and the recovery origin are read before the fallback call, so the before/after
        // comparison and the archiving use pre-fallback values.
        int livesBefore = hive.getRemainingLives(mindId);
        BlockPos recoveryOrigin = hive.getNativeRecoveryOrigin(mindId);
        hive.fallbackNativeRecovery(mindId, gameTime);
        boolean stillRecovering = hive.isNativeRecoveryActive(mindId);
        int livesAfter = hive.getRemainingLives(mindId);
        boolean permanentlyDead = hive.isPermanentlyDead(mindId);
        boolean eligible = MindRecoveryAchievementRules.fallbackEligible(wasRecovering, stillRecovering,
                livesBefore, livesAfter, permanentlyDead);
        // Archiving depends only on permanent death and runs even when fallbackEligible rejects
        // the change.
        if (permanentlyDead) MindWorldRebirthManager.archivePermanentlyDeadMind(level, mindId, recoveryOrigin);
        if (!eligible) return false;
        MindLineageManager.deactivateLineage(level, mindId);
        MindRecoveryAchievementManager.onNativeRecoveryFallback(level, mindId);
        return true;
    }
}
