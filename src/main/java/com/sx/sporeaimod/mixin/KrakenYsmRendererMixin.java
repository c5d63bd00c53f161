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
 * Draws the Kraken through YSM before Spore's renderer applies its own transforms. The original
 * render keeps running: the bridge marks the drawn entity, so its RenderLivingEvent.Pre is
 * cancelled and the native body is not drawn a second time.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Client.Renderers.KrakenRenderer", remap = false)
public abstract class KrakenYsmRendererMixin {
    private static final String RENDER = "(Lcom/Harbinger/Spore/Sentities/Calamities/Grakensenker;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V";

    @Inject(method = {"render" + RENDER, "m_7392_" + RENDER}, at = @At("HEAD"), require = 1)
    private void spore_ai$beginKraken(@Coerce LivingEntity kraken, float entityYaw, float partialTick,
                                      PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                      CallbackInfo callback) {
        if (!SporeaiClient.hidesMount(kraken)) {
            NativeYsmCalamityBridge.beginKraken(kraken, entityYaw, partialTick, poseStack, buffer, packedLight);
        }
    }

    /** The marker lives only for this render call. */
    @Inject(method = {"render" + RENDER, "m_7392_" + RENDER}, at = @At("RETURN"), require = 1)
    private void spore_ai$endKraken(@Coerce LivingEntity kraken, float entityYaw, float partialTick,
                                    PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                                    CallbackInfo callback) {
        NativeYsmCalamityBridge.endKraken();
    }
}
