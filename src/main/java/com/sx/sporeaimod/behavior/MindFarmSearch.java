/*
 * Precomputes every position in a horizontal disk of area.radius around area.anchor, from two
 * layers below to two above. The list is sorted once, nearest the worker first. scanNext then
 * moves a lasting cursor, testing at most budget positions per call, so a pass spreads over calls
 * until exhausted() is true. No position is visited twice within one search.
 */
package com.sx.sporeaimod.behavior;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;

/** Deterministic, budgeted scanner over the cylindrical farm volume around an anchor. */
public final class MindFarmSearch {
    public static final int VERTICAL_RANGE = 2;

    private final ServerLevel level;
    private final Predicate<BlockPos> eligible;
    private final List<BlockPos> candidates;
    private int cursor;

    public MindFarmSearch(ServerLevel level,
                          MindFarmWorkArea area,
                          BlockPos workerPosition,
                          Predicate<BlockPos> eligible) {
        this.level = Objects.requireNonNull(level);
        Objects.requireNonNull(area);
        Objects.requireNonNull(workerPosition);
        this.eligible = Objects.requireNonNull(eligible);
        int radius = area.radius();
        ArrayList<BlockPos> positions = new ArrayList<>();
        // Keeps columns with dx² + dz² ≤ radius². Radius 2, for example, keeps 13 of the 25
        // columns in its square.
        for (int dy = -VERTICAL_RANGE; dy <= VERTICAL_RANGE; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (dx * dx + dz * dz > radius * radius) {
                        continue;
                    }
                    BlockPos candidate = area.anchor().m_7918_(dx, dy, dz);
                    // Only layers from m_141937_() inclusive to m_151558_() exclusive are kept, so
                    // there are fewer positions near the level's height limits.
                    if (candidate.m_123342_() >= level.m_141937_()
                            && candidate.m_123342_() < level.m_151558_()) {
                        positions.add(candidate.m_7949_());
                    }
                }
            }
        }
        // Ties in squared distance are broken by x, then y, then z, so the order is fixed for a
        // given area and worker position.
        positions.sort(Comparator.comparingDouble(distanceToSqr(workerPosition))
                .thenComparingInt(Vec3i::m_123341_)
                .thenComparingInt(Vec3i::m_123342_)
                .thenComparingInt(Vec3i::m_123343_));
        candidates = List.copyOf(positions);
    }

    /**
     * A position is used up whether it passes or not, and positions failing m_46805_ skip the
     * predicate. Null means the budget or the list ran out; exhausted() tells which.
     */
    public BlockPos scanNext(int budget) {
        int checked = 0;
        while (cursor < candidates.size() && checked < budget) {
            BlockPos candidate = candidates.get(cursor++);
            checked++;
            if (level.m_46805_(candidate) && eligible.test(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    public boolean exhausted() {
        return cursor >= candidates.size();
    }

    private static ToDoubleFunction<BlockPos> distanceToSqr(BlockPos workerPosition) {
        return candidate -> candidate.m_123331_(workerPosition);
    }
}
