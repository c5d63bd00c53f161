/*
 * Draws the humanoid mind body, choosing each frame between four paths: the native bridge
 * renderer, the initial-form model, an appearance-selected open model, or the stable player model.
 * For the superclass render, the renderer's model field is swapped to the chosen model and
 * restored afterwards. The texture and render-type lookups read that field, so they follow
 * whichever model is active. The armor layer draws only when the entity asks for armor to be
 * shown.
 */
package com.sx.sporeaimod;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.resources.ResourceLocation;

public class HumanoidMindRenderer extends MobRenderer<HumanoidMindEntity, PlayerModel<HumanoidMindEntity>> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("spore_ai", "textures/entity/mind_girl.png");
    /**
     * Captured at construction, while the model field still holds the CrankPlayerModel passed to
     * super. It is the fallback whenever no other model applies.
     */
    private final PlayerModel<HumanoidMindEntity> stableModel = this.f_115290_;
    private final MindInitialFormModel initialModel;
    private final NativeYsmMindBridge nativeBridge;

    public HumanoidMindRenderer(EntityRendererProvider.Context context) {
        super(context, new CrankPlayerModel(context.m_174023_(ModelLayers.f_171166_)), 0.5f);
        this.nativeBridge = new NativeYsmMindBridge(context);
        NativeYsmCalamityBridge.initialize(context);
        OpenModelClient.context(context);
        MindAppearanceSelections.context(context);
        this.initialModel = MindInitialFormModel.load(context, context.m_174023_(ModelLayers.f_171166_));
        // These flags are set on the stable model only; models swapped in later keep their own
        // part settings.
        this.f_115290_.f_102809_.f_104207_ = true;
        this.f_115290_.f_103378_.f_104207_ = true;
        this.f_115290_.f_103376_.f_104207_ = true;
        this.f_115290_.f_103377_.f_104207_ = true;
        this.f_115290_.f_103374_.f_104207_ = true;
        this.f_115290_.f_103375_.f_104207_ = true;
        this.m_115326_(new HumanoidArmorLayer<HumanoidMindEntity, PlayerModel<HumanoidMindEntity>, HumanoidArmorModel<HumanoidMindEntity>>(this,
                new HumanoidArmorModel(context.m_174023_(ModelLayers.f_171167_)),
                new HumanoidArmorModel(context.m_174023_(ModelLayers.f_171168_)),
                context.m_266367_()) {
            @Override
            public void m_6494_(PoseStack matrixStack, MultiBufferSource buffer, int packedLight, HumanoidMindEntity entity, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                if (entity.isShowArmor()) {
                    super.m_6494_(matrixStack, buffer, packedLight, entity, limbSwing, limbSwingAmount, partialTick, ageInTicks, netHeadYaw, headPitch);
                }
            }
        });
        this.m_115326_(new ItemInHandLayer<>(this, context.m_234598_()));
    }

    @Override
    public ResourceLocation m_5478_(HumanoidMindEntity entity) {
        // An OpenMindModel sits in the model field only during a swapped render, so outside one
        // the default texture is returned.
        return usesInitialModel(entity) ? MindInitialFormModel.TEXTURE
                : this.f_115290_ instanceof OpenMindModel open ? open.texture : TEXTURE;
    }

    private boolean usesInitialModel(HumanoidMindEntity entity) {
        // False when no initial model was loaded, so such bodies fall through to the other paths.
        return initialModel != null && MindBodyPresentation.usesInitialForm(entity.getBodyStage());
    }

    @Override
    public void m_7392_(HumanoidMindEntity entity, float yaw, float partialTick, PoseStack matrixStack, MultiBufferSource buffer, int packedLight) {
        // When the native bridge draws the body, the superclass render is skipped, so the name-tag
        // check and draw it would normally do are run here instead.
        if (!usesInitialModel(entity)
                && nativeBridge.render(entity, yaw, partialTick, matrixStack, buffer, packedLight)) {
            if (this.m_6512_(entity)) {
                this.m_7649_(entity, entity.m_5446_(), matrixStack, buffer, packedLight);
            }
            return;
        }
        PlayerModel<HumanoidMindEntity> previous = this.f_115290_;
        OpenMindModel selected = usesInitialModel(entity) ? null : MindAppearanceSelections.openModel(entity);
        // Initial form takes priority over a selected open model, which takes priority over the
        // stable model.
        this.f_115290_ = usesInitialModel(entity) ? initialModel : selected != null ? selected : stableModel;
        try {
            super.m_7392_(entity, yaw, partialTick, matrixStack, buffer, packedLight);
        } finally {
            // Restoring in finally keeps a render failure from leaving a swapped model in place
            // for later entities and frames.
            this.f_115290_ = previous;
        }
    }

    @Override
    protected RenderType m_7225_(HumanoidMindEntity entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        // Hidden bodies keep the superclass choice; visible ones always use this type bound to the
        // current texture.
        if (!bodyVisible) {
            return super.m_7225_(entity, bodyVisible, translucent, glowing);
        }
        return RenderType.m_110458_(m_5478_(entity));
    }

    private static final class CrankPlayerModel extends PlayerModel<HumanoidMindEntity> {
        private CrankPlayerModel(ModelPart root) {
            super(root, true);
        }

        @Override
        public void m_6973_(HumanoidMindEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
            super.m_6973_(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
            // The crank animation runs after the standard pose, so its changes are the ones that
            // remain.
            MindCrankAnimation.apply(this, entity, ageInTicks);
        }
    }
}
