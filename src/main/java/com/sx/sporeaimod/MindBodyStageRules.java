/*
 * Orders a mind body's stages by rank, where null counts as CORE_ONLY and HUMANOID and PRIMAL_FORM
 * share the top rank. merge keeps the higher rank, and migrateLegacy uses merge to lift stages
 * stored by older data.
 */
package com.sx.sporeaimod;

public final class MindBodyStageRules {
    private MindBodyStageRules() {}

    public static MindBodyStage migrateLegacy(MindBodyStage stored,
                                              boolean legacyConsciousHumanoid,
                                              boolean legalizedHumanoidBody) {
        MindBodyStage current = stored == null ? MindBodyStage.CORE_ONLY : stored;
        if (current == MindBodyStage.PRIMAL_FORM) return current;
        // With either flag set, any stage below the top rank becomes HUMANOID. For example,
        // ADAPTING (rank 3) merged with HUMANOID (rank 6) gives HUMANOID, and HUMANOID stays as it
        // is.
        if (!legacyConsciousHumanoid && !legalizedHumanoidBody) return current;
        return merge(current, MindBodyStage.HUMANOID);
    }

    public static MindBodyStage merge(MindBodyStage left, MindBodyStage right) {
        MindBodyStage a = left == null ? MindBodyStage.CORE_ONLY : left;
        MindBodyStage b = right == null ? MindBodyStage.CORE_ONLY : right;
        int ar = progressionRank(a);
        int br = progressionRank(b);
        if (ar > br) return a;
        if (br > ar) return b;
        // Equal ranks (such as HUMANOID and PRIMAL_FORM) keep the second stage.
        return b;
    }

    private static int progressionRank(MindBodyStage stage) {
        return switch (stage) {
            case CORE_ONLY -> 0;
            case FIRST_COCOON -> 1;
            case INITIAL_FORM -> 2;
            case ADAPTING -> 3;
            case HUMANIZATION_READY -> 4;
            case HUMANIZING -> 5;
            case HUMANOID, PRIMAL_FORM -> 6;
        };
    }
}
