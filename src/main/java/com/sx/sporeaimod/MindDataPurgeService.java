/*
 * Deletes everything held about one archived mind. It refuses null arguments or a mind that is not
 * archived, then clears in-memory caches and chat listeners and wipes the mind's records from each
 * saved-data store. After that it discards the mind's entities in every level and removes the
 * archive entry last. Because that entry goes last, a call that stops partway still passes the
 * isArchived check on a later call.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class MindDataPurgeService {
    private MindDataPurgeService() {
    }

    public static boolean purgeArchivedMind(ServerLevel anyLevel, UUID mindId) {
        if (anyLevel == null || mindId == null) {
            return false;
        }
        MinecraftServer server = anyLevel.m_7654_();
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData worldData = MultiMindWorldData.get(server.m_129783_());
        // Only archived minds may be purged; any other mind returns false with nothing touched.
        if (!worldData.isArchived(mindId)) {
            return false;
        }

        WarCommandServerChatBridge.invalidatePendingForMind(mindId);
        HivemindAIController.forgetCachedMind(mindId);
        MindAttentionTracker.global().clearMind(mindId);
        MindRelationChatListener.clearMind(server, mindId);
        MindRelationContextCache.clearMind(mindId);
        hive.purgeMindPrivateData(mindId);
        MindAIAccessWorldData.get(anyLevel.m_7654_().m_129783_()).purgeMind(mindId);
        MindPersonalitySavedData.get(server.m_129783_()).purgeMind(mindId);
        MindAchievementWorldData.get(server.m_129783_()).clearInfectionGenerationProgress(mindId);
        // Relations, war state and lineage are cleared from the same world data that holds the
        // archive, while the world rebirth origin is anonymized rather than deleted.
        worldData.clearRelationsFor(mindId);
        worldData.clearWarCampaignsFor(mindId);
        worldData.removeWarTheaterStateFor(mindId);
        worldData.removeLineageForMind(mindId);
        worldData.anonymizeWorldRebirthOrigin(mindId);
        MindLineageManager.orphanAffiliatedUnits(server.m_129783_(), mindId);
        for (ServerLevel level : server.m_129785_()) {
            // Matches are gathered first and discarded afterwards, so the loop never removes
            // entities from the collection it is still walking.
            List<Entity> toDiscard = new ArrayList<>();
            for (Entity entity : level.m_8583_()) {
                if (MindIdentityManager.isMindEntity(entity) && mindId.equals(MindIdentityManager.peekMindId(entity))) {
                    toDiscard.add(entity);
                }
            }
            for (Entity entity : toDiscard) {
                entity.m_146870_();
            }
        }
        worldData.removeArchive(mindId);
        return true;
    }
}
