/*
 * Drives a raid scout's entrance and exit through its animation hooks and an exit time kept in the
 * entity's persistent data. Retiring stores that time, stops the mob and then runs the same tick
 * check that later calls repeat until the scout starts departing.
 */
package com.sx.sporeaimod;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Schedules the arrival and departure of raid scouts. */
public final class WarCoreRaidScoutLifecycle {
    /**
     * Game-time tick at or after which the scout begins to leave.
     */
    public static final String EXIT_AT = "spore_ai_raid_scout_exit_at";

    private WarCoreRaidScoutLifecycle() {
    }

    public static boolean enter(Mob scout) {
        if (scout instanceof WarCoreRaidScoutAnimation animation) {
            animation.spore_ai$beginEntrance();
            return true;
        }
        return false;
    }

    /**
     * The boolean passed on is whether the computed failure departure time is still in the future
     * at the current game time.
     */
    public static void retireAfterFailure(Entity entity, long startedAt, WarCoreRaidEndReason reason) {
        if (entity == null) return;
        long until = WarCoreRaidVigilRules.failureDepartureAt(startedAt,
                entity.m_9236_().m_46467_(), reason);
        retire(entity, startedAt, until > entity.m_9236_().m_46467_());
    }

    public static void retire(Entity entity, long startedAt, boolean completed) {
        if (!(entity instanceof Mob scout) || !scout.m_6084_()) return;
        long now = scout.m_9236_().m_46467_();
        long scheduled = WarCoreRaidVigilRules.departureAt(startedAt, now, completed);
        CompoundTag tag = scout.getPersistentData();
        // Only an earlier time replaces an existing one, so repeated retire calls can move the
        // exit earlier but never postpone it.
        if (!tag.m_128441_(EXIT_AT) || scheduled < tag.m_128454_(EXIT_AT)) {
            tag.m_128356_(EXIT_AT, scheduled);
        }
        scout.m_6710_(null);
        scout.m_21573_().m_26573_();
        scout.m_21557_(true);
        // Ticking at once starts the departure in this same call when the scheduled time has
        // already passed.
        tick(scout);
    }

    public static boolean departing(Entity scout) {
        CompoundTag tag = scout.getPersistentData();
        return tag.m_128441_(EXIT_AT)
                && scout.m_9236_().m_46467_() >= tag.m_128454_(EXIT_AT);
    }

    public static void tick(Mob scout) {
        if (!(scout.m_9236_() instanceof ServerLevel) || !scout.m_6084_()) return;
        CompoundTag tag = scout.getPersistentData();
        // Only mobs that carry the raid task id key are handled; other mobs are left alone.
        if (!tag.m_128403_("spore_ai_core_raid_task")) return;
        // While the scout is still emerging the departure is not started; a later tick retries.
        if (departing(scout) && scout instanceof WarCoreRaidScoutAnimation animation
                && !animation.spore_ai$emerging()) {
            animation.spore_ai$beginDeparture();
        }
    }
}
