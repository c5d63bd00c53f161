package com.sx.sporeaimod.ai;

/**
 * The outcome of a provider profile change. The reason goes to the client by name; message is the
 * text shown to the operator.
 */
public record MindAIProviderProfileMutationResult(Reason reason, String profileId, String message) {
    public enum Reason {
        OK,
        NO_PERMISSION,
        INVALID_REQUEST,
        MISSING_API_KEY,
        NOT_FOUND,
        PROFILE_IN_USE,
        STORAGE_ERROR
    }

    public MindAIProviderProfileMutationResult {
        profileId = profileId == null ? "" : profileId;
        message = message == null ? "" : message;
    }

    public boolean success() {
        return reason == Reason.OK;
    }
}
