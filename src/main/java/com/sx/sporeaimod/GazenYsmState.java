package com.sx.sporeaimod;

/**
 * YSM names for the Gazenbreacher. The bridge plays "extra0" (shot), "extra1" (melee) and
 * "extra2" (hurt) itself; this class adds the water leap, "extra3".
 */
public final class GazenYsmState {
    /** Action code the server sends when the water leap starts. */
    private static final int LEAP = 3;
    /** An event older than this many ticks no longer plays. */
    private static final long MAX_AGE_TICKS = 10L;

    private GazenYsmState() {
    }

    /**
     * The animation for a server action code, or "" for an unknown code or an event older than
     * 10 ticks (or from the future). action(code, 0) is non-empty exactly for the supported codes.
     */
    public static String action(int actionCode, long ageTicks) {
        if (ageTicks < 0 || ageTicks > MAX_AGE_TICKS) return "";
        return actionCode == LEAP ? "extra3" : "";
    }

    /** The model id: "calamity_gazenbreacher_" plus the fire adaptation, "_tongueless" without a tongue. */
    public static String model(boolean adaptedToFire, boolean hasTongue) {
        return "calamity_gazenbreacher_" + (adaptedToFire ? "fire" : "normal")
                + (hasTongue ? "" : "_tongueless");
    }
}
