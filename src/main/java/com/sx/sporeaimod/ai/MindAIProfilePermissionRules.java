package com.sx.sporeaimod.ai;

/**
 * The pure edit decision under a permission mode. Visibility and archive state are checked by the
 * caller before this is asked. Operators pass in every mode; a null mode counts as HYBRID.
 */
public final class MindAIProfilePermissionRules {
    private MindAIProfilePermissionRules() {
    }

    public static boolean canEdit(MindAIProfilePermissionMode mode, boolean isOp, boolean isGlobalEditor,
                                  boolean isMindEditor) {
        if (isOp) return true;
        return switch (mode == null ? MindAIProfilePermissionMode.HYBRID : mode) {
            case OP_ONLY -> false;
            case GLOBAL_ALLOWLIST -> isGlobalEditor;
            case PER_MIND_ALLOWLIST -> isMindEditor;
            case HYBRID -> isGlobalEditor || isMindEditor;
        };
    }
}
