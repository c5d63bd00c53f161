package com.sx.sporeaimod;

/**
 * Attachment points of the initial-form model (models/entity/mind_initial_form.json), in the
 * geometry's pixel space: y up from the feet, the model facing -z.
 */
public final class MindInitialFormAttachments {
    private MindInitialFormAttachments() {
    }

    /** A point in geometry pixels. */
    public record Point(float x, float y, float z) {
    }

    /**
     * Where a held item sits: the palm at the end of the left or right forearm, 12 pixels above
     * the feet and 6 pixels out from the centre (the left arm on -x), like a player's hand.
     */
    public static Point palm(boolean leftArm) {
        return new Point(leftArm ? -6.0F : 6.0F, 12.0F, 0.0F);
    }
}
