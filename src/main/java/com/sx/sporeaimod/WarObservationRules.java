package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Ordering, bounds and cleanup of stored war observations. */
public final class WarObservationRules {
    /** Newest sighting first, then by id, so the order is total. */
    private static final Comparator<WarObservationRecord> SAVE_ORDER =
            Comparator.comparingLong(WarObservationRecord::lastSeenTick).reversed()
                    .thenComparing(WarObservationRecord::observationId);

    private WarObservationRules() {
    }

    /** A new sorted list; the caller's collection is left as it is. Null entries are skipped. */
    public static List<WarObservationRecord> sortForSave(Collection<WarObservationRecord> observations) {
        if (observations == null || observations.isEmpty()) return new ArrayList<>();
        List<WarObservationRecord> sorted = new ArrayList<>();
        for (WarObservationRecord observation : observations) {
            if (observation != null) sorted.add(observation);
        }
        sorted.sort(SAVE_ORDER);
        return sorted;
    }

    /**
     * A new list (never the input) keeping at most perSubjectCap observations per subject mind:
     * the newest by the save order. Survivors keep their input order. A cap of 0 or less keeps
     * nothing.
     */
    public static List<WarObservationRecord> enforceSubjectCap(List<WarObservationRecord> observations,
                                                               int perSubjectCap) {
        List<WarObservationRecord> kept = new ArrayList<>();
        if (observations == null || perSubjectCap <= 0) return kept;
        Map<UUID, Integer> taken = new HashMap<>();
        Set<WarObservationRecord> survivors = Collections.newSetFromMap(new IdentityHashMap<>());
        for (WarObservationRecord observation : sortForSave(observations)) {
            int count = taken.merge(observation.subjectMindId(), 1, Integer::sum);
            if (count <= perSubjectCap) survivors.add(observation);
        }
        for (WarObservationRecord observation : observations) {
            if (observation != null && survivors.contains(observation)) kept.add(observation);
        }
        return kept;
    }

    /** Removes, in place, what the mind observed; returns how many. */
    public static int removeObserver(List<WarObservationRecord> observations, UUID mindId) {
        return remove(observations, mindId, true);
    }

    /** Removes, in place, what was observed of the mind; returns how many. */
    public static int removeSubject(List<WarObservationRecord> observations, UUID mindId) {
        return remove(observations, mindId, false);
    }

    private static int remove(List<WarObservationRecord> observations, UUID mindId, boolean observer) {
        if (observations == null || mindId == null) return 0;
        int before = observations.size();
        observations.removeIf(observation -> observation != null && mindId.equals(
                observer ? observation.observerMindId() : observation.subjectMindId()));
        return before - observations.size();
    }
}
