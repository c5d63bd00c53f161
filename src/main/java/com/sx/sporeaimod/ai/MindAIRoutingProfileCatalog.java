package com.sx.sporeaimod.ai;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The server's AI profiles, keyed by profile id in id order. Provider profiles carry the endpoint,
 * model and API key of an independent AI; request profiles carry a request strategy. The key never
 * leaves the server: views for players use the public info records.
 */
public record MindAIRoutingProfileCatalog(Map<String, ProviderProfile> providerProfiles,
                                          Map<String, RequestProfile> requestProfiles) {
    public static final MindAIRoutingProfileCatalog EMPTY = new MindAIRoutingProfileCatalog(Map.of(), Map.of());
    private static final Pattern PROFILE_ID = Pattern.compile("[A-Za-z0-9._-]{1,64}");

    public MindAIRoutingProfileCatalog {
        providerProfiles = Collections.unmodifiableMap(new TreeMap<>(providerProfiles == null ? Map.of() : providerProfiles));
        requestProfiles = Collections.unmodifiableMap(new TreeMap<>(requestProfiles == null ? Map.of() : requestProfiles));
    }

    /** 1 to 64 letters, digits, '.', '_' or '-'. */
    public static boolean validProfileId(String id) {
        return id != null && PROFILE_ID.matcher(id).matches();
    }

    public record ProviderProfile(String id, String displayName, String publicModelName, String providerPreset,
                                  String apiUrl, String apiKey, String model) {
        public ProviderProfile {
            id = clean(id);
            displayName = clean(displayName);
            publicModelName = clean(publicModelName);
            providerPreset = clean(providerPreset);
            apiUrl = clean(apiUrl);
            apiKey = clean(apiKey);
            model = clean(model);
        }

        /** A profile can serve requests only with an endpoint, a model and a key. */
        public boolean complete() {
            return !apiUrl.isEmpty() && !model.isEmpty() && !apiKey.isEmpty();
        }

        public MindAIProviderProfilePublicInfo publicInfo() {
            return new MindAIProviderProfilePublicInfo(displayName.isEmpty() ? id : displayName, publicModelName);
        }

        public MindAIEditableProviderProfile editable() {
            return new MindAIEditableProviderProfile(id, displayName, publicModelName, providerPreset, apiUrl,
                    !apiKey.isEmpty(), model);
        }

        @Override
        public String toString() {
            return "ProviderProfile[" + id + ", " + apiUrl + ", " + model + ", key=" + (apiKey.isEmpty() ? "none" : "set") + "]";
        }
    }

    /** maxOutputTokensCap 0 means the global output cap applies. */
    public record RequestProfile(String id, String displayName, int maxOutputTokensCap) {
        public RequestProfile {
            id = clean(id);
            displayName = clean(displayName);
            maxOutputTokensCap = Math.max(0, maxOutputTokensCap);
        }

        public MindAIRequestProfilePublicInfo publicInfo() {
            return new MindAIRequestProfilePublicInfo(displayName.isEmpty() ? id : displayName, maxOutputTokensCap);
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}
