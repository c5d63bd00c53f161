package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Matches loaded, tagged units against their stored detachments. */
public final class WarDetachmentReconciliation {
    private WarDetachmentReconciliation() {
    }

    /** A loaded unit carrying a detachment tag. */
    public record SavedUnit(UUID entityId, UUID detachmentId) {
    }

    /** discardedUnits are the entity ids that must not exist and are removed without refund. */
    public record GroupReconciliation(List<UUID> discardedUnits) {
    }

    /**
     * A unit whose detachment is missing or destroyed is discarded. Of the units of a live
     * detachment, at most its strength are kept (the lowest entity ids) and the rest discarded.
     */
    public static GroupReconciliation reconcileGroup(List<SavedUnit> group, List<WarDetachmentRecord> detachments) {
        if (group == null || group.isEmpty()) return new GroupReconciliation(List.of());
        Map<UUID, WarDetachmentRecord> byId = new HashMap<>();
        if (detachments != null) {
            for (WarDetachmentRecord detachment : detachments) {
                if (detachment != null) byId.put(detachment.detachmentId(), detachment);
            }
        }
        List<SavedUnit> ordered = new ArrayList<>();
        for (SavedUnit unit : group) {
            if (unit != null && unit.entityId() != null) ordered.add(unit);
        }
        ordered.sort(Comparator.comparing(SavedUnit::entityId));
        Map<UUID, Integer> kept = new HashMap<>();
        List<UUID> discarded = new ArrayList<>();
        for (SavedUnit unit : ordered) {
            WarDetachmentRecord detachment = unit.detachmentId() == null ? null : byId.get(unit.detachmentId());
            int count = kept.getOrDefault(unit.detachmentId(), 0);
            if (detachment == null || detachment.isDestroyed() || count >= detachment.strength()) {
                discarded.add(unit.entityId());
            } else {
                kept.put(unit.detachmentId(), count + 1);
            }
        }
        return new GroupReconciliation(List.copyOf(discarded));
    }
}
