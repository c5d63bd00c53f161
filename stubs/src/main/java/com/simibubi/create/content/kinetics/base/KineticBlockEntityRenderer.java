// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.simibubi.create.content.kinetics.base;

import com.mojang.blaze3d.vertex.PoseStack;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/** Renders a kinetic block entity's rotating part; its statics give the current angle of a part. */
public class KineticBlockEntityRenderer<T extends KineticBlockEntity> implements BlockEntityRenderer<T> {
    /**
     * The angle (radians) of a part of the block entity at pos turning about axis: the game time
     * times the speed (3/10 degree per tick per rpm) plus the offset that keeps neighbouring
     * shafts in mesh.
     */
    public static float getAngleForBe(KineticBlockEntity be, BlockPos pos, Direction.Axis axis) {
        float time = be.m_58904_() == null ? 0.0F : be.m_58904_().m_46467_();
        float offset = getRotationOffsetForPosition(pos, axis);
        return ((time * be.getSpeed() * 3.0F / 10.0F + offset) % 360.0F) / 180.0F * (float) Math.PI;
    }

    /** Lights the buffer and turns it by the angle about the axis. */
    public static SuperByteBuffer kineticRotationTransform(SuperByteBuffer buffer, KineticBlockEntity be,
                                                           Direction.Axis axis, float angle, int light) {
        buffer.light(light);
        buffer.rotateCentered(angle, Direction.m_122387_(axis, Direction.AxisDirection.POSITIVE));
        return buffer;
    }

    private static float getRotationOffsetForPosition(BlockPos pos, Direction.Axis axis) {
        int sum = (axis == Direction.Axis.X ? 0 : pos.m_123341_())
                + (axis == Direction.Axis.Y ? 0 : pos.m_123342_())
                + (axis == Direction.Axis.Z ? 0 : pos.m_123343_());
        return Math.floorMod(sum, 2) == 0 ? 22.5F : 0.0F;
    }

    @Override
    public void m_6922_(T be, float partialTick, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }
}
