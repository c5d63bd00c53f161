package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

/** Which unit types a detachment fields, and how many arrive in one group. */
public final class WarDetachmentUnitSelection {
    private WarDetachmentUnitSelection() {
    }

    /** The unit ids of the next arrival group and how many units are still owed after it. */
    public record ArrivalBatch(List<String> unitIds, int remainingAfterBatch) {
    }

    /**
     * One unit id for each of the first count roles of the mix: the first candidate whose
     * effective role (with the configured overrides) is that role, or else the first candidate
     * with the nearest role ordinal. No candidates give an empty list.
     */
    public static List<String> selectForRoles(
            List<UnitTacticalRole> roleMix,
            List<String> candidateUnitIds,
            List<? extends String> roleOverrides,
            int count
    ) {
        if (roleMix == null || candidateUnitIds == null || candidateUnitIds.isEmpty()) return List.of();
        List<? extends String> overrides = roleOverrides == null ? List.of() : roleOverrides;
        List<UnitTacticalRole> roles = new ArrayList<>();
        for (String unitId : candidateUnitIds) {
            roles.add(UnitTacticalRoleResolver.effectiveRole(unitId, overrides));
        }
        List<String> selected = new ArrayList<>();
        for (int index = 0; index < Math.min(Math.max(0, count), roleMix.size()); index++) {
            UnitTacticalRole wanted = roleMix.get(index);
            if (wanted == null) continue;
            int best = -1;
            int bestDistance = Integer.MAX_VALUE;
            for (int candidate = 0; candidate < candidateUnitIds.size(); candidate++) {
                int distance = Math.abs(roles.get(candidate).ordinal() - wanted.ordinal());
                if (distance < bestDistance) {
                    best = candidate;
                    bestDistance = distance;
                }
            }
            if (best >= 0) selected.add(candidateUnitIds.get(best));
        }
        return List.copyOf(selected);
    }

    /**
     * The units still owed are strength minus the units loaded here. The group holds
     * min(groupSize, sideBudget, owed) units, taken from the resolved ids in order and wrapping
     * around, continuing after the units already loaded.
     */
    public static ArrivalBatch arrivalBatch(
            WarDetachmentRecord detachment,
            List<String> resolvedUnitIds,
            int loadedHere,
            int sideBudget,
            int groupSize
    ) {
        int owed = detachment == null ? 0 : Math.max(0, detachment.strength() - Math.max(0, loadedHere));
        int size = Math.max(0, Math.min(Math.min(groupSize, sideBudget), owed));
        if (resolvedUnitIds == null || resolvedUnitIds.isEmpty()) {
            return new ArrivalBatch(List.of(), owed);
        }
        List<String> unitIds = new ArrayList<>(size);
        int start = Math.max(0, loadedHere);
        for (int index = 0; index < size; index++) {
            unitIds.add(resolvedUnitIds.get((start + index) % resolvedUnitIds.size()));
        }
        return new ArrivalBatch(List.copyOf(unitIds), owed - unitIds.size());
    }
}
