package com.sx.sporeaimod.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.sx.sporeaimod.NativeYsmCalamityBridge;
import com.sx.sporeaimod.SporeaiClient;
import com.sx.sporeaimod.VerfallEffectVisual;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the Verfalldrache through YSM, and its electric beam or spark anchored to that model,
 * before Spore's DrakeRenderer applies its own transforms. The original render keeps running: the
 * bridge marks the drawn entity, so its RenderLivingEvent.Pre is cancelled and the native body is
 * not drawn a second time.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Client.Renderers.DrakeRenderer", remap = false)
public abstract class VerfallYsmRendererMixin {
    private static final String RENDER = "(Lcom/Harbinger/Spore/Sentities/Calamities/Verfalldrachen;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";

    /** The pose stack is still at the entity origin here, which the effect expects. */
    @Inject(method = {"render" + RENDER, "m_7392_" + RENDER}, at = @At("HEAD"), require = 1)
    private void spore_ai$beginVerfall(@Coerce LivingEntity verfall, float entityYaw, float partialTick,
                                       PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                       CallbackInfo callback) {
        if (!SporeaiClient.hidesMount(verfall) && NativeYsmCalamityBridge.beginVerfall(verfall, entityYaw,
                partialTick, poseStack, buffer, packedLight)) {
            VerfallEffectVisual.render(verfall, partialTick, poseStack, buffer);
        }
    }

    /** The marker lives only for this render call. */
    @Inject(method = {"render" + RENDER, "m_7392_" + RENDER}, at = @At("RETURN"), require = 1)
    private void spore_ai$endVerfall(@Coerce LivingEntity verfall, float entityYaw, float partialTick,
                                     PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                     CallbackInfo callback) {
        NativeYsmCalamityBridge.endVerfall();
    }
}
