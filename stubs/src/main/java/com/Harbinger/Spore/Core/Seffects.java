// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Core;

import com.Harbinger.Spore.Effect.Starvation;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

/** The Spore mod's effects, registered under spore: ids. */
public final class Seffects {
    public static final MobEffect STARVATION = Registry.register(BuiltInRegistries.f_256974_,
            new ResourceLocation("spore", "starvation"), new Starvation());

    private Seffects() {
    }
}
