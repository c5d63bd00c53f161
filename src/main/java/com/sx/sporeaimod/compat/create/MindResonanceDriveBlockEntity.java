/*
 * A generating block entity that charges its bound mind for the load its output carries. Each
 * server tick, after the parent tick, settleActualLoad gets the allocated load from
 * MindLoadBilling and adds it to a pending balance kept per mind. Once units are due, it pays them
 * through MindDrivePowerService, and a short payment revokes the authorized output. The output
 * itself is sampled from MindDrivePowerService using the bound mind and the reversed flag.
 * Binding, direction and balances are saved, but balances are kept out of client packets.
 */
package com.sx.sporeaimod.compat.create;

import com.sx.sporeaimod.kinetics.MindDriveBindingTarget;
import com.sx.sporeaimod.kinetics.MindDrivePowerService;
import com.sx.sporeaimod.kinetics.MindGeneratorOutput;
import com.sx.sporeaimod.kinetics.MindLoadBilling;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class MindResonanceDriveBlockEntity extends MindGeneratingBlockEntity implements MindDriveBindingTarget {
    private static final String BOUND_MIND_ID_KEY = "boundMindId";
    private static final String REVERSED_KEY = "reversed";
    private static final String PENDING_LOAD_SU_SECONDS_KEY = "pendingLoadSuSeconds";

    private UUID boundMindId;
    private boolean reversed;
    /**
     * Keyed by mind, so balances of minds bound earlier stay stored. Only the entry of the
     * currently bound mind is ever updated.
     */
    private final Map<UUID, Double> pendingLoadSuSeconds = new HashMap<>();

    public MindResonanceDriveBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) CreateMindKineticsRegistration.MIND_RESONANCE_DRIVE_BE.get(), pos, state);
    }

    @Override
    public UUID getBoundMindId() {
        return boundMindId;
    }

    @Override
    public void setBoundMindId(UUID boundMindId) {
        // An unchanged value returns early, so m_6596_ is not called for nothing.
        if (Objects.equals(this.boundMindId, boundMindId)) {
            return;
        }
        this.boundMindId = boundMindId;
        m_6596_();
    }

    @Override
    public boolean isReversed() {
        return reversed;
    }

    @Override
    public void setReversed(boolean reversed) {
        if (this.reversed == reversed) {
            return;
        }
        this.reversed = reversed;
        m_6596_();
    }

    @Override
    public void tick() {
        super.tick();
        if (f_58857_ instanceof ServerLevel serverLevel) {
            settleActualLoad(serverLevel);
        }
    }

    private void settleActualLoad(ServerLevel serverLevel) {
        if (boundMindId == null) {
            return;
        }
        // The running flag passed to MindLoadBilling is getSpeed() != 0, so a stopped drive is
        // billed as not running.
        double allocatedLoadSU = MindLoadBilling.allocatedLoadSU(
                stress, capacity, currentAuthorizedStressCapacitySU(), getSpeed() != 0.0F);
        double before = pendingLoadSuSeconds.getOrDefault(boundMindId, 0.0D);
        double pending = MindLoadBilling.accrueOneTick(before, allocatedLoadSU);
        // Nothing is due while no load is allocated, even if a balance remains. The same 5120.0 is
        // passed to nutrientsDue and remainingAfterPayment, so the amount due and the remainder
        // are computed on one scale.
        int due = allocatedLoadSU > 0.0D
                ? MindLoadBilling.nutrientsDue(pending, 5120.0D)
                : 0;
        if (due > 0) {
            int paid = MindDrivePowerService.consumeForLoad(serverLevel, f_58858_, boundMindId, due);
            pending = MindLoadBilling.remainingAfterPayment(
                    pending, paid, 5120.0D);
            // A partial payment leaves the unpaid part in pending and also revokes the authorized
            // output.
            if (paid < due) {
                revokeAuthorizedOutput();
            }
        }
        // Zero balances are removed rather than stored, matching the zero filters in write and
        // read.
        if (pending != 0.0D) {
            pendingLoadSuSeconds.put(boundMindId, pending);
        } else {
            pendingLoadSuSeconds.remove(boundMindId);
        }
        // The entity is marked changed only when the balance actually moved.
        if (Double.compare(before, pending) != 0) {
            m_6596_();
        }
    }

    @Override
    protected void write(CompoundTag tag, boolean clientPacket) {
        super.write(tag, clientPacket);
        if (boundMindId != null) {
            tag.m_128362_(BOUND_MIND_ID_KEY, boundMindId);
        }
        tag.m_128379_(REVERSED_KEY, reversed);
        // Client packets carry only the binding and direction. Non-finite and zero entries are
        // dropped, and an empty map writes no tag at all.
        if (!clientPacket && !pendingLoadSuSeconds.isEmpty()) {
            CompoundTag pendingTag = new CompoundTag();
            pendingLoadSuSeconds.forEach((mindId, pending) -> {
                if (mindId != null && pending != null
                        && Double.isFinite(pending) && pending != 0.0D) {
                    pendingTag.m_128347_(mindId.toString(), pending);
                }
            });
            if (!pendingTag.m_128456_()) {
                tag.m_128365_(PENDING_LOAD_SU_SECONDS_KEY, pendingTag);
            }
        }
    }

    @Override
    protected void read(CompoundTag tag, boolean clientPacket) {
        super.read(tag, clientPacket);
        // A missing key clears the binding, so loading a tag saved with no mind unbinds the drive.
        boundMindId = tag.m_128403_(BOUND_MIND_ID_KEY) ? tag.m_128342_(BOUND_MIND_ID_KEY) : null;
        reversed = tag.m_128471_(REVERSED_KEY);
        // Client reads leave balances alone, while server reads replace them entirely.
        if (!clientPacket) {
            pendingLoadSuSeconds.clear();
            CompoundTag pendingTag = tag.m_128469_(PENDING_LOAD_SU_SECONDS_KEY);
            for (String key : pendingTag.m_128431_()) {
                try {
                    UUID mindId = UUID.fromString(key);
                    double pending = pendingTag.m_128459_(key);
                    if (Double.isFinite(pending) && pending != 0.0D) {
                        pendingLoadSuSeconds.put(mindId, pending);
                    }
                } catch (IllegalArgumentException ignored) {
                    // Keys that are not valid UUIDs are skipped.
                }
            }
        }
    }

    @Override
    protected MindGeneratorOutput sampleAuthorizedOutput() {
        // Outside a ServerLevel the drive reports STOPPED.
        if (f_58857_ instanceof ServerLevel serverLevel) {
            return MindDrivePowerService.sample(serverLevel, f_58858_, boundMindId, reversed);
        }
        return MindGeneratorOutput.STOPPED;
    }
}
