// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;

/** Renders one kind of entity; the base renders only the name tag. Nothing is drawn here. */
public abstract class EntityRenderer<T extends Entity> {
    /** entityRenderDispatcher */
    protected final EntityRenderDispatcher f_114476_;
    /** shadowRadius */
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    /** getTextureLocation */
    public abstract ResourceLocation m_5478_(T entity);

    /** render: the name tag, when RenderNameTagEvent allows it or leaves it to shouldShowName */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        RenderNameTagEvent event = new RenderNameTagEvent(entity, entity.m_5446_());
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() == Event.Result.DENY) {
            standin.ClientHost.drew("name tag hidden by RenderNameTagEvent");
        } else if (event.getResult() == Event.Result.ALLOW || m_6512_(entity)) {
            m_7649_(entity, event.getContent(), pose, buffers, packedLight);
        }
    }

    /** shouldShowName */
    protected boolean m_6512_(T entity) {
        return entity.m_6052_() && entity.m_8077_();
    }

    /** renderNameTag: positions the tag above the entity (no text is drawn in the world; the console's draw line names it) */
    protected void m_7649_(T entity, Component name, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        standin.ClientHost.drew("name tag \"" + name.getString() + "\"");
        pose.m_85836_();
        pose.m_252880_(0.0F, entity.m_20206_() + 0.5F, 0.0F);
        pose.m_85849_();
    }
}
