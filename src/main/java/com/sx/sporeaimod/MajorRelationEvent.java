package com.sx.sporeaimod;

import java.util.UUID;

/**
 * One entry of a mind pair's relation history. The reason is a MindRelationEvent.Type name or an
 * outcome code such as ADMIN_OVERRIDE. Mind and player ids may be null; a null reason is stored as
 * "" so the entry can always be saved.
 */
public record MajorRelationEvent(String reason, UUID sourceMindId, UUID targetMindId, UUID playerId, long gameTime) {
    public MajorRelationEvent {
        reason = reason == null ? "" : reason;
    }
}
