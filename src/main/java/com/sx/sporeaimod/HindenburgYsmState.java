package com.sx.sporeaimod;

/**
 * YSM names for the Hindenburg: the bombing charge ("extra3", action 3) and the nuke drop
 * ("extra4", action 4), next to the bridge's own "extra0" to "extra2".
 */
public final class HindenburgYsmState {
    private static final long MAX_AGE_TICKS = 10L;

    private HindenburgYsmState() {
    }

    /**
     * The animation for a server action code, or "" for an unknown code or an event older than
     * 10 ticks (or from the future). action(3 or 4, 0) is non-empty.
     */
    public static String action(int actionCode, long ageTicks) {
        if (ageTicks < 0 || ageTicks > MAX_AGE_TICKS) return "";
        return switch (actionCode) {
            case 3 -> "extra3";
            case 4 -> "extra4";
            default -> "";
        };
    }

    /** The model id, "calamity_hindenburg_adapted" or "calamity_hindenburg_normal". */
    public static String model(boolean adapted) {
        return "calamity_hindenburg_" + (adapted ? "adapted" : "normal");
    }
}
