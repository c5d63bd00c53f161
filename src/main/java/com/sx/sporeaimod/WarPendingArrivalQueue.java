package com.sx.sporeaimod;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * In-memory schedule of detachment arrivals: detachment id to the tick its next group is due.
 * Server thread only; cleared when a server starts, when every campaign ends or when no war unit
 * is configured.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class WarPendingArrivalQueue {
    private static final Map<UUID, Long> DUE = new HashMap<>();

    private WarPendingArrivalQueue() {
    }

    /** The schedule outlives a server within one process, so a starting server begins empty. */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        clear();
    }

    public static void clear() {
        DUE.clear();
    }

    /** An arrival already queued keeps its original due tick. */
    public static void queueIfAbsent(UUID detachmentId, long dueTick) {
        if (detachmentId != null) DUE.putIfAbsent(detachmentId, dueTick);
    }

    /** A snapshot of the queued detachment ids. */
    public static Set<UUID> queuedIds() {
        return Set.copyOf(DUE.keySet());
    }

    /** Keeps only the given ids; a null collection empties the queue. */
    public static void retainAll(Collection<UUID> keepIds) {
        if (keepIds == null) {
            DUE.clear();
        } else {
            DUE.keySet().retainAll(keepIds);
        }
    }

    /** True, and the entry is removed, when the arrival is queued and due at now. */
    public static boolean claimIfDue(UUID detachmentId, long now) {
        Long due = detachmentId == null ? null : DUE.get(detachmentId);
        if (due == null || due > now) return false;
        DUE.remove(detachmentId);
        return true;
    }

    /** Queues or moves the arrival to the given tick. */
    public static void reschedule(UUID detachmentId, long dueTick) {
        if (detachmentId != null) DUE.put(detachmentId, dueTick);
    }

    public static void remove(Collection<UUID> detachmentIds) {
        if (detachmentIds == null) return;
        for (UUID id : detachmentIds) {
            if (id != null) DUE.remove(id);
        }
    }
}
