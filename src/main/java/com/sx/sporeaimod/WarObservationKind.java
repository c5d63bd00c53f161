package com.sx.sporeaimod;

/**
 * What a war observation saw. Persisted by name under "Kind"; an unknown name drops the
 * observation on load.
 */
public enum WarObservationKind {
    /** A sighting of the subject mind's core. */
    CORE
}
