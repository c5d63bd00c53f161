package com.sx.sporeaimod;

/**
 * Status of a front, saved by name. SCOUTING is the status of a front between two supplied
 * nodes (and the load fallback); a DORMANT front has lost supply at one end and advances no
 * capture.
 */
public enum WarFrontStatus {
    SCOUTING,
    DORMANT
}
