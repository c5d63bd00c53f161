// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;

/** A kinetic block turning about its AXIS. */
public abstract class RotatedPillarKineticBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.f_61365_;

    public RotatedPillarKineticBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(m_49966_().m_61124_(AXIS, Direction.Axis.Y));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{AXIS});
        super.m_7926_(builder);
    }

    /** Quarter turns swap the X and Z axes. */
    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        if (rotation != Rotation.COUNTERCLOCKWISE_90 && rotation != Rotation.CLOCKWISE_90) {
            return state;
        }
        Direction.Axis axis = state.m_61143_(AXIS);
        return axis == Direction.Axis.X ? state.m_61124_(AXIS, Direction.Axis.Z)
                : axis == Direction.Axis.Z ? state.m_61124_(AXIS, Direction.Axis.X) : state;
    }

    /** What a wrench click on the face makes of the state: the axis turns to the face's axis. */
    public BlockState getRotatedBlockState(BlockState originalState, Direction targetedFace) {
        return originalState.m_61124_(AXIS, targetedFace.m_122434_());
    }

    public Direction.Axis getRotationAxis(BlockState state) {
        return state.m_61143_(AXIS);
    }

    public boolean hasShaftTowards(LevelReader world, BlockPos pos, BlockState state, Direction face) {
        return face.m_122434_() == state.m_61143_(AXIS);
    }

    /** Same block turning about the same axis: the network need not change. */
    protected boolean areStatesKineticallyEquivalent(BlockState oldState, BlockState newState) {
        return oldState.m_60734_() == newState.m_60734_() && getRotationAxis(oldState) == getRotationAxis(newState);
    }
}
