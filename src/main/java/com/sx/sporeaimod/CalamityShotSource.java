package com.sx.sporeaimod;

import java.util.Set;

/**
 * Tells which young Spore projectiles count as a ranged shot of their owner's calamity type, so
 * the owner's YSM model plays its shot action ("extra0").
 */
public final class CalamityShotSource {
    private static final String SPORE_PROJECTILES = "com.Harbinger.Spore.Sentities.Projectile.";
    /**
     * Calamity types whose YSM model plays a shot. Verfall is left out: its tar, electric and
     * sonic attacks arrive as verfall_action events and play their own head actions.
     */
    private static final Set<String> SHOOTERS = Set.of("spore:sieger", "spore:howitzer",
            "spore:hindenburg", "spore:gazenbreacher", "spore:kraken", "spore:grakensenker");

    private CalamityShotSource() {
    }

    /**
     * True when the owner, given by its full registry id such as "spore:sieger", is a shooting
     * calamity and the projectile's class is one of the Spore mod's projectiles. Any other pair,
     * or a null argument, gives false.
     */
    public static boolean matches(String ownerEntityTypeId, String projectileClassName) {
        return ownerEntityTypeId != null && projectileClassName != null
                && SHOOTERS.contains(ownerEntityTypeId)
                && projectileClassName.startsWith(SPORE_PROJECTILES);
    }
}
