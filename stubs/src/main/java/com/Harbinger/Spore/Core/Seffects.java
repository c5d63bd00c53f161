// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Core;

import com.Harbinger.Spore.Effect.Starvation;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;

/**
 * The Spore mod's effects, registered under spore: ids: starvation, and the effects spore_ai names
 * by id (its player immunity), which here do nothing by themselves but are carried and timed.
 */
public final class Seffects {
    public static final MobEffect STARVATION = register("starvation", new Starvation());
    /** Left by an infected's landed hit. */
    public static final MobEffect MYCELIUM = register("mycelium_ef", new MobEffect() { });
    /** Left by a bile shot's hit. */
    public static final MobEffect BILED = register("biled", new MobEffect() { });

    static {
        for (String id : new String[] {"corrosion", "ignitable", "uneasy", "madness", "marker", "frostbite", "gaze", "infection"}) {
            register(id, new MobEffect() { });
        }
    }

    private Seffects() {
    }

    /** Makes sure the effects above are registered (they register once, as this class loads). */
    public static void register() {
    }

    private static MobEffect register(String id, MobEffect effect) {
        return Registry.register(BuiltInRegistries.f_256974_, new ResourceLocation("spore", id), effect);
    }
}
