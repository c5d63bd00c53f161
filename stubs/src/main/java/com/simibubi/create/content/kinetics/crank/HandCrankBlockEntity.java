// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.simibubi.create.content.kinetics.crank;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Generates speed for 10 ticks after each turn, in the turned direction. */
public class HandCrankBlockEntity extends GeneratingKineticBlockEntity {
    /** Create's stress capacity of a hand crank, per RPM. */
    private static final float CAPACITY = 8.0F;

    public int inUse;
    public boolean backwards;

    public HandCrankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public void turn(boolean back) {
        boolean update = getGeneratedSpeed() == 0.0F || back != backwards;
        inUse = 10;
        backwards = back;
        // Unlike Create, which updates the network only on the server, this stub also calls
        // updateGeneratedRotation here on the client.
        if (update) {
            updateGeneratedRotation();
        }
    }

    @Override
    public float getGeneratedSpeed() {
        if (inUse == 0 || !(m_58900_().m_60734_() instanceof HandCrankBlock crank)) {
            return 0.0F;
        }
        int rpm = (backwards ? 1 : -1) * crank.getRotationSpeed();
        Direction facing = m_58900_().m_61143_(HandCrankBlock.FACING);
        return facing.m_122421_() == Direction.AxisDirection.POSITIVE ? rpm : -rpm;
    }

    @Override
    public float calculateAddedStressCapacity() {
        // Create takes this capacity from its stress config, while this stub always returns a
        // fixed 8.
        lastCapacityProvided = CAPACITY;
        return CAPACITY;
    }

    @Override
    public void tick() {
        super.tick();
        if (inUse > 0) {
            inUse--;
            if (inUse == 0) {
                updateGeneratedRotation();
            }
        }
    }

    @Override
    protected void write(CompoundTag tag, boolean clientPacket) {
        tag.m_128405_("InUse", inUse);
        tag.m_128379_("Backwards", backwards);
        super.write(tag, clientPacket);
    }

    @Override
    protected void read(CompoundTag tag, boolean clientPacket) {
        inUse = tag.m_128451_("InUse");
        backwards = tag.m_128471_("Backwards");
        super.read(tag, clientPacket);
    }
}
