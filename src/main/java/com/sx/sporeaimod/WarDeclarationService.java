package com.sx.sporeaimod;

import java.util.Optional;
import java.util.UUID;

/**
 * The two-step war declaration of chat commands: a request stores the chosen target (or waits for
 * one) and the player's confirmation carries it out through the executor. Only an operator or the
 * source mind's favored player may declare, only for a live, unarchived source, and only on a
 * live, unarchived other mind. A request stays valid for one minute.
 */
public final class WarDeclarationService {
    private static final long PENDING_TICKS = 1200L;

    private final PendingWarDeclarationStore pending;

    public WarDeclarationService(PendingWarDeclarationStore pending) {
        this.pending = pending;
    }

    /** The player and the mind they act for. playerId is the player's own UUID. */
    public record Actor(UUID playerId, UUID sourceMindId, UUID favoredPlayerId, boolean operator,
                        boolean sourceLive, boolean sourceArchived) {
    }

    public record Target(UUID mindId, boolean live, boolean archived) {
    }

    /** WarCommandCoordinator maps every constant with a switch that has no default. */
    public enum Status {
        PENDING,
        DECLARED,
        TRUCE_BROKEN,
        UNAUTHORIZED,
        INVALID_SOURCE,
        INVALID_TARGET,
        NO_PENDING,
        FAILED
    }

    public record Result(Status status) {
    }

    /** What the executor reports back for a confirmed declaration. */
    public static final class TransactionResult {
        private static final TransactionResult DECLARED = new TransactionResult(Status.DECLARED);
        private static final TransactionResult TRUCE_BROKEN = new TransactionResult(Status.TRUCE_BROKEN);
        private static final TransactionResult FAILED = new TransactionResult(Status.FAILED);

        private final Status status;

        private TransactionResult(Status status) {
            this.status = status;
        }

        public static TransactionResult declared() {
            return DECLARED;
        }

        public static TransactionResult truceBroken() {
            return TRUCE_BROKEN;
        }

        public static TransactionResult failed() {
            return FAILED;
        }

        public boolean successful() {
            return status != Status.FAILED;
        }
    }

    @FunctionalInterface
    public interface Executor {
        boolean execute(UUID source, UUID target);
    }

    @FunctionalInterface
    public interface TransactionExecutor {
        TransactionResult execute(UUID source, UUID target);
    }

    /** Starts waiting for the actor to name a target: PENDING, or why the actor may not declare. */
    public Result requestTargetSelection(Actor actor, long now) {
        Status denied = actorDenial(actor);
        if (denied != null) return new Result(denied);
        pending.put(actor.playerId(), actor.sourceMindId(), null, now + PENDING_TICKS);
        return new Result(Status.PENDING);
    }

    /** The target awaiting confirmation, if any. */
    public Optional<UUID> pendingTarget(Actor actor, long now) {
        PendingWarDeclarationStore.Entry entry = actor == null ? null
                : pending.get(actor.playerId(), actor.sourceMindId(), now);
        return entry == null ? Optional.empty() : Optional.ofNullable(entry.targetMindId());
    }

    /** Whether a request of the actor still waits for a target. */
    public boolean awaitingTarget(Actor actor, long now) {
        PendingWarDeclarationStore.Entry entry = actor == null ? null
                : pending.get(actor.playerId(), actor.sourceMindId(), now);
        return entry != null && entry.targetMindId() == null;
    }

    /** Stores the target for confirmation (visible at once) and answers PENDING. */
    public Result request(Actor actor, Target target, long now) {
        Status denied = actorDenial(actor);
        if (denied == null) denied = targetDenial(actor, target);
        if (denied != null) return new Result(denied);
        pending.put(actor.playerId(), actor.sourceMindId(), target.mindId(), now + PENDING_TICKS);
        return new Result(Status.PENDING);
    }

    /**
     * Carries out the pending declaration on this target: NO_PENDING without one, FAILED without
     * an executor or when it fails, otherwise DECLARED or TRUCE_BROKEN. A pending declaration is
     * used up once the actor passed the checks, whatever the executor does.
     */
    public Result confirmTransaction(Actor actor, Target target, long now, TransactionExecutor executor) {
        Status denied = actorDenial(actor);
        if (denied != null) return new Result(denied);
        PendingWarDeclarationStore.Entry entry = pending.get(actor.playerId(), actor.sourceMindId(), now);
        if (entry == null || entry.targetMindId() == null || target == null
                || !entry.targetMindId().equals(target.mindId())) {
            return new Result(Status.NO_PENDING);
        }
        pending.remove(actor.playerId(), actor.sourceMindId());
        Status targetDenied = targetDenial(actor, target);
        if (targetDenied != null) return new Result(targetDenied);
        if (executor == null) return new Result(Status.FAILED);
        TransactionResult result = executor.execute(actor.sourceMindId(), target.mindId());
        return new Result(result == null ? Status.FAILED : result.status);
    }

    /** The source is checked before the authority, so a player without a mind hears that first. */
    private static Status actorDenial(Actor actor) {
        if (actor == null || actor.sourceMindId() == null || !actor.sourceLive() || actor.sourceArchived()) {
            return Status.INVALID_SOURCE;
        }
        if (!actor.operator() && (actor.playerId() == null || !actor.playerId().equals(actor.favoredPlayerId()))) {
            return Status.UNAUTHORIZED;
        }
        return null;
    }

    private static Status targetDenial(Actor actor, Target target) {
        if (target == null || target.mindId() == null || !target.live() || target.archived()
                || target.mindId().equals(actor.sourceMindId())) {
            return Status.INVALID_TARGET;
        }
        return null;
    }
}
