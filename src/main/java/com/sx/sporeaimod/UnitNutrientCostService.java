package com.sx.sporeaimod;

/** The nutrient price of one unit, read from the config on every call so edits apply at once. */
public final class UnitNutrientCostService {
    private UnitNutrientCostService() {
    }

    /**
     * The unit's own "id=cost" entry of UNIT_BASE_COSTS (ids compared canonically, the last valid
     * entry wins, an entry is split at its last '=' and needs a positive cost), else
     * DEFAULT_UNIT_BASE_COST. A null or blank id costs 0, which callers treat as not deployable.
     */
    public static int cost(String unitId) {
        if (unitId == null || unitId.isBlank()) {
            return 0;
        }
        String id = SporeUnitCatalog.canonicalizeId(unitId);
        int cost = Math.max(0, HiveConfig.DEFAULT_UNIT_BASE_COST.get());
        for (String entry : HiveConfig.UNIT_BASE_COSTS.get()) {
            int separator = entry == null ? -1 : entry.lastIndexOf('=');
            if (separator <= 0 || !id.equals(SporeUnitCatalog.canonicalizeId(entry.substring(0, separator)))) {
                continue;
            }
            try {
                int configured = Integer.parseInt(entry.substring(separator + 1).trim());
                if (configured > 0) {
                    cost = configured;
                }
            } catch (NumberFormatException ignored) {
                // An unreadable cost leaves the entry out, as the economy screen does.
            }
        }
        return cost;
    }
}
