// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A kinetic source: its speed is {@link #getGeneratedSpeed()}, its capacity per RPM
 * {@link #calculateAddedStressCapacity()}; each tick (on the server) it drives its network.
 */
public abstract class GeneratingKineticBlockEntity extends KineticBlockEntity {
    protected float lastCapacityProvided;

    public GeneratingKineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void initialize() {
        super.initialize();
        updateGeneratedRotation();
    }

    @Override
    public void tick() {
        super.tick();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            propagate();
        }
    }

    /** Takes the generated speed and the matching network capacity (capacity per RPM times |RPM|). */
    public void updateGeneratedRotation() {
        if (f_58857_ == null || f_58857_.m_5776_()) {
            return;
        }
        float generated = getGeneratedSpeed();
        float addedCapacity = calculateAddedStressCapacity();
        if (generated == speed && capacity == addedCapacity * Math.abs(generated)) {
            return;
        }
        speed = generated;
        capacity = addedCapacity * Math.abs(generated);
        m_6596_();
    }
}
