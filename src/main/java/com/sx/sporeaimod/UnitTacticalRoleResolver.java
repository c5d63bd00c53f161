package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Applies the UNIT_TACTICAL_ROLE_OVERRIDES config ("entity id=ROLE" entries) on top of the
 * catalogue's built-in roles.
 */
public final class UnitTacticalRoleResolver {
    private UnitTacticalRoleResolver() {
    }

    /** The override for the canonical id, else the built-in role; never null. */
    public static UnitTacticalRole effectiveRole(String unitId, List<? extends String> overrides) {
        UnitTacticalRole role = configuredOverrides(overrides).get(SporeUnitCatalog.canonicalizeId(unitId));
        return role != null ? role : SporeUnitCatalog.builtInTacticalRoleFor(unitId);
    }

    /**
     * Parses the entries, split at the last '='; ids are canonicalized, role names are read
     * case-insensitively. Blank ids, unknown roles and malformed entries are skipped; a later entry
     * for the same id wins. Sorted by id.
     */
    public static Map<String, UnitTacticalRole> configuredOverrides(List<? extends String> raw) {
        Map<String, UnitTacticalRole> overrides = new TreeMap<>();
        if (raw == null) {
            return overrides;
        }
        for (String entry : raw) {
            int separator = entry == null ? -1 : entry.lastIndexOf('=');
            if (separator < 0) {
                continue;
            }
            String id = SporeUnitCatalog.canonicalizeId(entry.substring(0, separator));
            try {
                UnitTacticalRole role = UnitTacticalRole.valueOf(
                        entry.substring(separator + 1).trim().toUpperCase(Locale.ROOT));
                if (!id.isEmpty()) {
                    overrides.put(id, role);
                }
            } catch (IllegalArgumentException unknownRole) {
                // Not a role name: the entry is skipped.
            }
        }
        return overrides;
    }

    /** The inverse of configuredOverrides: "id=ROLE" entries sorted by id, null keys or roles left out. */
    public static List<String> serializeOverrides(Map<String, UnitTacticalRole> overrides) {
        return overrides.entrySet().stream()
                .filter(entry -> entry.getKey() != null && entry.getValue() != null)
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + "=" + entry.getValue().name())
                .toList();
    }
}
