package com.sx.sporeaimod;

/**
 * Something a mind noticed, queued for its next AI reply. intensity is the importance from 1 to
 * 10; urgent marks an event worth an immediate reply.
 */
public record HiveEvent(HiveEvent.Type type, long gameTime, String description, int intensity, boolean urgent) {
    public enum Type {
        PLAYER_GOT_ADVANCEMENT,
        OTHER
    }
}
