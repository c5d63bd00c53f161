package com.sx.sporeaimod;

/**
 * Standing order of a detachment, saved by name (HOLD is the load fallback). HOLD stops, MOVE
 * heads for the target node and RETREAT falls back to the origin node.
 */
public enum WarDetachmentOrder {
    HOLD,
    MOVE,
    RETREAT
}
