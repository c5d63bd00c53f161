/*
 * Blocks damage by mobs whose m_19880_ set contains "spore_helper" when the position lies within
 * any player's stored home radius in the mob's dimension, as decided by
 * PlayerHomeSavedData.isProtected. Griefing is judged at the mob's own position, while block
 * destruction is judged at the targeted block.
 */
package com.sx.sporeaimod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingDestroyBlockEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class PlayerHomeProtection {

    private PlayerHomeProtection() {
    }

    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Mob mob) || !mob.m_19880_().contains("spore_helper")) return;
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        if (PlayerHomeSavedData.get(level).isProtected(level, entity.m_20183_())) {
            // DENY overrides the mob-griefing decision for this one event only.
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent
    public static void onDestroyBlock(LivingDestroyBlockEvent event) {
        Entity entity = event.getEntity();
        if (!(entity instanceof Mob mob) || !mob.m_19880_().contains("spore_helper")) return;
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;
        if (PlayerHomeSavedData.get(level).isProtected(level, event.getPos())) {
            // Cancelling leaves the block in place.
            event.setCanceled(true);
        }
    }
}
