package com.sx.sporeaimod;

/**
 * The strategic action a mind chose for one campaign. Persisted by name under "Action"; an
 * unknown name drops the plan, so constants are never renamed.
 */
public enum WarStrategyAction {
    /** Keep the current posture; detachments hold their ground. */
    HOLD,
    /** Take the plan's target nodes. */
    ATTACK,
    /** Guard the plan's own target nodes. */
    DEFEND,
    /** Pull the detachments back to supplied own nodes. */
    RETREAT,
    /** Raid the opponent's core; only accepted when the AI provider chose it. */
    CORE_RAID,
    /** Raise a calamity against the opponent. */
    CALAMITY,
    /** Register the wish for a truce; both sides wishing it ends the war. */
    SEEK_TRUCE,
    /** Offer the opponent this side's surrender. */
    OFFER_SURRENDER,
    /** Accept the surrender the opponent offered. */
    ACCEPT_SURRENDER
}
