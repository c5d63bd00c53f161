package com.sx.sporeaimod;

/**
 * The outcome of changing one mind's AI routing selection. The reason name goes to the client.
 */
public record MindAIProfileMutationResult(Reason reason) {
    public enum Reason {
        OK,
        PROFILE_NOT_FOUND,
        STALE_REVISION,
        ARCHIVED_MIND,
        NO_PERMISSION,
        MIND_NOT_FOUND,
        INVALID_REQUEST
    }

    public boolean success() {
        return reason == Reason.OK;
    }
}
