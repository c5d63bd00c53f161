// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.simibubi.create.content.kinetics.press;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The press's block entity: it loads its network by {@link #IMPACT} SU per RPM. */
public class MechanicalPressBlockEntity extends KineticBlockEntity {
    /** The stand-in's stress impact of a press, per RPM. */
    public static final float IMPACT = 8.0F;

    public MechanicalPressBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public float calculateStressApplied() {
        return IMPACT;
    }
}
