package com.sx.sporeaimod;

import java.util.List;

/**
 * The ordered units one Proto pursuit wave spawns; the index of a unit drives its spawn position.
 * The list is never null and cannot be changed.
 */
record ProtoPursuitPlan(List<PlannedUnit> units) {
    ProtoPursuitPlan {
        units = units == null ? List.of() : List.copyOf(units);
    }

    /** One unit to spawn and the nutrients it costs. */
    record PlannedUnit(String entityId, int cost) {
    }
}
