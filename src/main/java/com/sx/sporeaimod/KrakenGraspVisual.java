/*
 * Draws a sagging tinted ribbon from each of a source entity's two arms to whatever entity that
 * arm holds, positioned relative to the source. Arm targets come from reflective calls that return
 * entity ids, and reflection failures propagate to the caller.
 */
package com.sx.sporeaimod;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

final class KrakenGraspVisual {
    static void render(
            LivingEntity source,
            float partial,
            PoseStack poses,
            MultiBufferSource buffers,
            int light
    ) throws ReflectiveOperationException {
        for (boolean left : new boolean[]{false,true}) {
            int id = ((Number)source.getClass().getMethod(left?"getLeftArmEntity":"getRightArmEntity").invoke(source)).intValue();
            Entity victim =
                    source.m_9236_().m_6815_(id);
            // A target is drawn only if it exists, is not the source, is alive and is riding the
            // source.
            if (victim == null || victim == source ||
                    !victim.m_6084_() || victim.m_20202_() != source) {
                continue;
            }

            // The start sits 0.48 to either side at height 1.55, turned by the source's body yaw.
            // The end aims at 45 percent of the target's height, relative to the source's
            // interpolated position.
            Vec3 start=new Vec3(left?.48:-.48,1.55,0)
                    .m_82524_((float)Math.toRadians(-source.f_20883_));
            Vec3 end=victim.m_20318_(partial).m_82520_(0,victim.m_20206_()*.45,0)
                    .m_82546_(source.m_20318_(partial));
            // A squared length above 4096 means the target is more than 64 blocks away, so that
            // arm is skipped.
            if(end.m_82556_()>64*64) {
                continue;
            }
            VertexConsumer vertex=buffers.m_6299_(RenderType.m_110475_());
            Matrix4f matrix=poses.m_85850_().m_252922_();
            for(int plane=0;plane<2;plane++){
                for(int step=0;step<=32;step++){
                    // Plane 0 spreads the ribbon along x and plane 1 along y, giving two crossed
                    // strips. Plane 1 walks the 33 points in reverse.
                    int i=plane==0?step:32-step;
                    double t=i/32.;
                    Vec3 point=start.m_165921_(end,t)
                            .m_82520_(0,-Math.sin(t*Math.PI)*.35,0);
                    float width=(float)(.10-.04*t);
                    float shade=i%2==0?1F:.8F;
                    for(int edge:new int[]{-1,1}){
                            vertex.m_252986_(matrix,
                                    (float)point.f_82479_+
                                            (plane==0?width*edge:0),
                                    (float)point.f_82480_+
                                            (plane==1?width*edge:0),
                                    (float)point.f_82481_)
                                    .m_85950_(.37F*shade,.28F*shade,.45F*shade,1)
                                    .m_85969_(light).m_5752_();
                    }
                }
            }
        }
    }
}
