package com.sx.sporeaimod;

/**
 * Escalation phase of a war campaign, in escalation order. Persisted by name under "Phase"; an
 * unknown or blank stored name restarts at MOBILIZATION. WarMilitaryTierRules maps the phases to
 * TIER_1..TIER_5 in this order with a switch that has no default.
 */
public enum WarPhase {
    MOBILIZATION,
    SKIRMISH,
    BATTLE,
    ESCALATION,
    CALAMITY
}
