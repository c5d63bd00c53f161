package com.sx.sporeaimod;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client cache of the latest crank behaviour snapshot per entity id. Written from enqueued packet
 * work and read by the behaviour screen, which checks the body UUID itself.
 */
public final class MindCrankBehaviorClientState {
    private static final Map<Integer, MindCrankBehaviorPayloads.Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();

    private MindCrankBehaviorClientState() {
    }

    /** Replaces the entry for the snapshot's entity id; null is ignored. */
    public static void receive(MindCrankBehaviorPayloads.Snapshot snapshot) {
        if (snapshot != null) {
            SNAPSHOTS.put(snapshot.entityId(), snapshot);
        }
    }

    /** The latest snapshot for the entity id, or null. */
    public static MindCrankBehaviorPayloads.Snapshot get(int entityId) {
        return SNAPSHOTS.get(entityId);
    }
}
