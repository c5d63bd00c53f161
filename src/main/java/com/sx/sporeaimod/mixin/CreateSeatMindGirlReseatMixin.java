package com.sx.sporeaimod.mixin;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.compat.create.CreateMindCrankSeats;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Create seats any non-player living entity that lands on a seat block. A Mind that the crank
 * logic made work standing is not put back on a seat.
 */
@Mixin(value = SeatBlock.class, remap = false)
public abstract class CreateSeatMindGirlReseatMixin {
    /**
     * Only the automatic seating after a fall is skipped; the crank logic's own SeatBlock.sitDown
     * calls are untouched.
     */
    @Inject(method = {"updateEntityAfterFallOn", "m_5548_"},
            at = @At(value = "INVOKE",
                    target = "Lcom/simibubi/create/content/contraptions/actors/seat/SeatBlock;sitDown(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/entity/Entity;)V"),
            cancellable = true, remap = false)
    private void spore_ai$keepStandingMind(BlockGetter level, Entity entity, CallbackInfo ci) {
        if (entity instanceof HumanoidMindEntity mind && CreateMindCrankSeats.suppressesSeatMount(mind)) {
            ci.cancel();
        }
    }
}
