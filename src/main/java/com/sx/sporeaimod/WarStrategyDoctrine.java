package com.sx.sporeaimod;

/**
 * How a mind wages one war, on six axes from 0 to 1. The constructor never throws: a value that is
 * not finite becomes the neutral 0.5, others are clamped to 0..1. WarStrategyPersistenceRules
 * stores the axes in this order.
 */
public record WarStrategyDoctrine(double aggression, double caution, double deception, double territoriality,
                                  double casualtyTolerance, double calamityWillingness) {
    public static final WarStrategyDoctrine NEUTRAL = new WarStrategyDoctrine(0.5D, 0.5D, 0.5D, 0.5D, 0.5D, 0.5D);

    public WarStrategyDoctrine {
        aggression = sanitize(aggression);
        caution = sanitize(caution);
        deception = sanitize(deception);
        territoriality = sanitize(territoriality);
        casualtyTolerance = sanitize(casualtyTolerance);
        calamityWillingness = sanitize(calamityWillingness);
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(1.0D, value)) : 0.5D;
    }
}
