package com.sx.sporeaimod.behavior;

import java.util.Optional;

/**
 * The one thing a Mind's body is busy with. The network id is the declaration order, so new
 * behaviours may only be appended.
 */
public enum MindPrimaryBehavior {
    FOLLOW,
    STANDBY,
    CRANK,
    PLANT,
    HARVEST;

    private static final MindPrimaryBehavior[] VALUES = values();

    public int networkId() {
        return ordinal();
    }

    /**
     * An id outside the known range gives empty, so an unknown behaviour changes nothing.
     */
    public static Optional<MindPrimaryBehavior> fromNetworkId(int id) {
        return id >= 0 && id < VALUES.length ? Optional.of(VALUES[id]) : Optional.empty();
    }
}
