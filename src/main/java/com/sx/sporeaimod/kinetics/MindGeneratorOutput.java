package com.sx.sporeaimod.kinetics;

/**
 * What a Mind-driven generator gives Create: a signed speed and the stress capacity per rpm, so
 * |rpm| × baseCapacity is the authorized capacity in SU. Both are float because Create stores them
 * as float.
 */
public record MindGeneratorOutput(float rpm, float baseCapacity) {
    public static final MindGeneratorOutput STOPPED = new MindGeneratorOutput(0.0F, 0.0F);

    /**
     * Spreads the Mind's stress capacity over the given speed. The sign of signedRpm is kept
     * (reversed drives turn backwards); a missing or empty power sample, or a zero speed, is
     * STOPPED.
     */
    public static MindGeneratorOutput fromNativePower(MindPowerSnapshot power, float signedRpm) {
        if (power == null || signedRpm == 0.0F || !Float.isFinite(signedRpm)) {
            return STOPPED;
        }
        double capacitySU = power.stressCapacitySU();
        if (!Double.isFinite(capacitySU) || capacitySU <= 0.0D) {
            return STOPPED;
        }
        return new MindGeneratorOutput(signedRpm, (float) (capacitySU / Math.abs(signedRpm)));
    }
}
