// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * The vanilla particle types the code names, registered under their vanilla ids. The ids of the
 * SRG-named constants are the best reading of the 1.20.1 mappings.
 */
public class ParticleTypes {
    public static final ParticleType<DustParticleOptions> DUST =
            Registry.register(BuiltInRegistries.PARTICLE_TYPE, "minecraft:dust", new ParticleType<>(false) {});
    /** SOUL */
    public static final SimpleParticleType f_123746_ = register("soul", false);
    /** FLASH */
    public static final SimpleParticleType f_123747_ = register("flash", false);
    /** LARGE_SMOKE */
    public static final SimpleParticleType f_123756_ = register("large_smoke", false);
    /** WITCH */
    public static final SimpleParticleType f_123771_ = register("witch", false);
    /** ASH */
    public static final SimpleParticleType f_123784_ = register("ash", false);
    /** END_ROD */
    public static final SimpleParticleType f_123810_ = register("end_rod", false);
    /** EXPLOSION_EMITTER */
    public static final SimpleParticleType f_123812_ = register("explosion_emitter", true);
    /** FIREWORK */
    public static final SimpleParticleType f_123815_ = register("firework", false);

    private static SimpleParticleType register(String name, boolean overrideLimiter) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, "minecraft:" + name,
                new SimpleParticleType(overrideLimiter));
    }
}
