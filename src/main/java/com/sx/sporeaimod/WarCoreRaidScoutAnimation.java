package com.sx.sporeaimod;

/**
 * Entrance and departure animation of a raid scout. Implemented on Spore's Organoid by
 * SporeRaidOrganoidAnimationMixin.
 */
public interface WarCoreRaidScoutAnimation {
    /** Starts the emerge animation. */
    void spore_ai$beginEntrance();

    /** Starts burrowing away, unless a departure is already under way. */
    void spore_ai$beginDeparture();

    /** True while the emerge animation plays. */
    boolean spore_ai$emerging();
}
