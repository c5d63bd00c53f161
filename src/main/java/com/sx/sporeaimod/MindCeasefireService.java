package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Two-sided stand-down between minds in CONFLICT. A player asks their active mind to stop fighting
 * an opponent; once the opponent's side asks the same within two minutes of game time, the pair
 * gets a mutual ceasefire. One service per running server; the Authority answers every question
 * about config and world state at the time of the call.
 */
public final class MindCeasefireService {
    /** The other side must agree within two minutes (20 ticks per second). */
    private static final long AGREEMENT_WINDOW_TICKS = 2L * 60L * 20L;

    private final Authority authority;
    /** Pending stand-downs keyed by "mind>opponent". */
    private final Map<String, StandDown> pending = new HashMap<>();

    public MindCeasefireService(Authority authority) {
        this.authority = authority;
    }

    /** What the service needs to know about config and world state. */
    public interface Authority {
        boolean enabled();

        UUID activeMindForPlayer(UUID playerId);

        boolean archived(UUID mindId);

        /** NEUTRAL when the pair has no relation. */
        MindRelationState relationState(UUID firstMindId, UUID secondMindId);

        /** True when the pair moved from CONFLICT into a truce. */
        boolean applyMutualCeasefire(UUID firstMindId, UUID secondMindId, UUID sourcePlayerId, long worldTime);
    }

    public enum Result {
        ACCEPTED_ONE_SIDE,
        TRUCE_STARTED,
        NO_CONFLICT,
        AMBIGUOUS,
        ARCHIVED,
        DISABLED
    }

    private record StandDown(UUID playerId, UUID mindId, UUID opponentMindId, long worldTime) {
    }

    /**
     * Registers that playerId's active mind stands down against opponentMindId. The player must
     * still have that mind active, neither mind may be archived and the pair must be in CONFLICT.
     * A still-valid stand-down of the opponent against this mind, whose player still has the
     * opponent active, completes the ceasefire; otherwise this side waits for the other.
     */
    public synchronized Result registerStandDown(UUID playerId, UUID activeMindId, UUID opponentMindId, long worldTime) {
        if (!authority.enabled()) return Result.DISABLED;
        if (playerId == null || activeMindId == null || opponentMindId == null
                || activeMindId.equals(opponentMindId)
                || !activeMindId.equals(authority.activeMindForPlayer(playerId))) {
            return Result.AMBIGUOUS;
        }
        if (authority.archived(activeMindId) || authority.archived(opponentMindId)) return Result.ARCHIVED;
        if (authority.relationState(activeMindId, opponentMindId) != MindRelationState.CONFLICT) {
            return Result.NO_CONFLICT;
        }
        pending.values().removeIf(entry -> worldTime - entry.worldTime() > AGREEMENT_WINDOW_TICKS
                || entry.worldTime() > worldTime);
        StandDown other = pending.get(key(opponentMindId, activeMindId));
        if (other != null && opponentMindId.equals(authority.activeMindForPlayer(other.playerId()))) {
            pending.remove(key(opponentMindId, activeMindId));
            pending.remove(key(activeMindId, opponentMindId));
            return authority.applyMutualCeasefire(activeMindId, opponentMindId, playerId, worldTime)
                    ? Result.TRUCE_STARTED
                    : Result.NO_CONFLICT;
        }
        pending.put(key(activeMindId, opponentMindId), new StandDown(playerId, activeMindId, opponentMindId, worldTime));
        return Result.ACCEPTED_ONE_SIDE;
    }

    /** Drops every stand-down by or against the mind. */
    public synchronized void clearMind(UUID mindId) {
        pending.values().removeIf(entry -> entry.mindId().equals(mindId) || entry.opponentMindId().equals(mindId));
    }

    /** Drops every stand-down the player registered. */
    public synchronized void clearPlayer(UUID playerId) {
        pending.values().removeIf(entry -> Objects.equals(entry.playerId(), playerId));
    }

    public synchronized void clearAll() {
        pending.clear();
    }

    private static String key(UUID mindId, UUID opponentMindId) {
        return mindId + ">" + opponentMindId;
    }
}
