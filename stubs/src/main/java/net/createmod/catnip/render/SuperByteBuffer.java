// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.createmod.catnip.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * A baked model's vertices with transforms and light applied when rendered into a consumer.
 * The models here have no geometry, so nothing reaches the consumer; transforms reset after rendering.
 */
public class SuperByteBuffer {
    private final Matrix4f transforms = new Matrix4f();
    private int packedLight;

    SuperByteBuffer() {
    }

    /** Sets the light every vertex gets. */
    public SuperByteBuffer light(int packedLight) {
        this.packedLight = packedLight;
        return this;
    }

    /** Rotates by radians around the axis of the direction, through the block's centre. */
    public SuperByteBuffer rotateCentered(float radians, Direction axis) {
        Vector3f vector = new Vector3f(axis.getStepX(), axis.getStepY(), axis.getStepZ());
        transforms.translate(0.5F, 0.5F, 0.5F).rotate(radians, vector).translate(-0.5F, -0.5F, -0.5F);
        return this;
    }

    /** Emits the (absent) vertices through the pose and the transforms, then resets. */
    public void renderInto(PoseStack input, VertexConsumer builder) {
        transforms.identity();
        packedLight = 0;
    }
}
