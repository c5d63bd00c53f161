package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Pure damage arithmetic for mind girls hit by affiliated spores of a mind in conflict.
 */
public final class MindGirlDamageRules {
    /** Used when the configured multiplier is not a finite number. */
    private static final double DEFAULT_MULTIPLIER = 0.4D;
    /** Used when the configured cap fraction is not a finite number. */
    private static final double DEFAULT_CAP_FRACTION = 0.15D;

    private MindGirlDamageRules() {
    }

    /**
     * The health a normal hit should remove. Only a hit between two different, known minds in
     * conflict is scaled, by the multiplier floored at 0 (0.4 when it is not finite); any other hit
     * keeps its amount. A non-finite or non-positive amount gives 0.
     */
    public static float scaleNormalDamage(float amount, UUID attackerMind, UUID targetMind,
                                          boolean inConflict, double multiplier) {
        if (!Float.isFinite(amount) || amount <= 0.0F) {
            return 0.0F;
        }
        if (attackerMind == null || targetMind == null || attackerMind.equals(targetMind) || !inConflict) {
            return amount;
        }
        double factor = Double.isFinite(multiplier) ? Math.max(0.0D, multiplier) : DEFAULT_MULTIPLIER;
        return (float) (amount * factor);
    }

    /**
     * The part of a direct health loss that is allowed: at most maxHealth times the cap fraction
     * (clamped to 0..1, 0.15 when not finite), never below 0. For example, a loss of 5 against a
     * cap of 3 allows 3.
     */
    public static float capDirectHealthLoss(float directLoss, float maxHealth, double capFraction) {
        if (!Float.isFinite(directLoss) || directLoss <= 0.0F
                || !Float.isFinite(maxHealth) || maxHealth <= 0.0F) {
            return 0.0F;
        }
        double fraction = Double.isFinite(capFraction)
                ? Math.max(0.0D, Math.min(1.0D, capFraction)) : DEFAULT_CAP_FRACTION;
        return (float) Math.max(0.0D, Math.min(directLoss, maxHealth * fraction));
    }
}
