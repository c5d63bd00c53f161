// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The vanilla fluids, registered in BuiltInRegistries.FLUID under their vanilla ids. */
public class Fluids {
    /** EMPTY */
    public static final Fluid f_76191_ = register("empty");
    /** FLOWING_WATER */
    public static final Fluid f_76192_ = register("flowing_water");
    /** WATER */
    public static final Fluid f_76193_ = register("water");
    /** FLOWING_LAVA */
    public static final Fluid f_76194_ = register("flowing_lava");
    /** LAVA */
    public static final Fluid f_76195_ = register("lava");

    private Fluids() {
    }

    private static Fluid register(String id) {
        Fluid fluid = new Fluid() {
            @Override
            public String toString() {
                return "minecraft:" + id;
            }
        };
        return Registry.register(BuiltInRegistries.f_257020_, new ResourceLocation("minecraft", id), fluid);
    }
}
