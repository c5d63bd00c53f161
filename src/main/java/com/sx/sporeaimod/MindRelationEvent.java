package com.sx.sporeaimod;

import java.util.UUID;

/**
 * Something one mind did to another, fed to MindRelationEngine. The source is the acting mind and
 * the target the affected one. The player is the one involved, or null.
 */
public record MindRelationEvent(Type type, UUID sourceMindId, UUID targetMindId, UUID playerId, long gameTime) {

    public enum Type {
        INTRUSION,
        UNIT_ATTACK,
        UNIT_KILL,
        MIND_GIRL_ATTACK,
        CORE_ATTACK,
        CORE_DESTROYED,
        PLAYER_SIDED,
        BREAK_TRUCE,
        MUTUAL_CEASEFIRE,
        DECLARE_WAR
    }
}
