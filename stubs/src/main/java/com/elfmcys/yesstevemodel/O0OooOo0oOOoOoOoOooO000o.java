// Stand-in for the host API (YSM), written from the calls of spore_ai. Not the real library.
package com.elfmcys.yesstevemodel;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.EventPriority;

/** The model state capability: attached to every player (AttachCapabilitiesEvent), one state each. */
public final class O0OooOo0oOOoOoOoOooO000o {
    public static Capability<o0OOO0o0o0OOo000oO00o00O> Oo0Oo0o00O00Oo0OOoOOoooo =
            CapabilityManager.get(new CapabilityToken<o0OOO0o0o0OOo000oO00o00O>() {});

    static {
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, AttachCapabilitiesEvent.class,
                O0OooOo0oOOoOoOoOooO000o::attach);
    }

    private O0OooOo0oOOoOoOoOooO000o() {
    }

    private static void attach(AttachCapabilitiesEvent<?> event) {
        if (!(event.getObject() instanceof Player player)) {
            return;
        }
        LazyOptional<o0OOO0o0o0OOo000oO00o00O> state = LazyOptional.of(() -> new o0OOO0o0o0OOo000oO00o00O(player));
        event.addCapability(new ResourceLocation("yes_steve_model", "model"), new ICapabilityProvider() {
            @Override
            public <T> LazyOptional<T> getCapability(Capability<T> cap, net.minecraft.core.Direction side) {
                return cap == Oo0Oo0o00O00Oo0OOoOOoooo ? state.cast() : LazyOptional.empty();
            }
        });
    }
}
