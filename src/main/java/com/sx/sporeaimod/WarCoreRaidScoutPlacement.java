package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

/** Candidate feet positions for a raid scout, relative to the search centre, tried in order. */
public final class WarCoreRaidScoutPlacement {
    private static final int[][] DIRECTIONS = {
            {1, 0}, {0, 1}, {-1, 0}, {0, -1}, {1, 1}, {-1, 1}, {-1, -1}, {1, -1}
    };
    private static final List<Offset> OFFSETS = build(new int[] {0, 2, 4, 6, 8}, new int[] {0, 1, -1, 2, -2, 3, -3});
    private static final List<Offset> PRECISE_OFFSETS = build(new int[] {2, 3}, new int[] {0, 1, -1});

    private WarCoreRaidScoutPlacement() {
    }

    public record Offset(int x, int y, int z) {
    }

    /** The centre first, then rings two, four, six and eight blocks out, each at several heights. */
    public static List<Offset> offsets() {
        return OFFSETS;
    }

    /** Close rings two and three blocks around a located core, never on the core itself. */
    public static List<Offset> preciseOffsets() {
        return PRECISE_OFFSETS;
    }

    private static List<Offset> build(int[] distances, int[] heights) {
        List<Offset> offsets = new ArrayList<>();
        for (int distance : distances) {
            for (int[] direction : DIRECTIONS) {
                for (int y : heights) {
                    Offset offset = new Offset(direction[0] * distance, y, direction[1] * distance);
                    if (!offsets.contains(offset)) offsets.add(offset);
                }
            }
        }
        return List.copyOf(offsets);
    }
}
