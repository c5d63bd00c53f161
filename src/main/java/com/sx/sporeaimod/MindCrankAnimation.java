/*
 * Overrides the main-hand arm pose of a HumanoidMindEntity model while isCrankWorking is true,
 * looping it with ageInTicks. Nothing changes for null inputs or an idle mind.
 */
package com.sx.sporeaimod;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

public final class MindCrankAnimation {
    private MindCrankAnimation() {}

    public static void apply(HumanoidModel<HumanoidMindEntity> model,
            HumanoidMindEntity mind, float ageInTicks) {
        if (model == null || mind == null || !mind.isCrankWorking()) return;
        HumanoidArm mainArm = mind.m_5737_();
        ModelPart arm = mainArm == HumanoidArm.RIGHT
                ? model.f_102811_ : model.f_102812_;
        float sideSign = mainArm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // One loop takes about 9.7 ticks. Pitch spans -2.0 to -0.5, and roll spans -0.15 to 0.55
        // on the right arm, mirrored on the left.
        float phase = ageInTicks * 0.65F;
        float vertical = Mth.m_14031_(phase);
        float orbit = Mth.m_14089_(phase);

        // Pitch follows the sine stroke while yaw and roll follow the cosine, so the hand moves in a loop.
        arm.f_104203_ = -1.25F + vertical * 0.75F;
        // Yaw is added to the part's current value, so a second call in one frame doubles this
        // offset.
        arm.f_104204_ += sideSign * orbit * 0.25F;
        arm.f_104205_ = sideSign * (0.20F + orbit * 0.35F);
    }
}
