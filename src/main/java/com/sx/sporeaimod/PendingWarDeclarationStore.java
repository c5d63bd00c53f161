package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory declarations that wait for the player: per player and source mind either a chosen
 * target that awaits confirmation or, with no target, a request that awaits a target. Entries
 * expire at a game tick. Synchronized, so any thread may use it.
 */
public final class PendingWarDeclarationStore {
    /** The state of one player's declaration for one source mind; target null awaits a target. */
    public record Entry(UUID targetMindId, long expiresAtTick) {
    }

    private record Key(UUID playerId, UUID sourceMindId) {
    }

    private final Map<Key, Entry> entries = new HashMap<>();

    /** Replaces whatever the player held for the source mind. */
    public synchronized void put(UUID playerId, UUID sourceMindId, UUID targetMindId, long expiresAtTick) {
        if (playerId == null || sourceMindId == null) return;
        entries.put(new Key(playerId, sourceMindId), new Entry(targetMindId, expiresAtTick));
    }

    /** The unexpired entry, or null; an expired one is dropped by this read. */
    public synchronized Entry get(UUID playerId, UUID sourceMindId, long now) {
        Key key = new Key(playerId, sourceMindId);
        Entry entry = entries.get(key);
        if (entry == null) return null;
        if (now >= entry.expiresAtTick()) {
            entries.remove(key);
            return null;
        }
        return entry;
    }

    public synchronized void remove(UUID playerId, UUID sourceMindId) {
        entries.remove(new Key(playerId, sourceMindId));
    }

    public synchronized void clear() {
        entries.clear();
    }

    /** Drops every entry whose source or target is the mind. A null id does nothing. */
    public synchronized void invalidateMind(UUID mindId) {
        if (mindId == null) return;
        entries.entrySet().removeIf(entry -> mindId.equals(entry.getKey().sourceMindId())
                || mindId.equals(entry.getValue().targetMindId()));
    }
}
