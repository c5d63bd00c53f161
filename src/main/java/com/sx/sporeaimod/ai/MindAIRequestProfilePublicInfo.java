package com.sx.sporeaimod.ai;

/**
 * What any viewer may see of a request profile. A cap of 0 means no cap of its own.
 */
public record MindAIRequestProfilePublicInfo(String displayName, int maxOutputTokensCap) {
    /** Used when the mind inherits the global request strategy or its profile is gone. */
    public static final MindAIRequestProfilePublicInfo EMPTY = new MindAIRequestProfilePublicInfo("", 0);

    public MindAIRequestProfilePublicInfo {
        displayName = displayName == null ? "" : displayName;
        maxOutputTokensCap = Math.max(0, maxOutputTokensCap);
    }
}
