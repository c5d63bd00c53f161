/*
 * Ties tumors to a mind's native recovery generation, stored in each tumor's persistent data. New
 * tumors are stamped while recovery is active, and isRetiredTumor asks
 * MindEmergencyRecoveryFenceRules.permits whether that stamp is still allowed. retire records a
 * generation as retired in HiveWorldData, deactivates the mind's lineage and discards the mind's
 * tumors stamped with that generation in every level.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class MindEmergencyRecoveryFence {
    private static final String GENERATION = "spore_ai_native_recovery_generation";

    private MindEmergencyRecoveryFence() {}

    /**
     * Stamps only when recovery is active and a generation is known; other tumors stay untagged,
     * so generation returns null for them.
     */
    public static void stampNewTumor(Entity tumor, HiveWorldData hive, UUID mindId) {
        if (!hive.isNativeRecoveryActive(mindId)) {
            return;
        }
        UUID generation = hive.getNativeRecoveryGeneration(mindId);
        if (generation != null) {
            tumor.getPersistentData().m_128362_(GENERATION, generation);
        }
    }

    public static boolean isRetiredTumor(Entity tumor) {
        // Null tumors, tumors outside a server level and unaffiliated tumors never count as
        // retired.
        if (tumor == null || !(tumor.m_9236_() instanceof ServerLevel level)) {
            return false;
        }
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(tumor);
        if (mindId == null) {
            return false;
        }
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        // An untagged tumor has a null generation, which permits rejects once the mind is fenced.
        return !MindEmergencyRecoveryFenceRules.permits(
                hive.getEmergencyRecoveryFence(mindId), generation(tumor));
    }

    public static void retire(MinecraftServer server, UUID mindId, UUID recoveryGeneration) {
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        hive.retireEmergencyRecoveryGeneration(mindId, recoveryGeneration);
        MultiMindWorldData.get(server.m_129783_()).deactivateLineageForMind(mindId);
        // Tumors from all levels are collected into one list and discarded only after every scan
        // is done.
        List<Entity> retired = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (MindIdentityManager.isHiveTumor(entity)
                        && mindId.equals(MindAffiliationManager.getAffiliatedMindId(entity))
                        && MindEmergencyRecoveryFenceRules.sameGeneration(
                        recoveryGeneration, generation(entity))) {
                    retired.add(entity);
                }
            }
        }
        retired.forEach(Entity::m_146870_);
    }

    private static UUID generation(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        return tag.m_128403_(GENERATION) ? tag.m_128342_(GENERATION) : null;
    }
}
