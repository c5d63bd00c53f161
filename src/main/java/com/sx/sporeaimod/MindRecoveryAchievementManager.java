/*
 * Tracks recovery vigils: a player who is near a mind's native recovery site when it begins, and
 * who stays close until it completes, is granted `recovery_vigil`, provided a tumor recovery
 * started in between. Vigils live only in a static map keyed by player and mind. Recovery hooks
 * create, flag, grant and drop them, and a server tick check every 20 ticks prunes any that no
 * longer qualify. Server start and player logout also clear entries, so nothing carries over
 * across restarts or sessions.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindRecoveryAchievementManager {
    /**
     * In memory only, with at most one vigil per player-and-mind pair. A new start for the same
     * pair replaces the old entry.
     */
    private static final Map<VigilKey, RecoveryVigil> VIGILS = new HashMap<>();

    private MindRecoveryAchievementManager() {
    }

    /**
     * The lifecycle achievement is granted or queued for the mind even when no vigil is created. A
     * vigil opens only for the mind's persisted recipient, and only if that player is online, in
     * the same dimension and within the vigil radius.
     */
    static void onNativeRecoveryStarted(ServerLevel level, UUID mindId, BlockPos pos) {
        if (level == null || mindId == null || pos == null) {
            return;
        }
        MindAchievementService.grantOrQueueForMind(level, mindId, "native_recovery_started");
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        UUID playerId = MindAchievementService.persistedRecipientId(hive, mindId);
        if (playerId == null) {
            return;
        }
        ServerPlayer online = level.m_7654_().m_6846_().m_11259_(playerId);
        if (online == null) {
            return;
        }
        boolean sameDimension = online.m_9236_().m_46472_().equals(level.m_46472_());
        double distanceSquared = distanceSquared(online, pos);
        if (!MindRecoveryAchievementRules.withinVigilRadius(true, sameDimension, distanceSquared)) {
            return;
        }
        // A new vigil starts with `sawTumor` false. Only `onTumorRecoveryStarted` turns it on.
        VIGILS.put(
                new VigilKey(playerId, mindId),
                new RecoveryVigil(level.m_46472_(), pos.m_7949_(), false)
        );
    }

    static void onTumorRecoveryStarted(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) {
            return;
        }
        MindAchievementService.grantOrQueueForMind(level, mindId, "tumor_recovery_started");
        // Flags every vigil for this mind, across all players. Later tumor starts just rebuild the
        // same flagged value.
        VIGILS.replaceAll(
                (key, vigil) -> key.mindId().equals(mindId)
                        ? new RecoveryVigil(vigil.dimension(), vigil.origin(), true)
                        : vigil
        );
    }

    static void onNativeRecoveryCompleted(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) {
            return;
        }
        MindAchievementService.grantOrQueueForMind(level, mindId, "native_recovery_completed");
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        MultiMindWorldData registry = MultiMindWorldData.get(level.m_7654_().m_129783_());
        // Every vigil for the mind is removed whether or not it pays out. A grant needs a tumor
        // phase seen, the mind neither archived nor permanently dead, and the player still within
        // the radius. An offline player gets infinite distance and `online` false.
        VIGILS.entrySet().removeIf(entry -> {
            if (!entry.getKey().mindId().equals(mindId)) {
                return false;
            }
            RecoveryVigil vigil = entry.getValue();
            ServerPlayer player = level.m_7654_()
                    .m_6846_()
                    .m_11259_(entry.getKey().playerId());
            boolean online = player != null;
            boolean sameDimension = online
                    && player.m_9236_().m_46472_().equals(vigil.dimension());
            double distanceSquared = online
                    ? distanceSquared(player, vigil.origin())
                    : Double.POSITIVE_INFINITY;
            if (vigil.sawTumor()
                    && !registry.isArchived(mindId)
                    && !hive.isPermanentlyDead(mindId)
                    && MindRecoveryAchievementRules.withinVigilRadius(
                    online,
                    sameDimension,
                    distanceSquared
            )) {
                MindAchievementService.grantToPlayer(
                        player,
                        "recovery_vigil"
                );
            }
            return true;
        });
    }

    static void onNativeRecoveryFallback(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) {
            return;
        }
        // A fallback ends every vigil for the mind with no grant.
        MindAchievementService.grantOrQueueForMind(level, mindId, "native_recovery_fallback");
        VIGILS.keySet().removeIf(key -> key.mindId().equals(mindId));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // Checks run only on ticks where the overworld's time counter is a multiple of 20. Leaving
        // the radius on any one check ends the vigil, even if the player returns before
        // completion.
        if (server.m_129783_().m_46467_() % 20L != 0L || VIGILS.isEmpty()) {
            return;
        }
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData registry = MultiMindWorldData.get(server.m_129783_());
        VIGILS.entrySet().removeIf(entry -> {
            VigilKey key = entry.getKey();
            RecoveryVigil vigil = entry.getValue();
            // Vigils are also dropped once the mind is archived or permanently dead, or its native
            // recovery is no longer active.
            if (registry.isArchived(key.mindId())
                    || hive.isPermanentlyDead(key.mindId())
                    || !hive.isNativeRecoveryActive(key.mindId())) {
                return true;
            }
            ServerPlayer player = server.m_6846_().m_11259_(key.playerId());
            boolean online = player != null;
            boolean sameDimension = online
                    && player.m_9236_().m_46472_().equals(vigil.dimension());
            double distanceSquared = online
                    ? distanceSquared(player, vigil.origin())
                    : Double.POSITIVE_INFINITY;
            return !MindRecoveryAchievementRules.withinVigilRadius(
                    online,
                    sameDimension,
                    distanceSquared
            );
        });
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Static state outlives a server instance in the same process, so the map is emptied when
        // a server starts.
        VIGILS.clear();
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(
            PlayerEvent.PlayerLoggedOutEvent event
    ) {
        UUID playerId = event.getEntity().m_20148_();
        // Logging out ends every vigil held by that player.
        VIGILS.keySet().removeIf(key -> key.playerId().equals(playerId));
    }

    /**
     * Squared distance from the player's coordinates to the centre of the block, offset by 0.5 per
     * axis. For example, offsets of 3 and 4 on two axes give 9 + 16 = 25. This is passed to
     * `withinVigilRadius` without taking a square root.
     */
    private static double distanceSquared(ServerPlayer player, BlockPos pos) {
        double dx = player.m_20185_() - (pos.m_123341_() + 0.5D);
        double dy = player.m_20186_() - (pos.m_123342_() + 0.5D);
        double dz = player.m_20189_() - (pos.m_123343_() + 0.5D);
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Map key: one vigil per player and mind pair.
     */
    private record VigilKey(UUID playerId, UUID mindId) {
    }

    /**
     * Immutable entry: the recovery's dimension and position, and whether a tumor recovery began.
     * Changes are made by replacing the record.
     */
    private record RecoveryVigil(
            ResourceKey<Level> dimension,
            BlockPos origin,
            boolean sawTumor
    ) {
    }
}
