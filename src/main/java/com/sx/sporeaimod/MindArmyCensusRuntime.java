package com.sx.sporeaimod;

import com.sx.sporeaimod.forge.EntityTickEvent;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindArmyCensusRuntime {
    private MindArmyCensusRuntime() {
    }

    /**
     * Observes an affiliation change. Only an entity currently added to the world
     * is written immediately.
     */
    public static void ownershipChanged(Entity entity) {
        // Entities not yet added to the world are skipped here; the join handler observes them
        // once they join.
        if (entity == null || !entity.isAddedToWorld()) return;
        observe(entity);
    }

    private static void observe(Entity rawEntity) {
        if (!(rawEntity instanceof Mob mob)) return;
        // Census data is held per ServerLevel, so mobs in any other level are ignored.
        if (!(mob.m_9236_() instanceof ServerLevel level)
                || !level.m_7654_().m_18695_()) return;
        MindArmyCensusData data = MindArmyCensusData.get(level);
        // Mind bodies, and mobs whose removal reason destroys them, are dropped from the census
        // instead of being recorded.
        if (MindIdentityManager.isMindEntity(mob)
                || mob.m_146911_() != null && mob.m_146911_().m_146965_()) {
            data.remove(mob.m_20148_(), true);
            return;
        }
        CompoundTag tag = mob.getPersistentData();
        // The war-detachment value is read only when the tag reports that key; otherwise null is
        // passed.
        data.observe(mob.m_20148_(),
                MindAffiliationManager.getAffiliatedMindId(mob),
                tag.m_128403_("spore_ai_war_detachment")
                        ? tag.m_128342_("spore_ai_war_detachment") : null);
    }

    /**
     * Observes every join that was not cancelled. A cancelled join is still
     * observed when its removal reason destroys the entity, so it leaves the census.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST,
            receiveCanceled = true)
    public static void joined(EntityJoinLevelEvent event) {
        var removalReason = event.getEntity().m_146911_();
        boolean permanentlyCancelled = event.isCanceled()
                && (removalReason == null || !removalReason.m_146965_());
        if (!permanentlyCancelled) observe(event.getEntity());
    }

    /**
     * Destroyed mobs leave the census; any other departing mob is observed again.
     */
    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Mob mob)) return;
        var reason = mob.m_146911_();
        if (reason != null && reason.m_146965_()) {
            MindArmyCensusData.get(level).remove(mob.m_20148_(), true);
        } else {
            observe(mob);
        }
    }

    /**
     * Observes each mob once every 20 ticks, staggered by entity id.
     */
    @SubscribeEvent
    public static void tick(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Mob)) return;
        // floorMod keeps the result in 0..19 even if the sum is negative, so each mob gets one
        // fixed phase. For example, entity id 7 is observed when the counter is 13, 33, 53 and so
        // on.
        if (Math.floorMod(entity.f_19797_ + entity.m_19879_(), 20) == 0) {
            observe(entity);
        }
    }
}
