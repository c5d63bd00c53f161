/*
 * Lets living mobs that belong to a live war mind periodically look for visible enemy core protos
 * nearby and record each sighting as a CORE war observation in MultiMindWorldData. Each observer
 * passes a cheap series of gates before any world query. A static per-tick scan budget is shared
 * by all observers and is reset when the server starts. Sightings are keyed by observer mind,
 * enemy mind and dimension, so repeat sightings carry forward the earliest first-seen tick.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.forge.EntityTickEvent;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Bounded visual discovery of enemy cores for war intelligence. */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class WarCoreIntelligenceRuntime {
    /**
     * lastTick and scans together form the shared budget. scans counts the observers that ran a
     * scan during the game tick stored in lastTick.
     */
    private static long lastTick = Long.MIN_VALUE;
    private static int scans;
    private WarCoreIntelligenceRuntime() {}

    /**
     * Resets the budget so a value left over from an earlier server run cannot block scanning.
     */
    @SubscribeEvent public static void started(ServerStartedEvent event) { lastTick = Long.MIN_VALUE; scans = 0; }

    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        // The floorMod of f_19797_ plus m_19879_ by 40 staggers the mobs, so each one tries once
        // every 40 ticks and different mobs land on different ticks. Mobs tagged with
        // spore_ai_core_raid_task are skipped.
        if (!(event.getEntity() instanceof Mob observer) || !observer.m_6084_() || !(observer.m_9236_() instanceof ServerLevel level) || !level.m_7654_().m_18695_() || Math.floorMod(observer.f_19797_ + observer.m_19879_(), 40) != 0 || observer.getPersistentData().m_128403_("spore_ai_core_raid_task")) return;
        // Falls back to the mob's own mind id when the mob has no affiliation.
        UUID mind = MindAffiliationManager.getAffiliatedMindId(observer);
        if (mind == null) mind = MindIdentityManager.peekMindId(observer);
        if (mind == null) return;
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        if (!WarCoreRaidService.live(hive, state, mind)) return;
        long now = level.m_7654_().m_129783_().m_46467_();
        // Scan budget is shared by all observers within one game tick.
        if (now != lastTick) { lastTick = now; scans = 0; }
        // The budget allows 16 observers per game tick. It is spent once the live check passes,
        // even if the scan then finds nothing.
        if (scans >= 16) return; scans++;
        int checked = 0;
        // The search box is the observer's box grown by 32 on each side, filtered to living
        // entities registered as spore:proto, and at most 8 are examined per scan.
        for (Mob other : level.m_6443_(Mob.class, observer.m_20191_().m_82400_(32.0), m -> m.m_6084_() && "spore:proto".equals(BuiltInRegistries.f_256780_.m_7981_(m.m_6095_()).toString()))) {
            if (++checked > 8) break;
            UUID enemy = MindIdentityManager.peekMindId(other);
            // A match needs a different enemy mind, an m_20280_ value of at most 1024, a core
            // entity, a CONFLICT relation and an existing war campaign between the two minds.
            if (enemy == null || enemy.equals(mind) || observer.m_20280_(other) > 1024 || !WarCombatObjectiveRuntime.isCore(other) || !WarCoreRaidService.conflict(state, mind, enemy) || state.getWarCampaign(mind, enemy) == null) continue;
            if (!WarCoreRaidService.loadedBox(level, observer.m_20191_().m_82367_(other.m_20191_()))) continue;
            if (!observer.m_142582_(other)) continue;
            String dimension = level.m_46472_().m_135782_().toString();
            // A name-based UUID makes the id the same for a given mind, enemy and dimension, so
            // each such triple always maps to a single observation id.
            UUID id = UUID.nameUUIDFromBytes(("spore_ai:visual-core/" + mind + "/" + enemy + "/" + dimension).getBytes(StandardCharsets.UTF_8));
            long first = now;
            // Carries forward the stored first-seen tick, and Math.min keeps that tick from ever
            // being later than now.
            for (WarObservationRecord old : state.getWarObservations()) if (old.observationId().equals(id)) { first = old.firstSeenTick(); break; }
            state.recordWarObservation(new WarObservationRecord(id, mind, enemy, WarObservationKind.CORE, dimension, other.m_20183_().m_121878_(), 1.0D, now, Math.min(now, first)));
        }
    }
}
