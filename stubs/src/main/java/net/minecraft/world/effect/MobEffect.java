// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.effect;

import net.minecraft.world.entity.LivingEntity;

/** A status effect kind; its registry id lives in BuiltInRegistries.MOB_EFFECT. */
public class MobEffect {
    protected MobEffect() {
    }

    /** applyEffectTick: what the effect does to its bearer each tick (nothing by default). */
    public void m_6742_(LivingEntity entity, int amplifier) {
    }
}
