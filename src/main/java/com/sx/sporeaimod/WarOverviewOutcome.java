package com.sx.sporeaimod;

import java.util.UUID;

/**
 * A war event shown in the overview history: the mind lost or captured a node, or its detachment
 * took major casualties, in the campaign at the tick. Kind is persisted by name.
 */
public record WarOverviewOutcome(UUID campaignId, UUID mindId, Kind kind, long atTick) {
    public enum Kind {
        NODE_LOST,
        NODE_CAPTURED,
        MAJOR_CASUALTIES
    }
}
