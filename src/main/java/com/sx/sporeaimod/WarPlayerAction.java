package com.sx.sporeaimod;

/**
 * A war order a player gives the mind they act for, by chat or from the war overview. The ordinal
 * is the network format and the name the save format, so constants are only ever appended.
 * CORE_RAID and CANCEL_CORE_RAID go to the core raid handler and are never stored as orders.
 */
public enum WarPlayerAction {
    /** Take an enemy or unowned node. */
    ATTACK_NODE(true),
    /** Guard an own node. */
    DEFEND_NODE(true),
    /** Send the units at an enemy core first. */
    PRIORITIZE_CORE(true),
    /** Hold the current positions. */
    HOLD(false),
    /** Pull back to own territory. */
    RETREAT(false),
    /** Seek a truce with the opponent. */
    SEEK_TRUCE(false),
    /** Drop the standing order and let the mind decide again. */
    RESUME_AUTONOMY(false),
    /** Raid an enemy mind's core. */
    CORE_RAID(true),
    /** Cancel the own mind's core raid. */
    CANCEL_CORE_RAID(false);

    private final boolean requiresTarget;

    WarPlayerAction(boolean requiresTarget) {
        this.requiresTarget = requiresTarget;
    }

    /** True when the order names its target. */
    public boolean requiresTarget() {
        return requiresTarget;
    }
}
