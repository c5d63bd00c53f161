package com.sx.sporeaimod;

import java.util.Locale;

/** Rules for a mind's own reply colour. */
public final class MindReplyColorRules {
    private MindReplyColorRules() {
    }

    /**
     * The colour named by raw, case-insensitive; null (follow the global default) for null, blank
     * or an unknown name.
     */
    public static HiveConfig.MindReplyColor parseOverride(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return HiveConfig.MindReplyColor.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
