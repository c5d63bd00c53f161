package com.sx.sporeaimod.ai;

/**
 * What any viewer may see of a provider profile: no URL, model or key.
 */
public record MindAIProviderProfilePublicInfo(String displayName, String publicModelName) {
    /** Used when the mind inherits the global AI or its profile is gone. */
    public static final MindAIProviderProfilePublicInfo EMPTY = new MindAIProviderProfilePublicInfo("", "");

    public MindAIProviderProfilePublicInfo {
        displayName = displayName == null ? "" : displayName;
        publicModelName = publicModelName == null ? "" : publicModelName;
    }
}
