package com.sx.sporeaimod;

/** Weights that order war deployment candidates; a larger weight deploys earlier. */
public final class WarTacticalRolePolicy {
    private WarTacticalRolePolicy() {
    }

    /**
     * Two points per military tier step (NONE counts as the first), plus one for heavier roles
     * (the upper half of the role list) and one when the effective role is the unit's own built-in
     * role. Always at least 1.
     */
    public static int selectionWeight(UnitTacticalRole effectiveRole, UnitTacticalRole builtInRole, WarMilitaryTier tier) {
        int weight = 2 * (1 + (tier == null ? 0 : tier.ordinal()));
        if (effectiveRole != null && effectiveRole.ordinal() * 2 >= UnitTacticalRole.values().length) {
            weight++;
        }
        if (effectiveRole != null && effectiveRole == builtInRole) {
            weight++;
        }
        return Math.max(1, weight);
    }
}
