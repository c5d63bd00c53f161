package com.sx.sporeaimod;

/**
 * Per-entity Leviathan animation edges. The Leviathan gets no melee or shot events from the
 * server, so its own attack counters start the melee ("extra1") and beam ("extra0") actions.
 */
public final class LeviathanYsmState {
    private int attack;
    private int range;

    /**
     * Called every frame with the entity's attack and beam animation counters. A counter that
     * rises from 0 (or below) to a positive value starts its action once; the beam wins when both
     * start in the same frame. Returns "" otherwise.
     */
    public String poll(int attackAnimationTick, int rangeAttackAnimationTick) {
        boolean meleeStarted = attack <= 0 && attackAnimationTick > 0;
        boolean beamStarted = range <= 0 && rangeAttackAnimationTick > 0;
        attack = attackAnimationTick;
        range = rangeAttackAnimationTick;
        return beamStarted ? "extra0" : meleeStarted ? "extra1" : "";
    }
}
