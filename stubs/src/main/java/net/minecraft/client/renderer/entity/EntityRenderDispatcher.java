// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.renderer.entity;

import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Holds the renderer of each entity type; made anew on each resource reload. */
public class EntityRenderDispatcher {
    private final ItemInHandRenderer itemInHandRenderer;
    private final EntityModelSet entityModels;
    private final ModelManager modelManager;
    private Map<EntityType<?>, EntityRenderer<?>> renderers = Map.of();

    public EntityRenderDispatcher(ItemInHandRenderer itemInHandRenderer, EntityModelSet entityModels,
                                  ModelManager modelManager) {
        this.itemInHandRenderer = itemInHandRenderer;
        this.entityModels = entityModels;
        this.modelManager = modelManager;
    }

    /** getRenderer, or null when the entity's type has none */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /**
     * render: the entity's renderer draws it at (x, y, z) relative to the camera (nothing when its
     * type has no renderer); noted for the console's draw line (standin.ClientHost.drew).
     */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yRot, float partialTick,
                                             PoseStack pose, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        standin.ClientHost.drew(renderer == null ? "no renderer" : "renderer " + standin.ClientHost.kind(renderer.getClass()));
        if (renderer == null) {
            return;
        }
        pose.m_85836_();
        pose.m_85837_(x, y, z);
        renderer.m_7392_(entity, yRot, partialTick, pose, buffers, packedLight);
        pose.m_85849_();
    }

    /** onResourceManagerReload: makes the renderers from the registered providers */
    public void m_6213_(ResourceManager resourceManager) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(
                this, itemInHandRenderer, resourceManager, entityModels, modelManager);
        renderers = EntityRenderers.m_174049_(context);
    }
}
