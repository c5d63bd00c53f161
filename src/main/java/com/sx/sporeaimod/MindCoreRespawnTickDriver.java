/*
 * Drives per-tick upkeep of brain remnants and mind respawns. Block breaks in a ServerLevel record
 * remnant-break candidates. At the end of each tick, confirmed removals are committed and loaded
 * remnants reconciled. Only with AUTO_CREATE_PROTO on does it then call ensureProto and respawn
 * each mind that HiveWorldData lists as ready at the current time.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindCoreRespawnTickDriver {

    private MindCoreRespawnTickDriver() {
    }

    /** A brain remnant broken during native recovery is a candidate until the tick ends. */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getLevel() instanceof ServerLevel level) {
            MindBrainRemnantDestructionTracker.captureBreakCandidate(level, event.getPos());
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Committing at the tick's end includes candidates captured by break events earlier in
        // that tick.
        MindBrainRemnantDestructionTracker.commitConfirmedRemovals(server);
        // Remnants are reconciled (every 20th tick) even when auto-creation is off.
        MindBrainRemnantDestructionTracker.reconcileLoadedRemnants(server);

        if (!HiveConfig.AUTO_CREATE_PROTO.get()) return;
        HiveBrain.INSTANCE.ensureProto(server);

        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        long now = server.m_129783_().m_46467_();

        // Respawns run only after ensureProto for this tick.
        for (UUID mindId : data.getRespawnReadyMindIds(now)) {
            HiveBrain.INSTANCE.respawnMindWithId(server, mindId);
        }
    }
}
