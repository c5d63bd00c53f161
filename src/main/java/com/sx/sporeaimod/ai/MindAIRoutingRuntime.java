package com.sx.sporeaimod.ai;

import com.sx.sporeaimod.HiveConfig;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The live AI routing of every mind, mirrored from HiveWorldData, and the resolution of a mind's
 * route to the endpoint it talks to. A mind without a selection inherits the global AI of
 * HiveConfig. A selected provider profile that is gone or incomplete gives an unavailable route:
 * an independent AI never falls back to the global one. Thread-safe.
 */
public final class MindAIRoutingRuntime {
    private static final MindAIRoutingRuntime GLOBAL = new MindAIRoutingRuntime();

    private final Map<UUID, MindAIRoutingSelection> selections = new ConcurrentHashMap<>();
    private final Map<UUID, Long> revisions = new ConcurrentHashMap<>();
    private final AtomicLong clock = new AtomicLong();
    /** Raised when every route may have changed: a reload of the catalogue or a cleared runtime. */
    private volatile long baseRevision;

    private MindAIRoutingRuntime() {
    }

    /**
     * A mind's resolved route. apiUrl is blank when the route is unavailable; the key stays on the
     * server. revision changes whenever the mind's selection or the profile catalogue changes.
     */
    public record Route(UUID mindId, String providerProfileId, String requestProfileId, String apiUrl, String apiKey,
                        String model, int maxOutputTokens, long revision) {
        public boolean available() {
            return !apiUrl.isBlank() && !model.isBlank();
        }

        @Override
        public String toString() {
            return "Route[" + mindId + ", provider=" + (providerProfileId.isEmpty() ? "global" : providerProfileId)
                    + ", request=" + (requestProfileId.isEmpty() ? "global" : requestProfileId) + "]";
        }
    }

    public static MindAIRoutingRuntime global() {
        return GLOBAL;
    }

    /** Re-reads the server profile catalogue, installs it and returns it. */
    public static MindAIRoutingProfileCatalog reloadGlobalProfiles() {
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.reload();
        GLOBAL.catalogChanged();
        return catalog;
    }

    public void clearAll() {
        selections.clear();
        revisions.clear();
        baseRevision = clock.incrementAndGet();
    }

    /** A null or empty selection means the mind inherits the global AI. */
    public void sync(UUID mindId, MindAIRoutingSelection selection) {
        if (mindId == null) return;
        MindAIRoutingSelection previous = selection == null || selection.isEmpty()
                ? selections.remove(mindId)
                : selections.put(mindId, selection);
        MindAIRoutingSelection now = selections.get(mindId);
        if (previous == null ? now != null : !previous.equals(now)) {
            revisions.put(mindId, clock.incrementAndGet());
        }
    }

    /** Forgets a mind's routing; unknown ids are fine. */
    public void clear(UUID mindId) {
        if (mindId == null) return;
        if (selections.remove(mindId) != null) revisions.put(mindId, clock.incrementAndGet());
    }

    /** Called after the profile catalogue was replaced. */
    void catalogChanged() {
        baseRevision = clock.incrementAndGet();
    }

    public long revision(UUID mindId) {
        long own = mindId == null ? 0L : revisions.getOrDefault(mindId, 0L);
        return Math.max(own, baseRevision);
    }

    /**
     * The route a request of this mind takes now. A selected request profile with a cap replaces
     * the global output cap; one without a cap, or one that is gone, keeps the global strategy.
     */
    public Route resolve(UUID mindId) {
        long revision = revision(mindId);
        MindAIRoutingSelection selection = mindId == null ? null : selections.get(mindId);
        String providerId = selection == null ? "" : selection.providerProfileId();
        String requestId = selection == null ? "" : selection.requestProfileId();
        MindAIRoutingProfileCatalog catalog = MindAIRoutingProfileConfig.get();

        String url = "";
        String key = "";
        String model = "";
        int maxTokens = 512;
        try {
            maxTokens = HiveConfig.AI_MAX_OUTPUT_TOKENS.get();
            if (providerId.isEmpty()) {
                url = HiveConfig.AI_API_URL.get().trim();
                key = HiveConfig.AI_API_KEY.get().trim();
                model = HiveConfig.AI_MODEL.get().trim();
            }
        } catch (IllegalStateException configNotLoaded) {
            // Without a loaded config the global AI is unavailable.
        }
        if (!providerId.isEmpty()) {
            MindAIRoutingProfileCatalog.ProviderProfile profile = catalog.providerProfiles().get(providerId);
            if (profile != null && profile.complete()) {
                url = profile.apiUrl();
                key = profile.apiKey();
                model = profile.model();
            }
        }
        MindAIRoutingProfileCatalog.RequestProfile request = requestId.isEmpty()
                ? null : catalog.requestProfiles().get(requestId);
        if (request != null && request.maxOutputTokensCap() > 0) {
            maxTokens = request.maxOutputTokensCap();
        }
        return new Route(mindId, providerId, requestId, url, key, model, Math.max(1, maxTokens), revision);
    }
}
