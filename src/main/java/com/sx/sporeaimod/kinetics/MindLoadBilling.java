package com.sx.sporeaimod.kinetics;

/**
 * Bills a Mind for the load its drive actually carries. The balance is kept in SU·seconds: one
 * tick of L SU adds L / 20, and every full suSecondsPerNutrient is due as one Nutrient. All
 * results are finite.
 */
public final class MindLoadBilling {
    private static final double TICKS_PER_SECOND = 20.0D;

    private MindLoadBilling() {
    }

    /**
     * This drive's share of the network's stress: the network stress split in proportion to the
     * capacity this drive authorizes, and never more than that capacity. Zero when the drive is
     * still, or when any value is non-finite or not positive.
     */
    public static double allocatedLoadSU(float networkStress, float networkCapacity,
                                         double authorizedCapacitySU, boolean spinning) {
        if (!spinning || !Float.isFinite(networkStress) || !Float.isFinite(networkCapacity)
                || !Double.isFinite(authorizedCapacitySU)
                || networkStress <= 0.0F || networkCapacity <= 0.0F || authorizedCapacitySU <= 0.0D) {
            return 0.0D;
        }
        double share = networkStress * authorizedCapacitySU / networkCapacity;
        return Math.min(authorizedCapacitySU, share);
    }

    /** Adds one tick of the allocated load; a non-finite balance restarts from zero. */
    public static double accrueOneTick(double pendingSuSeconds, double allocatedLoadSU) {
        double pending = Double.isFinite(pendingSuSeconds) ? pendingSuSeconds : 0.0D;
        if (!Double.isFinite(allocatedLoadSU) || allocatedLoadSU <= 0.0D) {
            return pending;
        }
        double next = pending + allocatedLoadSU / TICKS_PER_SECOND;
        return Double.isFinite(next) ? next : pending;
    }

    /** Whole Nutrients the balance has reached; 0 for an empty, negative or non-finite balance. */
    public static int nutrientsDue(double pendingSuSeconds, double suSecondsPerNutrient) {
        if (!Double.isFinite(pendingSuSeconds) || !Double.isFinite(suSecondsPerNutrient)
                || pendingSuSeconds <= 0.0D || suSecondsPerNutrient <= 0.0D) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.floor(pendingSuSeconds / suSecondsPerNutrient));
    }

    /** The balance left after the payment; an unpaid part stays as debt. */
    public static double remainingAfterPayment(double pendingSuSeconds, int paidNutrients,
                                               double suSecondsPerNutrient) {
        double pending = Double.isFinite(pendingSuSeconds) ? pendingSuSeconds : 0.0D;
        if (paidNutrients <= 0 || !Double.isFinite(suSecondsPerNutrient) || suSecondsPerNutrient <= 0.0D) {
            return pending;
        }
        double remaining = pending - paidNutrients * suSecondsPerNutrient;
        return Double.isFinite(remaining) ? remaining : 0.0D;
    }
}
