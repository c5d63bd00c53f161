package com.sx.sporeaimod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sx.sporeaimod.NativeYsmCalamityBridge;
import com.sx.sporeaimod.SporeaiClient;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the Leviathan through YSM. The bridge sets no "drawn" marker for it, so a successful YSM
 * draw cancels Spore's whole render (body, legs and fins); its segments are hidden by
 * CalamityYsmSegmentMixin.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Client.Renderers.LeviathanRenderer", remap = false)
public abstract class LeviathanYsmRendererMixin {
    private static final String RENDER = "(Lcom/Harbinger/Spore/Sentities/Calamities/Leviathan;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";

    @Inject(method = {"render" + RENDER, "m_7392_" + RENDER}, at = @At("HEAD"), cancellable = true,
            require = 1)
    private void spore_ai$renderLeviathan(@Coerce LivingEntity leviathan, float entityYaw, float partialTick,
                                          PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                          CallbackInfo callback) {
        if (!SporeaiClient.hidesMount(leviathan) && NativeYsmCalamityBridge.renderLeviathan(leviathan, entityYaw,
                partialTick, poseStack, buffer, packedLight)) {
            callback.cancel();
        }
    }
}
