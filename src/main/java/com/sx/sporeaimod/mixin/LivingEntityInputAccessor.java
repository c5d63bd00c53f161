package com.sx.sporeaimod.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads a living entity's jump input (for a server player, set from its input packets).
 */
@Mixin(LivingEntity.class)
public interface LivingEntityInputAccessor {
    @Accessor("jumping")
    boolean sporeAi$isJumping();
}
