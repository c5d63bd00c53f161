package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Deployment waves of war campaigns. While the strategic war theater is enabled, each side of each
 * campaign deploys one wave per wave interval, counted from the campaign's start; the first wave
 * comes one interval after the start. The record of waves already run lives in memory only.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class WarDeploymentScheduler {
    /** 600 ticks is 30 seconds. */
    private static final long WAVE_INTERVAL_TICKS = 600L;
    /** Sides are checked once a second. */
    private static final long CHECK_INTERVAL_TICKS = 20L;
    /** Most units one wave sends. */
    private static final int MAX_WAVE_SIZE = 4;
    private static final Map<Side, Long> LAST_WAVES = new HashMap<>();

    private WarDeploymentScheduler() {
    }

    /**
     * One side's deployment in one wave. loadedUnits are the source's units loaded in its level
     * when the wave was scheduled, loadedCap the most one side may have loaded.
     */
    public record DeploymentAttempt(WarCampaignRecord campaign, UUID sourceMindId, UUID targetMindId,
            int loadedUnits, int loadedCap) {
    }

    /** A side of one campaign instance; a restarted campaign starts its waves anew. */
    private record Side(UUID campaignId, UUID sourceMindId, long campaignStartTick) {
    }

    public static void clearAll() {
        LAST_WAVES.clear();
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        clearAll();
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || server.m_129921_() % CHECK_INTERVAL_TICKS != 0L) return;
        tick(server, server.m_129783_().m_46467_());
    }

    /**
     * Units per wave: one per military tier of the campaign phase, at most four, and never more
     * than the side may still have loaded.
     */
    public static int batchSize(DeploymentAttempt attempt) {
        if (attempt == null || attempt.campaign() == null) return 0;
        int phaseSize = Math.min(MAX_WAVE_SIZE,
                WarMilitaryTierRules.phaseTier(attempt.campaign().phase()).ordinal());
        return Math.max(0, Math.min(phaseSize, attempt.loadedCap() - attempt.loadedUnits()));
    }

    /** Waves completed since the campaign started; 0 before the first interval or if time ran back. */
    public static long waveNumber(DeploymentAttempt attempt, long now) {
        if (attempt == null || attempt.campaign() == null) return 0L;
        return Math.max(0L, Math.floorDiv(now - attempt.campaign().startTick(), WAVE_INTERVAL_TICKS));
    }

    private static void tick(MinecraftServer server, long now) {
        if (!WarTheaterConfig.snapshot().enabled()) {
            clearAll();
            return;
        }
        MultiMindWorldData state = MultiMindWorldData.get(server.m_129783_());
        int cap = WarLoadedUnitCapRules.normalizeCap(WarTheaterConfig.snapshot().maxLoadedUnitsPerSidePerFront());
        Set<Side> seen = new HashSet<>();
        for (WarCampaignRecord campaign : state.getAllWarCampaigns()) {
            UUID campaignId = WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId());
            for (UUID source : List.of(campaign.firstMindId(), campaign.secondMindId())) {
                Side side = new Side(campaignId, source, campaign.startTick());
                seen.add(side);
                DeploymentAttempt probe = new DeploymentAttempt(campaign, source, campaign.opponentOf(source), 0, cap);
                long wave = waveNumber(probe, now);
                Long last = LAST_WAVES.get(side);
                if (wave < 1L || (last != null && last >= wave)) continue;
                LAST_WAVES.put(side, wave);
                DeploymentAttempt attempt = new DeploymentAttempt(campaign, source, campaign.opponentOf(source),
                        loadedUnits(server, source), cap);
                if (batchSize(attempt) > 0) {
                    WarDeploymentExecutor.execute(server, attempt, now);
                }
            }
        }
        LAST_WAVES.keySet().retainAll(seen);
    }

    /** Live mobs of the mind in the level of its mind entity, the mind entities themselves excluded. */
    private static int loadedUnits(MinecraftServer server, UUID mindId) {
        Entity mind = MindIdentityManager.findMindEntity(server, mindId);
        if (mind == null || !(mind.m_9236_() instanceof ServerLevel level)) return 0;
        int count = 0;
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof Mob mob && mob.m_6084_() && !MindIdentityManager.isMindEntity(mob)
                    && mindId.equals(MindAffiliationManager.getAffiliatedMindId(mob))) {
                count++;
            }
        }
        return count;
    }
}
