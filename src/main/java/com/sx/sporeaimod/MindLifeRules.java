package com.sx.sporeaimod;

/**
 * Lives of a mind: each core death spends one reconstruction charge, and the death that spends
 * the last one is permanent. Remaining lives plus deaths always equal the max lives.
 */
public final class MindLifeRules {
    /** The upper end of the maxReviveCount config range. */
    static final int MAX_LIVES_LIMIT = 100;

    private MindLifeRules() {}

    /**
     * Clamps a configured or stored value to 1..100. Idempotent, because it is applied to an
     * already stored MaxLives as well. For example, 0 gives 1 and 3 stays 3.
     */
    public static int maxLives(int raw) {
        return Math.max(1, Math.min(MAX_LIVES_LIMIT, raw));
    }

    /**
     * A respawn is possible only while a charge is left after this death: 2 charges give a
     * respawn, 1 charge means this death is permanent.
     */
    public static boolean canSpendReconstructionCharge(int chargesBefore) {
        return chargesBefore > 1;
    }

    /** One charge fewer, never below 0. */
    public static int remainingAfterDeath(int chargesBefore) {
        return Math.max(0, chargesBefore - 1);
    }
}
