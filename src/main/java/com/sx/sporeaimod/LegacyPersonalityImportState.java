package com.sx.sporeaimod;

/**
 * The one-time choice about importing the legacy config personality template into a mind.
 * Persisted and sent by name(); an unknown name reads as NOT_DECIDED.
 */
public enum LegacyPersonalityImportState {
    NOT_DECIDED,
    IMPORTED,
    DISMISSED
}
