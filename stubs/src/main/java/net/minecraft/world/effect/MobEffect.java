// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.effect;

/** A status effect kind; its registry id lives in BuiltInRegistries.MOB_EFFECT. */
public class MobEffect {
    protected MobEffect() {
    }
}
