/*
 * Holds one staged list of official ids and merges it into a configured id list when apply runs.
 * Configured entries are trimmed, canonicalized, filtered by the predicate and deduplicated, and
 * then any staged ids still missing are appended. The result is saved only if it differs from the
 * configured list. Each stage is used by exactly one apply, which clears it even when nothing is
 * saved. Both methods lock on the instance.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

final class SporeSummonWhitelistUpdate {
    private List<String> pendingOfficialIds;

    synchronized void stage(List<String> officialIds) {
        // List.copyOf throws NullPointerException for a null list or a null element, so a staged
        // list never holds nulls.
        pendingOfficialIds = List.copyOf(officialIds);
    }

    synchronized boolean apply(
            Supplier<? extends List<? extends String>> configured,
            UnaryOperator<String> canonicalize,
            Predicate<String> deployableAndRegistered,
            Consumer<List<? extends String>> save) {
        if (pendingOfficialIds == null) {
            return false;
        }

        var current = configured.get();
        var merged = new ArrayList<String>();
        for (String unitId : current) {
            if (unitId == null || unitId.isBlank()) {
                continue;
            }
            String canonical = canonicalize.apply(unitId.trim());
            if (deployableAndRegistered.test(canonical) && !merged.contains(canonical)) {
                merged.add(canonical);
            }
        }
        for (String official : pendingOfficialIds) {
            if (!merged.contains(official)) {
                merged.add(official);
            }
        }
        // Cleared before the comparison, so a second apply without a new stage returns false.
        pendingOfficialIds = null;
        // Example: configured [" a", "a"] canonicalizes to merged ["a"], which differs from the
        // input, so the merged list is saved and apply returns true.
        if (current.equals(merged)) {
            return false;
        }
        save.accept(List.copyOf(merged));
        return true;
    }
}
