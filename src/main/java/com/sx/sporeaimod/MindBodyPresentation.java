package com.sx.sporeaimod;

/** How a mind's body stage is presented, and the stage moves made on load and after the first cocoon. */
public final class MindBodyPresentation {
    /** Wing flap: one beat every 40 ticks, swinging up to 0.18 rad either way. */
    private static final float FLAP_SPEED = (float) (2.0 * Math.PI / 40.0);
    private static final float FLAP_AMPLITUDE = 0.18F;

    private MindBodyPresentation() {
    }

    /**
     * True for the stages whose body is the native initial form (with its wings): from the first
     * hatch through adaptation and humanization, and the primal form a humanoid can return to.
     * False for null, CORE_ONLY, FIRST_COCOON and HUMANOID.
     */
    public static boolean usesInitialForm(MindBodyStage stage) {
        return stage == MindBodyStage.INITIAL_FORM || stage == MindBodyStage.ADAPTING
                || stage == MindBodyStage.HUMANIZATION_READY || stage == MindBodyStage.HUMANIZING
                || stage == MindBodyStage.PRIMAL_FORM;
    }

    /**
     * The stage for a stored "BodyStage" name, raised to HUMANOID for a legacy conscious
     * humanoid or a legal humanoid body (see MindBodyStageRules.migrateLegacy).
     */
    public static MindBodyStage reconcileStoredStage(String storedStageName,
            boolean legacyConsciousHumanoid, boolean hasLegalHumanoidBody) {
        return MindBodyStageRules.migrateLegacy(MindBodyStage.fromStoredName(storedStageName),
                legacyConsciousHumanoid, hasLegalHumanoidBody);
    }

    /** The stage after a cocoon hatches: INITIAL_FORM, unless the mind is already further along. */
    public static MindBodyStage afterFirstCocoon(MindBodyStage previous) {
        return MindBodyStageRules.merge(previous, MindBodyStage.INITIAL_FORM);
    }

    /**
     * Extra z-rotation in radians of a wing bone at the given age: a sine flap, mirrored for the
     * second wing so the pair beats together.
     */
    public static float wingAngle(float ageInTicks, boolean secondWing) {
        float angle = (float) Math.sin(ageInTicks * FLAP_SPEED) * FLAP_AMPLITUDE;
        return secondWing ? -angle : angle;
    }
}
