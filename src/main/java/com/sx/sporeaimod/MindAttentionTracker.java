package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, in memory only, when each player last turned to each mind, and notes every time a
 * player turns to a mind while another one had their attention shortly before. MindConflictManager
 * drains those shifts into jealousy. Callers may be on any thread.
 */
public final class MindAttentionTracker {
    private static final MindAttentionTracker GLOBAL = new MindAttentionTracker();
    /** Attention given within this many ticks before still makes the earlier mind jealous. */
    private static final long RIVAL_WINDOW_TICKS = 5L * 60L * 20L;
    /** Minds remembered per player; the least recent is forgotten first. */
    private static final int MAX_MINDS_PER_PLAYER = 8;
    /** Undrained shifts beyond this many are dropped, oldest first. */
    private static final int MAX_PENDING_SHIFTS = 256;

    private final Map<UUID, Map<UUID, Long>> lastAttention = new ConcurrentHashMap<>();
    private final List<Shift> pendingShifts = new ArrayList<>();

    private MindAttentionTracker() {
    }

    public static MindAttentionTracker global() {
        return GLOBAL;
    }

    public enum AttentionKind { ACTIVE_BIND, WISH, CHAT }

    /** Player turned to mind `to` of kind `kind` while mind `from` had their attention recently. */
    public record Shift(UUID playerId, UUID from, UUID to, AttentionKind kind, long gameTime) {
    }

    public void record(UUID playerId, UUID mindId, AttentionKind kind, long gameTime) {
        if (playerId == null || mindId == null || kind == null) return;
        Map<UUID, Long> minds = lastAttention.computeIfAbsent(playerId, id -> new LinkedHashMap<>());
        synchronized (minds) {
            for (Map.Entry<UUID, Long> entry : minds.entrySet()) {
                long age = gameTime - entry.getValue();
                if (!entry.getKey().equals(mindId) && age >= 0L && age <= RIVAL_WINDOW_TICKS) {
                    addShift(new Shift(playerId, entry.getKey(), mindId, kind, gameTime));
                }
            }
            // Re-inserting keeps the map in order of last attention.
            minds.remove(mindId);
            minds.put(mindId, gameTime);
            if (minds.size() > MAX_MINDS_PER_PLAYER) minds.remove(minds.keySet().iterator().next());
        }
    }

    /** Returns and forgets the shifts noted since the last call, oldest first. */
    public List<Shift> drainShifts() {
        synchronized (pendingShifts) {
            List<Shift> drained = List.copyOf(pendingShifts);
            pendingShifts.clear();
            return drained;
        }
    }

    public void clearMind(UUID mindId) {
        if (mindId == null) return;
        for (Map<UUID, Long> minds : lastAttention.values()) {
            synchronized (minds) {
                minds.remove(mindId);
            }
        }
        synchronized (pendingShifts) {
            pendingShifts.removeIf(shift -> shift.from().equals(mindId) || shift.to().equals(mindId));
        }
    }

    public void clearAll() {
        lastAttention.clear();
        synchronized (pendingShifts) {
            pendingShifts.clear();
        }
    }

    private void addShift(Shift shift) {
        synchronized (pendingShifts) {
            pendingShifts.add(shift);
            if (pendingShifts.size() > MAX_PENDING_SHIFTS) pendingShifts.remove(0);
        }
    }
}
