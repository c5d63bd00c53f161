package com.sx.sporeaimod;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the entity-only YSM models out of the player model menu. Those are the calamity models,
 * whose ids all start with "calamity_"; the calamity and mind bridges read YSM's own catalog,
 * which this filter leaves untouched.
 */
public final class YsmPlayerMenuFilter {
    private static final String ENTITY_MODEL_PREFIX = "calamity_";

    private YsmPlayerMenuFilter() {
    }

    /**
     * A new map in the same order without the calamity models; the argument is never changed.
     * Keys that are not strings are kept. Null gives null.
     */
    public static Map<String, Object> visibleCopy(Map<String, Object> models) {
        if (models == null) return null;
        Map<String, Object> visible = new LinkedHashMap<>();
        // YSM's map is raw at run time, so keys are read as Object.
        @SuppressWarnings("unchecked")
        Map<Object, Object> raw = (Map<Object, Object>) (Map<?, ?>) visible;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) models).entrySet()) {
            if (entry.getKey() instanceof String id && id.startsWith(ENTITY_MODEL_PREFIX)) continue;
            raw.put(entry.getKey(), entry.getValue());
        }
        return visible;
    }
}
