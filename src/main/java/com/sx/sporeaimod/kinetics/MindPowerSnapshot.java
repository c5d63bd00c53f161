package com.sx.sporeaimod.kinetics;

/**
 * Stress capacity, in SU, that one Mind's stored Nutrients can back at this moment.
 * STOPPED (0 SU) means the Mind supplies no power.
 */
public record MindPowerSnapshot(double stressCapacitySU) {
    public static final MindPowerSnapshot STOPPED = new MindPowerSnapshot(0.0D);

    /** A non-finite or non-positive capacity is STOPPED. */
    public static MindPowerSnapshot ofStressCapacity(double stressCapacitySU) {
        if (!Double.isFinite(stressCapacitySU) || stressCapacitySU <= 0.0D) {
            return STOPPED;
        }
        return new MindPowerSnapshot(stressCapacitySU);
    }
}
