/*
 * Turns one player chat message into a step of a war-declaration flow and reports the step as a
 * Result. WarCommandIntentRules classifies the message and WarTargetResolver picks a target from
 * the Context candidates. WarDeclarationService is then asked to open target selection, request a
 * declaration or confirm one, and it keeps the pending state between messages for the actor at
 * time now. Messages with no war intent go through the continuation path, so a bare Mind name or
 * confirmation can finish a flow that an earlier message started. Handled results carry the
 * WAR_COMMAND source and a dialogue-only plan.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIRequestSource;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;
import com.sx.sporeaimod.ai.TokenRoutingIntegrationRules;

import java.util.List;
import java.util.UUID;

public final class WarCommandCoordinator {
    /**
     * NONE appears only in passThrough; map turns each service status into one of the other
     * outcomes.
     */
    public enum Outcome {
        NONE,
        PENDING_CONFIRMATION,
        DECLARED,
        TRUCE_BROKEN,
        AMBIGUOUS_TARGET,
        TARGET_NOT_FOUND,
        UNAUTHORIZED,
        INVALID_SOURCE,
        INVALID_TARGET,
        NO_PENDING_CONFIRMATION,
        FAILED
    }

    public record Context(
            WarDeclarationService.Actor actor,
            List<WarTargetResolver.Candidate> candidates
    ) {
        /**
         * A null list becomes empty and any other list is copied, so later lookups never see a
         * null list or outside changes; List.copyOf throws on a null element.
         */
        public Context {
            candidates = candidates == null ? List.of() : List.copyOf(candidates);
        }
    }

    public record Result(
            boolean handled,
            Outcome outcome,
            AIRequestSource requestSource,
            TokenRoutingIntegrationRules.RequestPlan requestPlan,
            UUID targetMindId
    ) {
        /**
         * Unhandled: the message stays ordinary player chat, with no plan and no target.
         */
        public static Result passThrough() {
            return new Result(
                    false,
                    Outcome.NONE,
                    AIRequestSource.PLAYER_CHAT,
                    null,
                    null
            );
        }
    }

    private WarCommandCoordinator() {
    }

    /**
     * Adapts a boolean Executor to the transaction form: true becomes a declared result, false a
     * failed one, and a null executor stays null.
     */
    public static Result handle(
            Context context,
            String message,
            long now,
            WarDeclarationService service,
            WarDeclarationService.Executor executor,
            int configuredMaxTokens
    ) {
        return handleInternal(
                context,
                message,
                now,
                service,
                executor == null
                        ? null
                        : (source, target) -> executor.execute(source, target)
                        ? WarDeclarationService.TransactionResult.declared()
                        : WarDeclarationService.TransactionResult.failed(),
                configuredMaxTokens
        );
    }

    public static Result handleTransaction(
            Context context,
            String message,
            long now,
            WarDeclarationService service,
            WarDeclarationService.TransactionExecutor executor,
            int configuredMaxTokens
    ) {
        return handleInternal(context, message, now, service, executor, configuredMaxTokens);
    }

    private static Result handleInternal(
            Context context,
            String message,
            long now,
            WarDeclarationService service,
            WarDeclarationService.TransactionExecutor executor,
            int configuredMaxTokens
    ) {
        // Intent is classified before the null checks so that, without a usable context or
        // service, only war-looking messages are claimed as INVALID_SOURCE and everything else
        // passes through.
        WarCommandIntentRules.Kind intent = WarCommandIntentRules.classify(message);
        if (context == null || context.actor() == null || service == null) {
            return intent == WarCommandIntentRules.Kind.NONE
                    ? Result.passThrough()
                    : handled(Outcome.INVALID_SOURCE, dialogueOnlyPlan(configuredMaxTokens), null);
        }

        TokenRoutingIntegrationRules.RequestPlan plan = dialogueOnlyPlan(configuredMaxTokens);
        WarDeclarationService.Actor actor = context.actor();
        // With no war intent the message may still continue a flow stored in the service; a null
        // continuation means it was unrelated and passes through.
        if (intent == WarCommandIntentRules.Kind.NONE) {
            Result pending = handlePendingContinuation(
                    context,
                    message,
                    now,
                    service,
                    executor,
                    plan
            );
            return pending == null ? Result.passThrough() : pending;
        }

        WarTargetResolver.Result targetResult = WarTargetResolver.resolve(
                actor.sourceMindId(),
                message,
                context.candidates()
        );
        if (targetResult.status() == WarTargetResolver.Status.INVALID_SOURCE) {
            return handled(Outcome.INVALID_SOURCE, plan, null);
        }
        if (targetResult.status() == WarTargetResolver.Status.AMBIGUOUS) {
            return handled(Outcome.AMBIGUOUS_TARGET, plan, null);
        }

        UUID targetId = targetResult.targetMindId();
        // Records whether the message itself named one Mind, before targetId may be replaced by
        // the pending target below.
        boolean explicitTarget = targetResult.status() == WarTargetResolver.Status.UNIQUE && targetId != null;
        // With no named target, a non-confirmation opens target selection, and a PENDING answer
        // there is reported as TARGET_NOT_FOUND rather than PENDING_CONFIRMATION; a confirmation
        // instead falls back to the service's pending target.
        if (targetResult.status() == WarTargetResolver.Status.NONE || targetId == null) {
            if (intent != WarCommandIntentRules.Kind.CONFIRMATION) {
                WarDeclarationService.Result selection = service.requestTargetSelection(actor, now);
                Outcome outcome = selection.status() == WarDeclarationService.Status.PENDING
                        ? Outcome.TARGET_NOT_FOUND
                        : map(selection.status());
                return handled(outcome, plan, null);
            }

            targetId = service.pendingTarget(actor, now).orElse(null);
            if (targetId == null) {
                return handled(Outcome.NO_PENDING_CONFIRMATION, plan, null);
            }
        }

        // Whether the id was named or pending, it must still be among the current candidates;
        // otherwise INVALID_TARGET is returned together with that id.
        WarTargetResolver.Candidate target = candidateById(context.candidates(), targetId);
        if (target == null) {
            return handled(Outcome.INVALID_TARGET, plan, targetId);
        }
        WarDeclarationService.Target declarationTarget = target(target);

        WarDeclarationService.Result result;
        // A declaration intent only requests, which may leave a confirmation pending. A
        // confirmation naming Mind X while nothing is pending goes request → PENDING →
        // confirmTransaction in one message. Any other confirmation confirms directly.
        if (intent != WarCommandIntentRules.Kind.CONFIRMATION) {
            result = service.request(actor, declarationTarget, now);
        } else if (explicitTarget && service.pendingTarget(actor, now).isEmpty()) {
            WarDeclarationService.Result requested = service.request(actor, declarationTarget, now);
            result = requested.status() == WarDeclarationService.Status.PENDING
                    ? service.confirmTransaction(actor, declarationTarget, now, executor)
                    : requested;
        } else {
            result = service.confirmTransaction(actor, declarationTarget, now, executor);
        }
        return handled(map(result.status()), plan, targetId);
    }

    /**
     * Checks two service states in order: first whether the actor is awaiting a target name, then
     * whether a declaration is pending and the message reads as a confirmation; returns null when
     * neither applies.
     */
    private static Result handlePendingContinuation(
            Context context,
            String message,
            long now,
            WarDeclarationService service,
            WarDeclarationService.TransactionExecutor executor,
            TokenRoutingIntegrationRules.RequestPlan plan
    ) {
        WarDeclarationService.Actor actor = context.actor();
        if (service.awaitingTarget(actor, now)) {
            WarTargetResolver.Result targetResult = WarTargetResolver.resolve(
                    actor.sourceMindId(),
                    message,
                    context.candidates()
            );
            if (targetResult.status() == WarTargetResolver.Status.INVALID_SOURCE) {
                return handled(Outcome.INVALID_SOURCE, plan, null);
            }
            if (targetResult.status() == WarTargetResolver.Status.AMBIGUOUS) {
                return handled(Outcome.AMBIGUOUS_TARGET, plan, null);
            }
            // A NONE resolution falls through to the pending-confirmation check instead of ending
            // the flow here.
            if (targetResult.status() == WarTargetResolver.Status.UNIQUE
                    && targetResult.targetMindId() != null) {
                WarTargetResolver.Candidate target = candidateById(
                        context.candidates(),
                        targetResult.targetMindId()
                );
                if (target == null) {
                    return handled(
                            Outcome.INVALID_TARGET,
                            plan,
                            targetResult.targetMindId()
                    );
                }
                // Naming the target while awaiting selection only requests, so declaring still
                // needs a later confirmation if the service answers PENDING.
                WarDeclarationService.Result selected = service.request(
                        actor,
                        target(target),
                        now
                );
                return handled(
                        map(selected.status()),
                        plan,
                        targetResult.targetMindId()
                );
            }
        }

        UUID pendingTarget = service.pendingTarget(actor, now).orElse(null);
        // Confirms only when something is pending and the message counts as a confirmation; the
        // pending id is checked against the current candidates first.
        if (pendingTarget != null && WarCommandIntentRules.isPendingConfirmation(message)) {
            WarTargetResolver.Candidate target = candidateById(context.candidates(), pendingTarget);
            if (target == null) {
                return handled(
                        Outcome.INVALID_TARGET,
                        plan,
                        pendingTarget
                );
            }
            WarDeclarationService.Result result = service.confirmTransaction(
                    actor,
                    target(target),
                    now,
                    executor
            );
            return handled(
                    map(result.status()),
                    plan,
                    pendingTarget
            );
        }
        return null;
    }

    /**
     * Copies the candidate's id and its live and archived flags into the service's Target.
     */
    private static WarDeclarationService.Target target(WarTargetResolver.Candidate candidate) {
        return new WarDeclarationService.Target(
                candidate.mindId(),
                candidate.live(),
                candidate.archived()
        );
    }

    /**
     * Builds a plan routed as plain dialogue: all route flags false, empty text, no list items,
     * the three middle numbers zero and a token value of at least 1, so maxTokens 0 or -5 becomes
     * 1 while 768 stays 768.
     */
    private static TokenRoutingIntegrationRules.RequestPlan dialogueOnlyPlan(int maxTokens) {
        PromptRouter.RouteInput input = new PromptRouter.RouteInput(
                false,
                false,
                false,
                "",
                List.of()
        );
        return TokenRoutingIntegrationRules.composeResolved(
                input,
                PromptRouteDecision.dialogue(),
                0,
                0,
                0,
                Math.max(1, maxTokens)
        );
    }

    /**
     * Linear search returning the first candidate whose mindId matches; a null list, a null id or
     * no match gives null, which callers report as INVALID_TARGET.
     */
    private static WarTargetResolver.Candidate candidateById(
            List<WarTargetResolver.Candidate> candidates,
            UUID targetId
    ) {
        if (candidates == null || targetId == null) {
            return null;
        }
        for (WarTargetResolver.Candidate candidate : candidates) {
            if (candidate != null && targetId.equals(candidate.mindId())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * A null status counts as FAILED; the switch has no default, so each Status constant must be
     * listed for it to compile.
     */
    private static Outcome map(WarDeclarationService.Status status) {
        if (status == null) {
            return Outcome.FAILED;
        }
        return switch (status) {
            case PENDING -> Outcome.PENDING_CONFIRMATION;
            case DECLARED -> Outcome.DECLARED;
            case TRUCE_BROKEN -> Outcome.TRUCE_BROKEN;
            case UNAUTHORIZED -> Outcome.UNAUTHORIZED;
            case INVALID_SOURCE -> Outcome.INVALID_SOURCE;
            case INVALID_TARGET -> Outcome.INVALID_TARGET;
            case NO_PENDING -> Outcome.NO_PENDING_CONFIRMATION;
            case FAILED -> Outcome.FAILED;
        };
    }

    /**
     * targetMindId stays null whenever no target was settled for the reply.
     */
    private static Result handled(
            Outcome outcome,
            TokenRoutingIntegrationRules.RequestPlan plan,
            UUID targetMindId
    ) {
        return new Result(
                true,
                outcome,
                AIRequestSource.WAR_COMMAND,
                plan,
                targetMindId
        );
    }
}
