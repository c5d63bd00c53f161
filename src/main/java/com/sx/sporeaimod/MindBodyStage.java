package com.sx.sporeaimod;

import java.util.Locale;

/**
 * The body stages of a mind, in order of progression. The name is stored in the lifecycle tag
 * "BodyStage" and sent to clients, which compare the names as strings.
 */
public enum MindBodyStage {
    CORE_ONLY,
    FIRST_COCOON,
    INITIAL_FORM,
    ADAPTING,
    HUMANIZATION_READY,
    HUMANIZING,
    HUMANOID,
    PRIMAL_FORM;

    /**
     * Parses a stored name, trimmed and case-insensitive. Null, blank or unknown names give
     * CORE_ONLY, which is stored by removing the key. Never throws.
     */
    public static MindBodyStage fromStoredName(String name) {
        if (name == null || name.isBlank()) return CORE_ONLY;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return CORE_ONLY;
        }
    }
}
