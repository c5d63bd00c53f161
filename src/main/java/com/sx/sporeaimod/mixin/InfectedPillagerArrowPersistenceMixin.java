package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.SporeArrowPersistenceRepair;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * An infected pillager with an empty main hand shoots with an empty projectile stack; the arrow is
 * built from a plain arrow stack instead.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.BasicInfected.InfectedPillager", remap = false)
public abstract class InfectedPillagerArrowPersistenceMixin {
    @ModifyArg(method = {"performRangedAttack(Lnet/minecraft/world/entity/LivingEntity;F)V",
            "m_6504_(Lnet/minecraft/world/entity/LivingEntity;F)V"},
            at = @At(value = "INVOKE",
                    target = "Lcom/Harbinger/Spore/Sentities/BasicInfected/InfectedPillager;getArrow(Lnet/minecraft/world/item/ItemStack;F)Lnet/minecraft/world/entity/projectile/AbstractArrow;"),
            index = 0, require = 1)
    private ItemStack spore_ai$normalizeProjectile(ItemStack projectileStack) {
        return SporeArrowPersistenceRepair.normalizeProjectileStack(projectileStack);
    }
}
