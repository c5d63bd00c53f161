/*
 * Pays conflict-kill rewards on a later tick rather than inside the death event. onDeath runs at
 * the highest priority and queues the event with its killer and victim minds and the time it was
 * read. onTick then takes each entry for its server and pays through
 * HiveWorldData.absorbConflictKill only if the death still stands and eligibility gives the same
 * pair. PENDING is the static queue shared by all three handlers, and onStop empties it for the
 * stopped server.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindConflictAbsorptionRuntime {
    private record Attribution(UUID killer, UUID victim) {}
    private record Pending(MinecraftServer server, LivingDeathEvent event, Attribution attribution, long gameTime) {}
    /**
     * An entry stays until its own server ticks at a later time or that server stops.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    private MindConflictAbsorptionRuntime() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) return;
        Attribution current = eligible(event, level); if (current == null) return;
        // The time comes from the server's m_129783_() level, the same clock onTick compares
        // against, so the entry waits until that clock moves past it.
        PENDING.add(new Pending(level.m_7654_(), event, current, level.m_7654_().m_129783_().m_46467_()));
    }

    /**
     * Returns the pair only when the conflict system is on and both reward settings are positive.
     * Both parties must be spore Mobs that are not mind entities, their minds must differ, and
     * MindConflictAbsorptionRules.eligible must accept the relation and the killer mind's state.
     * Otherwise it returns null.
     */
    private static Attribution eligible(LivingDeathEvent event, ServerLevel level) {
        if (!HiveConfig.ENABLE_MIND_CONFLICT_SYSTEM.get()
                || HiveConfig.CONFLICT_KILL_NUTRIENTS.get() <= 0
                || HiveConfig.CONFLICT_KILL_NUTRIENT_CAP.get() <= 0) return null;
        var killerEntity = MindCombatSourceResolver.resolve(event.getSource());
        var target = event.getEntity();
        boolean killerUnit = killerEntity instanceof Mob && HiveBrain.isSporeEntity(killerEntity) && !MindIdentityManager.isMindEntity(killerEntity);
        boolean targetUnit = target instanceof Mob && HiveBrain.isSporeEntity(target) && !MindIdentityManager.isMindEntity(target);
        if (!killerUnit || !targetUnit) return null;
        UUID killer = MindAffiliationManager.getAffiliatedMindId(killerEntity); UUID victim = MindAffiliationManager.getAffiliatedMindId(target);
        if (killer == null || victim == null || killer.equals(victim)) return null;
        // Mind records are read from the server's m_129783_() level, whatever level the death
        // happened in.
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_()); MultiMindWorldData worlds = MultiMindWorldData.get(level.m_7654_().m_129783_());
        return MindConflictAbsorptionRules.eligible(killer, victim, MindConflictManager.relationState(level, killer, victim), killerUnit, targetUnit, hive.getKnownMindIds().contains(killer), worlds.isArchived(killer), hive.isPermanentlyDead(killer), event.isCanceled()) ? new Attribution(killer, victim) : null;
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer(); long now = server.m_129783_().m_46467_();
        var iterator = PENDING.iterator();
        while (iterator.hasNext()) {
            Pending pending = iterator.next();
            // Entries from another server, or queued at the current time, are left for a later
            // tick.
            if (pending.server() != server || now <= pending.gameTime()) continue;
            iterator.remove();
            LivingDeathEvent death = pending.event();
            // A listener running after onDeath may cancel the event, so cancellation is read
            // again. A failed check drops the entry without retrying it.
            if (death.isCanceled() || !death.getEntity().m_21224_() || !(death.getEntity().m_9236_() instanceof ServerLevel level)) continue;
            // Attribution equality compares both UUIDs, so a changed killer, a changed victim or a
            // null result means no reward.
            Attribution current = eligible(death, level); if (!pending.attribution().equals(current)) continue;
            HiveWorldData hive = HiveWorldData.get(server.m_129783_());
            hive.absorbConflictKill(current.killer(), death.getEntity().getPersistentData(), now,
                    HiveConfig.CONFLICT_KILL_NUTRIENTS.get(), HiveConfig.CONFLICT_KILL_NUTRIENT_CAP.get(),
                    HiveConfig.CONFLICT_KILL_NUTRIENT_WINDOW_SECONDS.get());
        }
    }

    @SubscribeEvent
    public static void onStop(ServerStoppedEvent event) { PENDING.removeIf(pending -> pending.server() == event.getServer()); }
}
