package com.sx.sporeaimod.kinetics;

/**
 * Stress capacity a Mind needs to turn a workgroup of hand cranks at once: each crank needs what
 * one Create hand crank gives (8 SU per rpm at 32 rpm).
 */
public final class MindCrankWorkgroupCapacity {
    private static final double PER_CRANK_SU = 256.0D;

    private MindCrankWorkgroupCapacity() {
    }

    public static double requiredCapacitySU(int memberCount) {
        return Math.max(0, memberCount) * PER_CRANK_SU;
    }

    /** True when the capacity covers every member; an empty group is never supported. */
    public static boolean supports(double availableCapacitySU, int memberCount) {
        return memberCount > 0 && Double.isFinite(availableCapacitySU)
                && availableCapacitySU >= requiredCapacitySU(memberCount);
    }
}
