package com.sx.sporeaimod;

/**
 * Per-entity Kraken animation edges: a grasp with the right arm ("extra3") or the left arm
 * ("extra4") when that arm takes hold of a new entity, and the maelstrom ("extra5") when it
 * starts. Entity ids are positive; 0 or below means the arm holds nothing.
 */
public final class KrakenYsmState {
    private int right;
    private int left;
    private boolean maelstrom;

    /**
     * Called every frame. Returns the action whose edge happened since the last call, the
     * maelstrom first, then the right arm, then the left arm; "" when nothing started.
     */
    public String poll(int rightArmEntityId, int leftArmEntityId, boolean maelstrom) {
        boolean vortex = maelstrom && !this.maelstrom;
        boolean rightGrasp = rightArmEntityId > 0 && rightArmEntityId != right;
        boolean leftGrasp = leftArmEntityId > 0 && leftArmEntityId != left;
        right = rightArmEntityId;
        left = leftArmEntityId;
        this.maelstrom = maelstrom;
        return vortex ? "extra5" : rightGrasp ? "extra3" : leftGrasp ? "extra4" : "";
    }

    /** "calamity_kraken_adapted" or "calamity_kraken_normal"; Grakensenker uses the same model. */
    public static String model(boolean adaptation) {
        return "calamity_kraken_" + (adaptation ? "adapted" : "normal");
    }
}
