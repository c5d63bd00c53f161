package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Collects one census baseline pass: units read from disk and units seen live while the pass
 * runs. A live observation always wins over a disk one; a live observation without a mind marks
 * the unit dead, destroyed or unowned, so it is left out.
 */
public final class MindArmyBaseline {
    private final Map<UUID, Entry> units = new HashMap<>();
    private boolean failed;

    private record Entry(UUID mindId, UUID detachmentId, boolean live) {
    }

    public MindArmyBaseline() {
    }

    /** The first disk entry of a unit is kept; a live entry is never replaced by disk data. */
    public void disk(UUID unitId, UUID mindId, UUID detachmentId) {
        if (failed || unitId == null || mindId == null) return;
        units.putIfAbsent(unitId, new Entry(mindId, detachmentId, false));
    }

    public void live(UUID unitId, UUID mindId, UUID detachmentId) {
        if (failed || unitId == null) return;
        units.put(unitId, new Entry(mindId, detachmentId, true));
    }

    /** A fresh census of the surviving units, certified as a complete baseline. */
    public MindArmyCensus finish() {
        MindArmyCensus census = new MindArmyCensus();
        units.entrySet().stream()
                .filter(entry -> entry.getValue().mindId() != null)
                .sorted(Map.Entry.comparingByKey(Comparator.naturalOrder()))
                .forEach(entry -> census.observe(entry.getKey(), entry.getValue().mindId(),
                        entry.getValue().detachmentId()));
        census.certifyBaseline(!failed);
        return census;
    }

    /** Abandons the pass; later observations are ignored. */
    public void fail() {
        failed = true;
        units.clear();
    }
}
