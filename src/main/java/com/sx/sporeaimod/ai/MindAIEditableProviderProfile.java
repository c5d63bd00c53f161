package com.sx.sporeaimod.ai;

/**
 * An operator's view of one server-side provider profile. It says whether a key is stored, never
 * the key itself.
 */
public record MindAIEditableProviderProfile(String profileId, String displayName, String publicModelName,
                                            String providerPreset, String apiUrl, boolean hasApiKey,
                                            String model) {
    public MindAIEditableProviderProfile {
        profileId = profileId == null ? "" : profileId;
        displayName = displayName == null ? "" : displayName;
        publicModelName = publicModelName == null ? "" : publicModelName;
        providerPreset = providerPreset == null ? "" : providerPreset;
        apiUrl = apiUrl == null ? "" : apiUrl;
        model = model == null ? "" : model;
    }
}
