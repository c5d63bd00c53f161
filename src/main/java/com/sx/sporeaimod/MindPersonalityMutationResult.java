package com.sx.sporeaimod;

/**
 * Outcome of a personality change. snapshot is null for failures that must not reveal the mind
 * (invalid request, not visible); otherwise it is the state after the attempt.
 */
public record MindPersonalityMutationResult(Reason reason, MindPersonalitySnapshot snapshot) {

    /** Sent to the client by name(), so names stay within 32 characters. */
    public enum Reason {
        OK,
        INVALID_REQUEST,
        MIND_NOT_FOUND,
        ARCHIVED_MIND,
        NO_PERMISSION,
        INVALID_STYLE_TRAIT,
        TOO_MANY_STYLE_TRAITS,
        DUPLICATE_STYLE_TRAIT,
        INVALID_ADVANCED_SCRIPT,
        STALE_REVISION,
        LEGACY_ALREADY_DECIDED,
        LEGACY_NOT_AVAILABLE,
        LEGACY_TEMPLATE_UNSAFE
    }

    public static MindPersonalityMutationResult of(Reason reason) {
        return new MindPersonalityMutationResult(reason, null);
    }

    public static MindPersonalityMutationResult ok(MindPersonalitySnapshot snapshot) {
        return new MindPersonalityMutationResult(Reason.OK, snapshot);
    }
}
