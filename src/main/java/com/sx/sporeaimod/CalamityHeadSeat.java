package com.sx.sporeaimod;

import java.util.Map;

/**
 * Rider height for the "head seat": while a calamity is drawn as a humanoid YSM model, its rider
 * sits on the model's head instead of the creature's back.
 */
public final class CalamityHeadSeat {
    /** Height of a standard YSM player model, in blocks, before the calamity scale. */
    private static final double MODEL_HEIGHT = 1.8;
    /**
     * Scale at which NativeYsmCalamityBridge draws each calamity type: Howitzer 2.4, Stahl 2.1,
     * every other proxied calamity 1.85. Grakensenker is drawn with the Kraken model.
     */
    private static final Map<String, Double> SCALES = Map.of(
            "sieger", 1.85, "howitzer", 2.4, "stahl", 2.1, "hohlfresser", 1.85,
            "gazenbreacher", 1.85, "kraken", 1.85, "grakensenker", 1.85, "leviathan", 1.85,
            "hindenburg", 1.85, "verfall", 1.85);

    private CalamityHeadSeat() {
    }

    /**
     * The rider's Y offset above the vehicle's feet for the registry path of the vehicle's type,
     * for example "verfall". The offset is the top of the model's head: the player-model height
     * times the type's drawing scale, so Stahl gives 1.8 x 2.1 = 3.78. Types without a YSM
     * model give 0, which the caller reads as "no head seat".
     */
    public static double height(String entityTypePath) {
        Double scale = entityTypePath == null ? null : SCALES.get(entityTypePath);
        return scale == null ? 0.0 : MODEL_HEIGHT * scale;
    }
}
