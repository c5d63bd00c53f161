// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.core.particles;

/** A particle to show: its type plus its parameters. */
public interface ParticleOptions {
    ParticleType<?> getType();
}
