// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A block entity that turns at a speed (RPM) in a kinetic network with a stress capacity and an
 * applied stress (SU). The stand-in has no shaft networks: a generator is its own network, so its
 * capacity is what it provides and its stress is zero.
 */
public class KineticBlockEntity extends BlockEntity {
    protected float speed;
    protected float capacity;
    protected float stress;
    private boolean initialized;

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
