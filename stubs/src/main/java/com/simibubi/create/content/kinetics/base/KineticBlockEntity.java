// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.simibubi.create.content.kinetics.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity that turns at a speed (RPM) in a kinetic network with a stress capacity and an
 * applied stress (SU). A network is the kinetic blocks joined shaft to shaft (each of two
 * neighbours has a shaft toward the other, {@link RotatedPillarKineticBlock#hasShaftTowards});
 * each tick every generator in it sets all of its members to the network's values
 * ({@link #propagate}): the speed of its fastest generator, the sum of the generators' capacities
 * (capacity per RPM times |RPM|) and the sum of the members' stress (impact per RPM times |RPM|).
 * A member no generator reached in the last tick stands still.
 */
public class KineticBlockEntity extends BlockEntity {
    protected float speed;
    protected float capacity;
    protected float stress;
    private boolean initialized;
    /** Game time of the last network pass that reached this block entity. */
    private long networkTime = -1L;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Runs once, on the first tick in a level. */
    public void initialize() {
    }

    /** Called every tick by the block's ticker. */
    public void tick() {
        if (!initialized && m_58898_()) {
            initialized = true;
            initialize();
        }
        if (f_58857_ != null && !f_58857_.f_46443_ && networkTime < f_58857_.m_46467_() - 1L) {
            join(0.0F, 0.0F, 0.0F, f_58857_.m_46467_() - 1L);
        }
    }

    /** Stress this block applies per RPM (a consumer's impact; none by default). */
    public float calculateStressApplied() {
        return 0.0F;
    }

    /** Finds the network this block entity is in and sets every member to the network's values. */
    protected void propagate() {
        Set<BlockPos> seen = new HashSet<>(List.of(f_58858_));
        List<KineticBlockEntity> members = new ArrayList<>(List.of(this));
        for (int i = 0; i < members.size(); i++) {
            KineticBlockEntity member = members.get(i);
            for (Direction face : Direction.values()) {
                BlockPos next = member.f_58858_.m_121945_(face);
                if (connects(member.f_58858_, face) && connects(next, face.m_122424_()) && seen.add(next)
                        && f_58857_.m_7702_(next) instanceof KineticBlockEntity neighbour) {
                    members.add(neighbour);
                }
            }
        }
        float networkSpeed = 0.0F;
        float networkCapacity = 0.0F;
        for (KineticBlockEntity member : members) {
            float generated = member.getGeneratedSpeed();
            networkCapacity += member.calculateAddedStressCapacity() * Math.abs(generated);
            if (Math.abs(generated) > Math.abs(networkSpeed)) {
                networkSpeed = generated;
            }
        }
        float networkStress = 0.0F;
        for (KineticBlockEntity member : members) {
            networkStress += member.calculateStressApplied() * Math.abs(networkSpeed);
        }
        for (KineticBlockEntity member : members) {
            member.join(networkSpeed, networkCapacity, networkStress, f_58857_.m_46467_());
        }
    }

    private boolean connects(BlockPos pos, Direction face) {
        BlockState state = f_58857_.m_8055_(pos);
        return state.m_60734_() instanceof RotatedPillarKineticBlock block && block.hasShaftTowards(f_58857_, pos, state, face);
    }

    private void join(float networkSpeed, float networkCapacity, float networkStress, long time) {
        networkTime = time;
        if (speed != networkSpeed || capacity != networkCapacity || stress != networkStress) {
            speed = networkSpeed;
            capacity = networkCapacity;
            stress = networkStress;
            m_6596_();
        }
    }

    public float getSpeed() {
        return speed;
    }

    public float getGeneratedSpeed() {
        return 0.0F;
    }

    /** Stress capacity added per RPM. */
    public float calculateAddedStressCapacity() {
        return 0.0F;
    }

    protected void write(CompoundTag tag, boolean clientPacket) {
        tag.m_128350_("Speed", speed);
        if (capacity != 0.0F || stress != 0.0F) {
            CompoundTag network = new CompoundTag();
            network.m_128350_("Stress", stress);
            network.m_128350_("Capacity", capacity);
            tag.m_128365_("Network", network);
        }
    }

    protected void read(CompoundTag tag, boolean clientPacket) {
        speed = tag.m_128457_("Speed");
        CompoundTag network = tag.m_128469_("Network");
        stress = network.m_128457_("Stress");
        capacity = network.m_128457_("Capacity");
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        read(tag, false);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        write(tag, false);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        write(tag, true);
        return tag;
    }
}
