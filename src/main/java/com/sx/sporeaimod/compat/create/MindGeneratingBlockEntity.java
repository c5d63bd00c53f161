/*
 * Base for Create generating block entities whose speed and capacity come from a
 * MindGeneratorOutput supplied by the subclass. When f_58857_ is set and not f_46443_, the output
 * is sampled at initialize and on every tick, and updateGeneratedRotation runs only when the
 * sample changes. revokeAuthorizedOutput forces STOPPED until the next tick resamples.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.kinetics.base.GeneratingKineticBlockEntity;
import com.sx.sporeaimod.kinetics.MindGeneratorOutput;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class MindGeneratingBlockEntity extends GeneratingKineticBlockEntity {
    private MindGeneratorOutput output = MindGeneratorOutput.STOPPED;

    protected MindGeneratingBlockEntity(BlockEntityType<?> type, BlockPos pos,
                                        BlockState state) {
        super(type, pos, state);
    }

    /**
     * Subclasses may return null, which sample turns into STOPPED.
     */
    protected abstract MindGeneratorOutput sampleAuthorizedOutput();

    private MindGeneratorOutput sample() {
        MindGeneratorOutput next = sampleAuthorizedOutput();
        return next == null ? MindGeneratorOutput.STOPPED : next;
    }

    @Override
    public void initialize() {
        // output and lastCapacityProvided are set before super.initialize, so anything it reads
        // through getGeneratedSpeed or calculateAddedStressCapacity sees the sample rather than
        // the initial STOPPED.
        if (f_58857_ != null && !f_58857_.f_46443_) {
            output = sample();
            lastCapacityProvided = output.baseCapacity();
        }
        super.initialize();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            updateGeneratedRotation();
        }
    }

    @Override
    public void tick() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            MindGeneratorOutput next = sample();
            if (!next.equals(output)) {
                output = next;
                updateGeneratedRotation();
            }
        }
        super.tick();
    }

    /**
     * Drops the sign of rpm; for example, rpm -32 with baseCapacity 4 gives 128.
     */
    protected final double currentAuthorizedStressCapacitySU() {
        return (double) Math.abs(output.rpm()) * output.baseCapacity();
    }

    protected final void revokeAuthorizedOutput() {
        if (output.equals(MindGeneratorOutput.STOPPED)) {
            return;
        }
        output = MindGeneratorOutput.STOPPED;
        if (f_58857_ != null && !f_58857_.f_46443_) {
            updateGeneratedRotation();
        }
    }

    @Override
    public float getGeneratedSpeed() {
        return output.rpm();
    }

    @Override
    public float calculateAddedStressCapacity() {
        lastCapacityProvided = output.baseCapacity();
        return lastCapacityProvided;
    }
}
