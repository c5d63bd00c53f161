package com.sx.sporeaimod;

/**
 * Geometry of the Verfall's effects as drawn by its native YSM model (a player-sized model at
 * 1.85 times scale): where its tar and electrical mouths are, and how far a tar ball is still
 * pulled toward the mouth it left.
 */
public final class VerfallEffectMath {
    private static final double SCALE = 1.85;
    /** Height of the necks' base above the feet, before scale. */
    private static final double NECK_HEIGHT = 1.45;
    /** Sideways distance of the tar (left) and electrical (right) necks from the centre. */
    private static final double NECK_SPREAD = 0.3;
    /** Distance from a neck's base to its mouth, along the look direction. */
    private static final double MOUTH_REACH = 0.35;
    /** A launched ball follows the mouth for at most this many ticks. */
    private static final double LAUNCH_TICKS = 20.0;
    /** ... and for at most this many blocks of travel. */
    private static final double LAUNCH_BLOCKS = 8.0;

    private VerfallEffectMath() {
    }

    /** An offset in blocks. */
    public record Point(double x, double y, double z) {
    }

    /**
     * Offset from the Verfall's position to the mouth of its electrical head (electric) or its tar
     * head. The neck sits to the right (electric) or left (tar) of the body, turned with the body
     * yaw; the mouth reaches forward along the head yaw and pitch (degrees, Minecraft's
     * conventions: yaw 0 faces +z, positive pitch looks down).
     */
    public static Point anchor(boolean electric, float bodyYawDeg, float headYawDeg, float pitchDeg) {
        double body = Math.toRadians(bodyYawDeg);
        double head = Math.toRadians(headYawDeg);
        double pitch = Math.toRadians(pitchDeg);
        // The entity's left is (cos yaw, 0, sin yaw); its right is the opposite.
        double side = (electric ? -NECK_SPREAD : NECK_SPREAD) * SCALE;
        double reach = MOUTH_REACH * SCALE;
        double x = Math.cos(body) * side - Math.sin(head) * Math.cos(pitch) * reach;
        double y = NECK_HEIGHT * SCALE - Math.sin(pitch) * reach;
        double z = Math.sin(body) * side + Math.cos(head) * Math.cos(pitch) * reach;
        return new Point(x, y, z);
    }

    /**
     * For a ball that drops from the mouth: 1 at the height it started from, falling linearly to
     * 0 at ground level, clamped to 0..1. A start at or below the ground gives 0.
     */
    public static double fallingWeight(double originY, double currentY, double groundY) {
        double drop = originY - groundY;
        if (!(drop > 1.0E-6)) return 0.0;
        return Math.max(0.0, Math.min(1.0, (currentY - groundY) / drop));
    }

    /**
     * For a launched ball: 1 at launch, falling linearly to 0 after 20 ticks or 8 blocks of
     * travel, whichever comes first; clamped to 0..1.
     */
    public static double launchWeight(int ageTicks, double distanceFromOrigin) {
        double byAge = 1.0 - Math.max(0, ageTicks) / LAUNCH_TICKS;
        double byDistance = 1.0 - Math.max(0.0, distanceFromOrigin) / LAUNCH_BLOCKS;
        return Math.max(0.0, Math.min(1.0, Math.min(byAge, byDistance)));
    }
}
