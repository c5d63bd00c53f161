package com.sx.sporeaimod;

/**
 * The client's copy of the server's provider profiles and of the last change result, for the
 * profile editor. Every arriving list or result raises the generation, so the screen notices it.
 * Client main thread only.
 */
public final class MindAIProviderProfileClientState {
    private static MindAIProviderProfilePayloads.SyncProviderProfilesPayload snapshot;
    private static MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload result;
    private static long generation;

    private MindAIProviderProfileClientState() {
    }

    public static void apply(MindAIProviderProfilePayloads.SyncProviderProfilesPayload payload) {
        snapshot = payload;
        generation++;
    }

    public static void applyResult(MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload payload) {
        result = payload;
        generation++;
    }

    /** The latest profile list; null before the first one arrived. */
    public static MindAIProviderProfilePayloads.SyncProviderProfilesPayload snapshot() {
        return snapshot;
    }

    /** The latest change result not yet shown; null when there is none. */
    public static MindAIProviderProfilePayloads.ProviderProfileMutationResultPayload result() {
        return result;
    }

    /** Drops the result without raising the generation. */
    public static void clearResult() {
        result = null;
    }

    public static long generation() {
        return generation;
    }
}
