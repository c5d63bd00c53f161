// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.sEvents;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** The Spore mod's Forge-bus handlers for players. */
public final class HandlerEvents {
    /** The Spore blocks a player cannot mine (by path in the spore namespace). */
    public static final Set<String> PROTECTED = Set.of("brain_remnants");

    private HandlerEvents() {
    }

    /** A left click on a protected Spore block is cancelled. */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(event.getLevel().m_8055_(event.getPos()).m_60734_());
        if (id != null && "spore".equals(id.m_135827_()) && PROTECTED.contains(id.m_135815_())) {
            event.setCanceled(true);
        }
    }
}
