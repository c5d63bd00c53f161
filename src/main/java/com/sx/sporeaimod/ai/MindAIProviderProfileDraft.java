package com.sx.sporeaimod.ai;

/**
 * A requested create or update of a provider profile. A blank replacementApiKey keeps the stored
 * key of an existing profile; a new profile needs one.
 */
public record MindAIProviderProfileDraft(String profileId, String displayName, String publicModelName,
                                         String providerPreset, String apiUrl, String replacementApiKey,
                                         String model) {
}
