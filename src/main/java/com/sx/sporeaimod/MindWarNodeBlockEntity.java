/*
 * Block entity that keeps a War Node's mind, kind and node id in a MindWarNodeOwnershipState and
 * sends them to clients. On the server the state is written to and read from NBT. The same fields
 * travel in the update tag and packet. The client keeps only a validated snapshot of them, apart
 * from the server's ownership.
 */
package com.sx.sporeaimod;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Block entity holding the disk-saved ownership of a Mind War Node. */
public final class MindWarNodeBlockEntity extends BlockEntity {
    private final MindWarNodeOwnershipState ownership = new MindWarNodeOwnershipState();
    private Optional<MindWarNodeOwnershipState.Snapshot> clientSnapshot = Optional.empty();

    public MindWarNodeBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) WarTheaterRegistration.MIND_WAR_NODE_BE.get(), pos, state);
    }

    public Optional<UUID> mindId() { return ownership.mindId(); }
    public Optional<UUID> nodeId() { return ownership.nodeId(); }
    public Optional<TerritoryNodeKind> nodeKind() { return ownership.nodeKind(); }
    Optional<MindWarNodeOwnershipState.Snapshot> clientSnapshot() { return clientSnapshot; }

    boolean bind(UUID mindId, TerritoryNodeKind kind, UUID nodeId) {
        // Binding is refused on a client-side level. Only a bind that sets the state for the first
        // time marks the block changed. Repeating an identical bind succeeds without a save.
        if (m_58904_() != null && m_58904_().m_5776_()) return false;
        boolean wasUnbound = ownership.snapshot().isEmpty();
        if (!ownership.bind(mindId, kind, nodeId)) return false;
        if (wasUnbound) m_6596_();
        return true;
    }

    boolean rebind(UUID mindId) {
        if (m_58904_() != null && m_58904_().m_5776_()) return false;
        // A successful rebind always marks the block changed, since the mind has been replaced.
        if (!ownership.rebind(mindId)) return false;
        m_6596_();
        return true;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ownership.saveToDisk(tag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        ownership.loadFromDisk(tag);
        // Loading drops any client snapshot, so stale sync data is not mixed with the loaded
        // fields.
        clientSnapshot = Optional.empty();
    }

    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * The update tag holds only the ownership fields. An unbound node sends an empty tag, which
     * the client reads as no snapshot.
     */
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        ownership.saveToDisk(tag);
        return tag;
    }

    public void handleUpdateTag(CompoundTag tag) {
        clientSnapshot = MindWarNodeOwnershipState.snapshotFromTag(tag);
    }

    /**
     * A packet without a tag leaves the previous client snapshot in place.
     */
    public void onDataPacket(Connection net, ClientboundBlockEntityDataPacket pkt) {
        CompoundTag tag = pkt.m_131708_();
        if (tag != null) handleUpdateTag(tag);
    }

    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
