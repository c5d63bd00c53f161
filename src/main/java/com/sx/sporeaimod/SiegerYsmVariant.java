package com.sx.sporeaimod;

/** YSM model ids of the Sieger. */
public final class SiegerYsmVariant {
    private SiegerYsmVariant() {
    }

    /**
     * "calamity_sieger_adapted" or "calamity_sieger_normal", with "_tailless" appended exactly
     * when the tail is gone; the bridge lets only a model with a tail play its shot.
     */
    public static String model(boolean adapted, boolean hasTail) {
        return "calamity_sieger_" + (adapted ? "adapted" : "normal") + (hasTail ? "" : "_tailless");
    }
}
