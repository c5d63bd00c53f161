package com.sx.sporeaimod;

import java.util.UUID;

/** Targets of the war overview that a player can track with the navigation bar. */
public final class WarOverviewTrackingRules {
    private WarOverviewTrackingRules() {
    }

    /**
     * A front (frontId set) or a node (nodeId set) at block-centre coordinates in a dimension;
     * loaded says whether its chunk is loaded now.
     */
    public record Selectable(UUID frontId, UUID nodeId, String dimension, double x, double y, double z,
                             boolean loaded) {
        public Selectable {
            dimension = dimension == null ? "" : dimension;
        }
    }
}
