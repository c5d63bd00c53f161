package com.sx.sporeaimod;

import java.util.HashSet;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;

/**
 * Per-entity Hohlfresser animation edges: burrowing ("extra3") and emerging ("extra4"), plus the
 * segment-to-head walk shared with the Leviathan.
 */
public final class HohlfresserYsmState {
    /** Longest parent chain followed from a segment to its head. */
    private static final int MAX_CHAIN = 256;

    private Boolean underground;

    /**
     * Called every frame. The first call only records the state; afterwards a change to
     * underground returns "extra3" (burrow) and a change back returns "extra4" (emerge).
     */
    public String poll(boolean underground) {
        Boolean previous = this.underground;
        this.underground = underground;
        if (previous == null || previous == underground) return "";
        return underground ? "extra3" : "extra4";
    }

    /** "calamity_hohlfresser_adapted" or "calamity_hohlfresser_normal". */
    public static String model(boolean adaptation) {
        return "calamity_hohlfresser_" + (adaptation ? "adapted" : "normal");
    }

    /**
     * Follows parent links from a segment to the head. Each step asks parentOf for the next id;
     * the walk ends at the first id that isHead accepts and returns it. It returns -1 when a
     * parent is negative, is neither a head nor a segment, repeats, or the chain is longer than
     * 256 links.
     */
    public static int head(int segmentEntityId, IntPredicate isSegment, IntUnaryOperator parentOf,
            IntPredicate isHead) {
        Set<Integer> seen = new HashSet<>();
        int current = segmentEntityId;
        for (int step = 0; step < MAX_CHAIN && seen.add(current); step++) {
            int parent = parentOf.applyAsInt(current);
            if (parent < 0) return -1;
            if (isHead.test(parent)) return parent;
            if (!isSegment.test(parent)) return -1;
            current = parent;
        }
        return -1;
    }
}
