package com.sx.sporeaimod;

/**
 * State of the relation between two minds. Persisted by name(); an unknown stored name reads as
 * NEUTRAL. Switches over it have no default branch, so a new constant must be handled there.
 */
public enum MindRelationState {
    NEUTRAL,
    UNEASY,
    HOSTILE,
    CONFLICT,
    TRUCE
}
