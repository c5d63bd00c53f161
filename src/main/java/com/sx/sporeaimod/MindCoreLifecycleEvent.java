package com.sx.sporeaimod;

import java.util.UUID;

/**
 * What happened to a mind's core, with the lifecycle values read after the change. respawnAt is
 * -1 when no respawn is scheduled.
 */
public record MindCoreLifecycleEvent(Type type, UUID mindId, UUID coreId, long gameTime, int deathCount,
                                     int remainingLives, State state, long respawnAt) {
    public enum Type {
        CORE_DESTROYED
    }

    public enum State {
        REMNANT_RECOVERY
    }
}
