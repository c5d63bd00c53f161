package com.sx.sporeaimod;

/**
 * The nutrient price of womb biomass: each biomass point not yet paid for costs perBiomass
 * nutrients. The growth, birth and womb-mixin paths all charge through this one formula.
 */
public final class CalamityIncubationRules {
    private CalamityIncubationRules() {
    }

    /**
     * Due for the biomass grown past the paid amount: max(0, current - paid) * perBiomass. A price
     * of 0 or less costs nothing; the result is capped at Integer.MAX_VALUE.
     */
    public static int growthCost(int paidBiomass, int currentBiomass, int perBiomass) {
        long unpaid = Math.max(0L, (long) currentBiomass - paidBiomass);
        return (int) Math.min(Integer.MAX_VALUE, unpaid * Math.max(0, perBiomass));
    }

    /** Due to settle an early birth as if the womb held fullBiomass. */
    public static int earlyBirthSettlement(int paidBiomass, int fullBiomass, int perBiomass) {
        return growthCost(paidBiomass, fullBiomass, perBiomass);
    }
}
