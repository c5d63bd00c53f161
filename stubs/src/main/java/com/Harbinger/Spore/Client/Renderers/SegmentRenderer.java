// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Client.Renderers;

import com.Harbinger.Spore.Sentities.Calamities.CalamitySegment;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/** The renderer of a calamity's body segments: the living-entity render (RenderLivingEvent.Pre first) with their texture. */
public class SegmentRenderer extends LivingEntityRenderer<CalamitySegment, CalamityModel<CalamitySegment>> {
    private final ResourceLocation texture;

    public SegmentRenderer(EntityRendererProvider.Context context, String segment) {
        super(context, new CalamityModel<>(), 1.0F);
        this.texture = new ResourceLocation("spore", "textures/entity/" + segment + ".png");
    }

    @Override
    public ResourceLocation m_5478_(CalamitySegment entity) {
        return texture;
    }
}
