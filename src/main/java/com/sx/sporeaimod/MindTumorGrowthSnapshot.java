/*
 * Estimates the ticks left before the soonest living HiveTumor of a mind matures. It reads Spore's
 * synced growth value and its configured timer through reflection. remainingTicks scans every
 * entity in every level. readNativeGrowth passes growth, timer and the tumor's tick age to
 * MindTumorMaturationRules.remainingTicks.
 */
package com.sx.sporeaimod;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/** Reads the Spore HiveTumor growth data through reflection. */
public final class MindTumorGrowthSnapshot {
    private MindTumorGrowthSnapshot() {}

    /**
     * Returns -1 when an argument is null, when no tumor of the mind exists, or when no tumor's
     * growth could be read. Negative results for single tumors are ignored rather than taken as
     * the minimum.
     */
    public static long remainingTicks(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) return -1L;
        long earliest = Long.MAX_VALUE;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!entity.m_6084_()
                    || !MindIdentityManager.isHiveTumor(entity)
                    || !mindId.equals(MindAffiliationManager.getAffiliatedMindId(entity))) continue;
                long remaining = readNativeGrowth(entity);
                if (remaining >= 0L) earliest = Math.min(earliest, remaining);
            }
        }
        return earliest == Long.MAX_VALUE ? -1L : earliest;
    }

    /**
     * A failure in reflection, linkage or at runtime, such as the Spore classes being absent,
     * yields -1 instead of propagating.
     */
    private static long readNativeGrowth(Entity tumor) {
        try {
            Class<?> type = Class.forName("com.Harbinger.Spore.Sentities.Organoids.HiveTumor");
            Field growthField = type.getDeclaredField("GROWTH");
            growthField.setAccessible(true);
            @SuppressWarnings("unchecked")
            EntityDataAccessor<Integer> growthKey = (EntityDataAccessor<Integer>) growthField.get(null);
            int growth = tumor.m_20088_().m_135370_(growthKey);
            Object config = Class.forName("com.Harbinger.Spore.Core.SConfig").getField("SERVER").get(null);
            Object timer = config.getClass().getField("htumor_timer").get(config);
            // The config entry is unwrapped through its get method. A value that is not a Number
            // yields -1.
            Object configured = timer.getClass().getMethod("get").invoke(timer);
            if (!(configured instanceof Number number)) return -1L;
            // The tumor's tick count serves as its age.
            return MindTumorMaturationRules.remainingTicks(growth, number.intValue(), tumor.f_19797_);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return -1L;
        }
    }
}
