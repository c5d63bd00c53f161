package com.sx.sporeaimod;

/**
 * The single rule point that turns a heightmap column into the standing position a core is
 * spawned at.
 */
public final class MindCoreRespawnPositionRules {
    private MindCoreRespawnPositionRules() {}

    public record Candidate(int x, int y, int z) {}

    /**
     * heightmapY comes from MOTION_BLOCKING_NO_LEAVES, which is already the first free block above
     * the surface, so the column's x and z and that y are the candidate. For example, (10, 64, -3)
     * stays (10, 64, -3).
     */
    public static Candidate surfaceCandidate(int x, int heightmapY, int z) {
        return new Candidate(x, heightmapY, z);
    }
}
