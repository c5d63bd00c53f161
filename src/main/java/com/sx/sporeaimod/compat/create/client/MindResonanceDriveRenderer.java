/*
 * Renders the drive's spinning part as a Create kinetic model. registerPartials fills a shared
 * static map with one partial model per Direction. Each render call takes the model for the
 * block's output direction, rotates it by Create's current angle about that direction's axis value
 * and draws it into the buffer for the m_110451_ render type.
 */
package com.sx.sporeaimod.compat.create.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.content.kinetics.base.KineticBlockEntityRenderer;
import com.sx.sporeaimod.compat.create.MindResonanceDriveBlock;
import com.sx.sporeaimod.compat.create.MindResonanceDriveBlockEntity;

import dev.engine_room.flywheel.lib.model.baked.PartialModel;

import java.util.EnumMap;
import java.util.Map;

import net.createmod.catnip.render.CachedBuffers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public final class MindResonanceDriveRenderer implements BlockEntityRenderer<MindResonanceDriveBlockEntity> {
    /**
     * Filled only by registerPartials, which must run before the first render or the lookup below
     * returns null.
     */
    private static final Map<Direction, PartialModel> MOVING = new EnumMap<>(Direction.class);

    public static void registerPartials() {
        for (Direction direction : Direction.values()) {
            // NORTH maps to the plain rotating model; every other direction uses rotating_
            // followed by its m_7912_ name.
            String suffix = direction == Direction.NORTH ? "rotating" : "rotating_" + direction.m_7912_();
            MOVING.put(direction, PartialModel.of(new ResourceLocation(
                    "spore_ai", "block/mind_resonance_drive/" + suffix)));
        }
    }

    public MindResonanceDriveRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void m_6922_(MindResonanceDriveBlockEntity drive, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light, int overlay) {
        Direction output = MindResonanceDriveBlock.getOutputDirection(drive.m_58900_());
        // The same m_122434_ value feeds both the angle and the transform, so the model turns
        // about the axis its angle was computed for.
        float angle = KineticBlockEntityRenderer.getAngleForBe(drive, drive.m_58899_(), output.m_122434_());
        KineticBlockEntityRenderer.kineticRotationTransform(
                        CachedBuffers.partial(MOVING.get(output), drive.m_58900_()),
                        drive, output.m_122434_(), angle, light)
                .renderInto(pose, buffers.m_6299_(RenderType.m_110451_()));
    }
}
