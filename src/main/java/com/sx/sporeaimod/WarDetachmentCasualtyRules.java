package com.sx.sporeaimod;

/** How many casualties a removed detachment unit costs its detachment. */
public final class WarDetachmentCasualtyRules {
    private WarDetachmentCasualtyRules() {
    }

    public enum RemovalCause {
        /** The unit died. */
        NORMAL_DEATH,
        /** The death event was cancelled, so the unit lives on. */
        CANCELLED_DEATH
    }

    /** One casualty for a tagged unit that really died; none otherwise. */
    public static int chargeFor(boolean taggedWarUnit, RemovalCause cause) {
        return taggedWarUnit && cause == RemovalCause.NORMAL_DEATH ? 1 : 0;
    }
}
