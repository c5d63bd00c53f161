// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/** The renderer providers registered per entity type; the game's own living types have theirs. */
public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    static {
        m_174036_(EntityType.f_20532_, plain(new ResourceLocation("minecraft", "textures/entity/player/wide/steve.png")));
        m_174036_(EntityType.f_20460_, plain(new ResourceLocation("minecraft", "textures/entity/iron_golem/iron_golem.png")));
        m_174036_(EntityType.ZOMBIE, plain(new ResourceLocation("minecraft", "textures/entity/zombie/zombie.png")));
    }

    /** register */
    public static <T extends Entity> void m_174036_(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** createEntityRenderers: one renderer per registered type; a provider that throws is reported and skipped */
    public static Map<EntityType<?>, EntityRenderer<?>> m_174049_(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?>> renderers = new LinkedHashMap<>();
        PROVIDERS.forEach((type, provider) -> {
            try {
                renderers.put(type, provider.m_174009_(context));
            } catch (RuntimeException | LinkageError e) {
                System.err.println("[client] Failed to create renderer for " + type + ": " + e);
            }
        });
        return renderers;
    }

    /**
     * Stand-in: a plain living-entity renderer with that texture and a model of no parts (the
     * RenderLivingEvent and RenderNameTagEvent fire as for any living entity), for a type whose own
     * renderer nothing here calls.
     */
    public static <T extends LivingEntity> EntityRendererProvider<T> plain(ResourceLocation texture) {
        return context -> new LivingEntityRenderer<T, EntityModel<T>>(context, new EntityModel<>() {
            @Override
            public void m_6973_(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
                                float headPitch) {
            }

            @Override
            public void m_7695_(PoseStack pose, VertexConsumer consumer, int light, int overlay, float red, float green,
                                float blue, float alpha) {
            }
        }, 0.5F) {
            @Override
            public ResourceLocation m_5478_(T entity) {
                return texture;
            }
        };
    }
}
