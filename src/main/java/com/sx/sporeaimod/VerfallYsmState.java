package com.sx.sporeaimod;

/**
 * Per-entity Verfall animation edges and the Verfall's YSM names. Wing flaps play "extra3" and
 * the dragon-fire charge "extra4". A head attack plays "extra" + (4 + mask) for the attack mask
 * (1 tar, 2 electric, 4 sonic, OR-combined), so "extra5" is the tar head alone and "extra11" all
 * three heads together.
 */
public final class VerfallYsmState {
    private static final long MAX_AGE_TICKS = 10L;
    /** A head's segment value from which the head is fully grown (the same rule as the beam). */
    private static final double GROWN_SEGMENT = 7.0;

    private int flap;
    private boolean fire;

    /**
     * Called every frame. A dragon-fire charge that starts returns "extra4"; otherwise a flap
     * counter that rises from 0 (or below) to a positive value returns "extra3"; "" otherwise.
     */
    public String poll(int flapAnimationTicks, boolean dragonFireCharging) {
        boolean fireStarted = dragonFireCharging && !fire;
        boolean flapStarted = flap <= 0 && flapAnimationTicks > 0;
        flap = flapAnimationTicks;
        fire = dragonFireCharging;
        return fireStarted ? "extra4" : flapStarted ? "extra3" : "";
    }

    /**
     * The head-attack animation for an attack mask in 1..7, or "" for any other mask or an event
     * older than 10 ticks (or from the future).
     */
    public static String action(int attackMask, long ageTicks) {
        if (attackMask < 1 || attackMask > 7 || ageTicks < 0 || ageTicks > MAX_AGE_TICKS) return "";
        return "extra" + (4 + attackMask);
    }

    /**
     * The model id for the heads and wings present. A head counts when its value is positive and
     * its segment has grown to 7; a wing counts when its value is positive. The id is
     * "calamity_verfall_" + the heads ("t" tar, "e" electric, "s" sonic, in that order, or
     * "headless") + "_" + the wings ("winged", "left_wing", "right_wing" or "wingless"), for
     * example "calamity_verfall_tes_winged".
     */
    public static String model(double tarHead, double tarHeadSegment, double electricalHead,
            double electricalHeadSegment, double sonicHead, double sonicHeadSegment, double leftWing,
            double rightWing) {
        String heads = (grown(tarHead, tarHeadSegment) ? "t" : "")
                + (grown(electricalHead, electricalHeadSegment) ? "e" : "")
                + (grown(sonicHead, sonicHeadSegment) ? "s" : "");
        String wings = leftWing > 0 && rightWing > 0 ? "winged" : leftWing > 0 ? "left_wing"
                : rightWing > 0 ? "right_wing" : "wingless";
        return "calamity_verfall_" + (heads.isEmpty() ? "headless" : heads) + "_" + wings;
    }

    private static boolean grown(double head, double segment) {
        return head > 0 && segment >= GROWN_SEGMENT;
    }
}
