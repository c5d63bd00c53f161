package com.sx.sporeaimod;

/**
 * Which shape ritual a body stage allows: the first humanization from HUMANIZATION_READY, and
 * afterwards reshaping between HUMANOID and PRIMAL_FORM.
 */
public final class MindHumanizationShapeRules {
    private MindHumanizationShapeRules() {}

    /** target is the stage the ritual ends in; cost in nutrients, seconds of safe companionship. */
    public record Plan(MindBodyStage target, int cost, int seconds, boolean firstHumanization) {}

    /**
     * HUMANIZATION_READY becomes HUMANOID at the first cost and duration; an unlocked HUMANOID
     * returns to PRIMAL_FORM at the return cost, and PRIMAL_FORM reconstructs HUMANOID at the
     * restore cost, both over the reshape duration. Any other stage, or null, has no plan.
     */
    public static Plan plan(MindBodyStage stage, int firstCost, int firstSeconds, int returnCost, int restoreCost,
                            int reshapeSeconds) {
        if (stage == null) return null;
        return switch (stage) {
            case HUMANIZATION_READY -> new Plan(MindBodyStage.HUMANOID, firstCost, firstSeconds, true);
            case HUMANOID -> new Plan(MindBodyStage.PRIMAL_FORM, returnCost, reshapeSeconds, false);
            case PRIMAL_FORM -> new Plan(MindBodyStage.HUMANOID, restoreCost, reshapeSeconds, false);
            default -> null;
        };
    }
}
