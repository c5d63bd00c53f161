package com.sx.sporeaimod.ai;

/**
 * The AI profiles one mind has chosen. A blank id means the mind inherits the server's global
 * setting for that part; ids are never null and are stored trimmed.
 */
public record MindAIRoutingSelection(String providerProfileId, String requestProfileId) {
    public MindAIRoutingSelection {
        providerProfileId = providerProfileId == null ? "" : providerProfileId.trim();
        requestProfileId = requestProfileId == null ? "" : requestProfileId.trim();
    }

    /** True when both parts inherit the global setting. */
    public boolean isEmpty() {
        return providerProfileId.isEmpty() && requestProfileId.isEmpty();
    }
}
