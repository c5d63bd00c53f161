package com.sx.sporeaimod;

/**
 * Outcome of {@link MindGirlRecallService#recallAuthorized}. Authorization is decided before
 * availability, and a missing safe spot or a failed teleport both report NO_SAFE_POSITION.
 */
public enum MindGirlRecallResult {
    SUCCESS,
    NOT_AUTHORIZED,
    NOT_AVAILABLE,
    NO_SAFE_POSITION
}
