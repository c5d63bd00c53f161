/*
 * Turns the loss of spore brain-remnant blocks into lineage updates for minds in native recovery
 * that is not tumor recovery. captureBreakCandidate records a block in PENDING with the mind id
 * read from its lineage at that moment. commitConfirmedRemovals later drains PENDING, consumes the
 * lineage of blocks that really stopped being remnants, and falls back the mind's native recovery
 * when too few same-generation remnants remain. reconcileLoadedRemnants scans active lineage
 * records for the same consumption and leaves the fallback decision to
 * MindRemnantReconciliationRules.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class MindBrainRemnantDestructionTracker {

    private record PendingKey(ResourceKey<Level> dimensionKey, BlockPos pos) {}

    private record PendingBreak(ResourceKey<Level> dimensionKey, BlockPos pos, UUID mindId) {}

    /**
     * Keyed by dimension and position, so capturing the same block twice keeps one entry, the
     * later one. Insertion order decides commit order.
     */
    private static final Map<PendingKey, PendingBreak> PENDING = new LinkedHashMap<>();

    private MindBrainRemnantDestructionTracker() {}

    /**
     * Records an exact candidate; only commit proves whether the block became
     * something else. The mind id is decided at capture time.
     */
    public static void captureBreakCandidate(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null || !level.m_46805_(pos) || !isBrainRemnant(level, pos)) return;
        String dimension = level.m_46472_().m_135782_().toString();
        MultiMindWorldData mmw = MultiMindWorldData.get(level.m_7654_().m_129783_());
        var lineage = mmw.getLineage(dimension, pos);
        if (lineage == null || !lineage.active()) return;
        UUID mindId = lineage.mindId();
        HiveWorldData hw = HiveWorldData.get(level.m_7654_().m_129783_());
        // Only minds in native recovery that is not tumor recovery are tracked. Commit repeats
        // this check, because the state can change before the block is confirmed gone.
        if (!hw.isNativeRecoveryActive(mindId) || hw.isNativeTumorRecovery(mindId)) return;
        BlockPos exact = pos.m_7949_();
        PENDING.put(new PendingKey(level.m_46472_(), exact),
                new PendingBreak(level.m_46472_(), exact, mindId));
    }

    /**
     * Commits captured candidates whose block is no longer a brain remnant; the
     * lineage must still belong to the mind id read at capture time.
     */
    public static void commitConfirmedRemovals(MinecraftServer server) {
        if (server == null || PENDING.isEmpty()) return;
        // Copying and then clearing before the loop means each candidate is tried once. One
        // captured while this runs waits for the next commit, and a skipped one is dropped.
        var candidates = new ArrayList<>(PENDING.values());
        PENDING.clear();
        for (PendingBreak candidate : candidates) {
            ServerLevel level = server.m_129880_(candidate.dimensionKey());
            if (level == null || !level.m_46805_(candidate.pos()) || isBrainRemnant(level, candidate.pos())) continue;
            String dimension = level.m_46472_().m_135782_().toString();
            UUID mindId = candidate.mindId();
            MultiMindWorldData mmw = MultiMindWorldData.get(server.m_129783_());
            var lineage = mmw.getLineage(dimension, candidate.pos());
            if (lineage == null || !mindId.equals(lineage.mindId()) || !lineage.active()) continue;
            HiveWorldData hw = HiveWorldData.get(server.m_129783_());
            if (!hw.isNativeRecoveryActive(mindId) || hw.isNativeTumorRecovery(mindId)) continue;
            int observedDeath = lineage.generation();
            boolean consumed = mmw.consumeLineage(dimension, candidate.pos(), mindId) != null;
            // The lineage is consumed before the generation check, so a record from an older death
            // is removed without causing a fallback. For example, generation 2 with a death count
            // of 3 is consumed and then skipped.
            if (!consumed || observedDeath != hw.getDeathCount(mindId)) continue;
            boolean loadedOthersRemain = mmw.hasActiveLineageForMind(mindId);
            int sameGenerationCount = mmw.countActiveLineageForMindGeneration(mindId, observedDeath);
            // Fallback is avoided only when other active lineage remains and at least
            // NATIVE_TUMOR_MINIMUM_REMNANTS of it belongs to the observed generation. If either
            // condition fails, recovery falls back.
            if (loadedOthersRemain && sameGenerationCount >= MindLineageManager.NATIVE_TUMOR_MINIMUM_REMNANTS) continue;

            MindCoreLifecycleService.fallbackNativeRecovery(level, mindId,
                    level.m_46467_());
        }
    }

    /**
     * Every 20 ticks, re-checks the current-generation lineage records of minds that
     * have been in native recovery for at least 40 ticks, consuming loaded records
     * whose remnant is gone.
     */
    public static void reconcileLoadedRemnants(MinecraftServer server) {
        if (server == null) return;
        long now = server.m_129783_().m_46467_();
        if (now % 20L != 0L) return;

        HiveWorldData hw = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData mmw = MultiMindWorldData.get(server.m_129783_());
        var active = mmw.getActiveLineageRecords();
        for (UUID mindId : hw.getKnownMindIds()) {
            if (!hw.isNativeRecoveryActive(mindId) || hw.isNativeTumorRecovery(mindId)) continue;
            if (now - hw.getRecoveryStartedAt(mindId) < 40L) continue;
            int currentGeneration = hw.getDeathCount(mindId);
            // Every current-generation record is reported, loaded or not, so the rules receive
            // loaded and unloaded records alike.
            var observations = new ArrayList<MindRemnantReconciliationRules.Remnant>();
            ServerLevel fallbackLevel = server.m_129783_();
            for (var record : active) {
                if (!mindId.equals(record.mindId()) || record.generation() != currentGeneration) continue;
                ResourceLocation dimId = ResourceLocation.m_135820_(record.dimension());
                // A dimension string that does not parse, or that names no existing level, leaves
                // level null, and the record then counts as not loaded.
                ServerLevel level = dimId == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimId));
                boolean loaded = level != null && level.m_46805_(record.pos());
                boolean currentPresent = loaded && isBrainRemnant(level, record.pos());
                observations.add(new MindRemnantReconciliationRules.Remnant(
                        mindId, currentGeneration, loaded, currentPresent));
                // The fallback runs in the last level that resolved among this mind's records, or
                // in the level the scan started with when none did.
                if (level != null) fallbackLevel = level;
                // Only a loaded record whose remnant is gone is consumed.
                if (loaded && !currentPresent) {
                    mmw.consumeLineage(record.dimension(), record.pos(), mindId);
                }
            }
            if (MindRemnantReconciliationRules.mustFallback(
                    mindId, currentGeneration, observations, MindLineageManager.NATIVE_TUMOR_MINIMUM_REMNANTS)) {
                MindCoreLifecycleService.fallbackNativeRecovery(
                        fallbackLevel, mindId, now);
            }
        }
    }

    /**
     * True when the block's registry id matches "spore" and contains "brain", so every block type
     * of that kind counts as a remnant.
     */
    private static boolean isBrainRemnant(ServerLevel level, BlockPos pos) {
        ResourceLocation id = BuiltInRegistries.f_256975_
                .m_7981_(level.m_8055_(pos).m_60734_());
        return id != null && "spore".equals(id.m_135827_()) && id.m_135815_().contains("brain");
    }
}
