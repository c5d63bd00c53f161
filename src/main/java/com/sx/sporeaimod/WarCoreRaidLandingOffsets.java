package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Landing offsets around a dispatch destination, tried in order, nearest first. */
public final class WarCoreRaidLandingOffsets {
    /** Heights in order of preference: level, one up, one down and so on. */
    private static final int[] HEIGHT_ORDER = {0, 1, -1, 2, -2, 3};
    private static final List<WarCoreRaidScoutPlacement.Offset> NEAR_TARGET = build(3, 2, -1);
    private static final List<WarCoreRaidScoutPlacement.Offset> WIDE = build(4, 3, -2);

    private WarCoreRaidLandingOffsets() {
    }

    /**
     * With a target the landing must end within five blocks of it, so only offsets up to three
     * blocks out are listed; without one a wider area is searched.
     */
    public static List<WarCoreRaidScoutPlacement.Offset> forTarget(boolean hasTarget) {
        return hasTarget ? NEAR_TARGET : WIDE;
    }

    private static List<WarCoreRaidScoutPlacement.Offset> build(int horizontal, int up, int down) {
        List<WarCoreRaidScoutPlacement.Offset> offsets = new ArrayList<>();
        for (int x = -horizontal; x <= horizontal; x++) {
            for (int z = -horizontal; z <= horizontal; z++) {
                for (int y = down; y <= up; y++) {
                    offsets.add(new WarCoreRaidScoutPlacement.Offset(x, y, z));
                }
            }
        }
        offsets.sort(Comparator.comparingInt((WarCoreRaidScoutPlacement.Offset o) -> o.x() * o.x() + o.z() * o.z())
                .thenComparingInt(o -> heightRank(o.y()))
                .thenComparingInt(WarCoreRaidScoutPlacement.Offset::x)
                .thenComparingInt(WarCoreRaidScoutPlacement.Offset::z));
        return List.copyOf(offsets);
    }

    private static int heightRank(int y) {
        for (int index = 0; index < HEIGHT_ORDER.length; index++) {
            if (HEIGHT_ORDER[index] == y) return index;
        }
        return HEIGHT_ORDER.length;
    }
}
