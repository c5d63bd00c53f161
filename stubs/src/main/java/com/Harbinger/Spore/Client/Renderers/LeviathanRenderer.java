// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Client.Renderers;

import com.Harbinger.Spore.Sentities.Calamities.Leviathan;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/** The renderer of spore:leviathan: the living-entity render (RenderLivingEvent.Pre first) with its texture. */
public class LeviathanRenderer extends LivingEntityRenderer<Leviathan, CalamityModel<Leviathan>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("spore", "textures/entity/leviathan.png");

    public LeviathanRenderer(EntityRendererProvider.Context context) {
        super(context, new CalamityModel<>(), 3.0F);
    }

    @Override
    public ResourceLocation m_5478_(Leviathan entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(Leviathan entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int packedLight) {
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
    }
}
