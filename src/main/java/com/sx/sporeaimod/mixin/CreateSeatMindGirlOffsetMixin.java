/*
 * Lowers the offset that Create's SeatEntity reports for a seated HumanoidMindEntity by 0.35
 * blocks. The change is applied to the returned value, so Create's own computation still runs
 * first.
 */
package com.sx.sporeaimod.mixin;

import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.sx.sporeaimod.HumanoidMindEntity;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SeatEntity.class, remap = false)
public abstract class CreateSeatMindGirlOffsetMixin {

    @Inject(method = "getCustomEntitySeatOffset", at = @At("RETURN"), cancellable = true, remap = false)
    private static void sporeai$mindGirlSeatOffset(Entity passenger, CallbackInfoReturnable<Double> cir) {
        if (!(passenger instanceof HumanoidMindEntity mind)) return;
        // The offset changes only when the mind's m_20202_ is a SeatEntity that passes m_20363_
        // for it; every other passenger keeps the original value.
        if (mind.m_20202_() instanceof SeatEntity seat && seat.m_20363_(mind)) {
            cir.setReturnValue(cir.getReturnValue() - 0.35D);
        }
    }
}
