/*
 * Holds a Mind War Node's ownership as one immutable Snapshot, which is either fully valid or
 * absent. bind, rebind and NBT loading all pass through validated. It rejects null or all-zero
 * ids, a mind id equal to the node id, and any kind other than OUTPOST or RESOURCE. The block
 * entity saves with saveToDisk and restores with loadFromDisk, and it uses snapshotFromTag on its
 * own for client sync.
 */
package com.sx.sporeaimod;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/** Fail-closed ownership fields for Mind War Node block entities. */
final class MindWarNodeOwnershipState {
    private Snapshot snapshot;

    record Snapshot(UUID mindId, TerritoryNodeKind kind, UUID nodeId) {}

    Optional<Snapshot> snapshot() { return Optional.ofNullable(snapshot); }
    Optional<UUID> mindId() { return snapshot().map(Snapshot::mindId); }
    Optional<UUID> nodeId() { return snapshot().map(Snapshot::nodeId); }
    Optional<TerritoryNodeKind> nodeKind() { return snapshot().map(Snapshot::kind); }

    /**
     * Binding is one-shot. Once it is set, a bind succeeds only when it asks for exactly the
     * stored values, and it never changes them. Invalid requests fail.
     */
    boolean bind(UUID mindId, TerritoryNodeKind kind, UUID nodeId) {
        Optional<Snapshot> requested = validated(mindId, kind, nodeId);
        if (requested.isEmpty()) return false;
        if (snapshot == null) {
            snapshot = requested.get();
            return true;
        }
        return snapshot.equals(requested.get());
    }

    /**
     * Changes only the mind and keeps the kind and node id. An unbound state cannot be rebound,
     * and the new mind must also pass validation.
     */
    boolean rebind(UUID mindId) {
        if (snapshot == null) return false;
        Optional<Snapshot> requested = validated(mindId, snapshot.kind(), snapshot.nodeId());
        if (requested.isEmpty()) return false;
        snapshot = requested.get();
        return true;
    }

    /**
     * Nothing is written while unbound, so a reload restores the unbound state.
     */
    void saveToDisk(CompoundTag tag) {
        snapshot().ifPresent(value -> {
            tag.m_128362_("MindId", value.mindId());
            tag.m_128362_("NodeId", value.nodeId());
            tag.m_128359_("NodeKind", value.kind().name());
        });
    }

    /**
     * A missing or invalid field clears the state rather than keeping the earlier snapshot.
     */
    boolean loadFromDisk(CompoundTag tag) {
        Optional<Snapshot> loaded = snapshotFromTag(tag);
        snapshot = loaded.orElse(null);
        return loaded.isPresent();
    }

    /** Reads a validated snapshot from a tag; empty when fields are missing or invalid. */
    static Optional<Snapshot> snapshotFromTag(CompoundTag tag) {
        if (tag == null || !tag.m_128403_("MindId") || !tag.m_128403_("NodeId")) {
            return Optional.empty();
        }
        TerritoryNodeKind kind;
        try {
            // A kind name that no TerritoryNodeKind constant matches makes valueOf throw, which
            // yields an empty result.
            kind = TerritoryNodeKind.valueOf(tag.m_128461_("NodeKind"));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
        return validated(tag.m_128342_("MindId"), kind, tag.m_128342_("NodeId"));
    }

    private static Optional<Snapshot> validated(UUID mindId, TerritoryNodeKind kind, UUID nodeId) {
        if (mindId == null || nodeId == null || kind == null || isZero(mindId) || isZero(nodeId)
            || mindId.equals(nodeId)
            || (kind != TerritoryNodeKind.OUTPOST && kind != TerritoryNodeKind.RESOURCE)) {
            return Optional.empty();
        }
        return Optional.of(new Snapshot(mindId, kind, nodeId));
    }

    private static boolean isZero(UUID value) {
        return value.getMostSignificantBits() == 0L && value.getLeastSignificantBits() == 0L;
    }
}
