// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Client.Renderers;

import com.Harbinger.Spore.Sentities.Calamities.Grakensenker;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import org.joml.Quaternionf;

/**
 * The renderer of spore:kraken: turns the pose to the body's facing, then the living-entity render
 * (RenderLivingEvent.Pre first) with its texture.
 */
public class KrakenRenderer extends LivingEntityRenderer<Grakensenker, CalamityModel<Grakensenker>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("spore", "textures/entity/kraken.png");

    public KrakenRenderer(EntityRendererProvider.Context context) {
        super(context, new CalamityModel<>(), 3.0F);
    }

    @Override
    public ResourceLocation m_5478_(Grakensenker entity) {
        return TEXTURE;
    }

    @Override
    public void m_7392_(Grakensenker entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
                        int packedLight) {
        pose.m_85836_();
        pose.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180.0F - entity.f_20883_)));
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, packedLight);
        pose.m_85849_();
    }
}
