// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.effect;

import com.Harbinger.Spore.Core.Seffects;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/** The effects the mod names, registered in BuiltInRegistries.MOB_EFFECT under their vanilla ids. */
public class MobEffects {
    /** DIG_SLOWDOWN (mining fatigue) */
    public static final MobEffect f_19599_ = register("mining_fatigue");
    /** INVISIBILITY: the bearer is invisible while it lasts */
    public static final MobEffect f_19609_ = register("invisibility");
    /** WEAKNESS */
    public static final MobEffect f_19613_ = register("weakness");

    static {
        // The Spore mod's effects join the registry with the vanilla ones.
        Seffects.register();
    }

    private static MobEffect register(String path) {
        return Registry.register(BuiltInRegistries.f_256974_, "minecraft:" + path, new MobEffect());
    }
}
