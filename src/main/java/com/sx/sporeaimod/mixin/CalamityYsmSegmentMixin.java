/*
 * Hooks the head of EntityRenderDispatcher.render and cancels the call for any entity that
 * NativeYsmCalamityBridge.hideSegment reports. Because the hook runs at the head, nothing is drawn
 * for that entity. require = 1 makes mixin application fail outright when the render target is not
 * matched, instead of silently dropping the hook.
 */
package com.sx.sporeaimod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sx.sporeaimod.NativeYsmCalamityBridge;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(EntityRenderDispatcher.class)
public abstract class CalamityYsmSegmentMixin {

    @Inject(method = "render",
            at = @At("HEAD"),
            cancellable = true,
            require = 1)
    private <E extends Entity> void spore_ai$segment(
            E entity,
            double x,
            double y,
            double z,
            float yaw,
            float partial,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            CallbackInfo callback) {
        // Cancelling here means none of render's body runs for this entity in this frame.
        if (NativeYsmCalamityBridge.hideSegment(entity)) {
            callback.cancel();
        }
    }
}
