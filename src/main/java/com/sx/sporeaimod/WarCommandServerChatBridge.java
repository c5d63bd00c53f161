/*
 * Intercepts server chat so that war-related messages are handled before other listeners see them,
 * without stopping the chat itself. Each message is tried in order as a manual dispatch, then as a
 * war order (core raid or other player order), then as a declaration step through
 * WarCommandCoordinator. Whichever path claims the message records the event in INTERCEPTED and
 * cancels it at highest priority, and the lowest-priority listener reverses that. Pending
 * declarations live in one static store shared with DECLARATIONS and are emptied when a server
 * starts. Grounded facts from declarations and orders are queued to HivemindAIController for the
 * speaker's source Mind.
 */
package com.sx.sporeaimod;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class WarCommandServerChatBridge {
    /**
     * Passed to the coordinator, which uses it, raised to at least 1, as the token value of its
     * dialogue plan.
     */
    private static final int ROUTING_MAX_TOKENS = 768;
    /**
     * One store for the whole server, shared by DECLARATIONS, so clearing it drops pending
     * declarations for every player.
     */
    private static final PendingWarDeclarationStore PENDING =
            new PendingWarDeclarationStore();
    private static final WarDeclarationService DECLARATIONS =
            new WarDeclarationService(PENDING);
    /**
     * Identity-based, so only the exact event objects this class cancelled are restored, never an
     * equal one; the synchronized wrapper guards concurrent adds and removes.
     */
    private static final Set<ServerChatEvent> INTERCEPTED =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    private WarCommandServerChatBridge() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Both collections are static, so entries left from an earlier server run in the same
        // process are dropped here.
        PENDING.clear();
        INTERCEPTED.clear();
    }

    /**
     * Entry points that let other code reset the shared pending store for one Mind or completely.
     */
    public static void invalidatePendingForMind(UUID mindId) {
        PENDING.invalidateMind(mindId);
    }

    public static void clearPendingDeclarations() {
        PENDING.clear();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerChat(ServerChatEvent event) {
        // Runs at HIGHEST so claimed messages are cancelled before lower-priority listeners act;
        // events that are already cancelled and blank messages are left alone.
        if (event == null || event.isCanceled()) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        String rawMessage = event.getMessage().getString();
        if (rawMessage == null || rawMessage.isBlank()) {
            return;
        }
        // Manual dispatch syntax is checked first and wins over any war reading of the same text.
        ManualDispatchChatRules.Result manualDispatch = ManualDispatchChatRules.parse(rawMessage);
        if (manualDispatch.kind() != ManualDispatchChatRules.Kind.NONE) {
            ManualDispatchCommands.handleChat(player, manualDispatch);
            INTERCEPTED.add(event);
            event.setCanceled(true);
            return;
        }
        WarCommandCoordinator.Context context = WarCommandServerGateway.context(player);
        WarCommandIntentRules.OrderIntent orderIntent = WarCommandIntentRules.orderIntent(rawMessage);
        // A recognised order never reaches the declaration flow, whatever its outcome; core raid
        // and its cancel have their own handler.
        if (orderIntent != null) {
            if (orderIntent.action() == WarPlayerAction.CORE_RAID
                    || orderIntent.action() == WarPlayerAction.CANCEL_CORE_RAID) {
                handleCoreRaid(player, context, orderIntent);
            } else {
                handlePlayerOrder(player, context, orderIntent);
            }
            INTERCEPTED.add(event);
            event.setCanceled(true);
            return;
        }
        // The value of player.m_284548_().m_46467_() serves as now, and the executor closes over
        // player so declareTransaction runs for the speaker.
        WarCommandCoordinator.Result result = WarCommandCoordinator.handleTransaction(
                context,
                rawMessage,
                player.m_284548_().m_46467_(),
                DECLARATIONS,
                (source, target) -> WarCommandServerGateway.declareTransaction(
                        player,
                        source,
                        target
                ),
                ROUTING_MAX_TOKENS
        );
        // Messages the coordinator does not claim are left uncancelled and untouched.
        if (!result.handled()) {
            return;
        }
        INTERCEPTED.add(event);
        event.setCanceled(true);

        // context.actor() can be null here, because the coordinator answers INVALID_SOURCE for war
        // messages without an actor, so the fact is queued only when a source Mind and a non-blank
        // fact both exist.
        UUID sourceMindId = context.actor() == null ? null : context.actor().sourceMindId();
        String groundedFact = WarCommandServerGateway.groundedDialogueFact(
                player,
                context,
                result
        );
        if (sourceMindId != null && groundedFact != null && !groundedFact.isBlank()) {
            HivemindAIController.enqueueMindRelationEvent(
                    player,
                    sourceMindId,
                    groundedFact
            );
        }
    }

    // Events cancelled above to hide them from other listeners are un-cancelled here so the chat still goes out.
    @SubscribeEvent(
            priority = EventPriority.LOWEST,
            receiveCanceled = true
    )
    public static void restoreVanillaChat(ServerChatEvent event) {
        // remove is true only for events this class marked, so cancellations made by other
        // listeners stay in force and each mark is used once.
        if (event != null && INTERCEPTED.remove(event)) {
            event.setCanceled(false);
        }
    }

    /**
     * Checks run in order: a connected, live, non-archived source Mind, then authority as an
     * operator or the Mind's favored player, then cancel versus start; each failure sends the
     * player a keyed message and stops.
     */
    private static void handleCoreRaid(
            ServerPlayer player,
            WarCommandCoordinator.Context context,
            WarCommandIntentRules.OrderIntent orderIntent
    ) {
        WarDeclarationService.Actor actor = context.actor();
        if (actor == null
                || actor.sourceMindId() == null
                || !actor.sourceLive()
                || actor.sourceArchived()) {
            player.m_213846_(Component.m_264568_(
                    "spore_ai.core_raid.no_source",
                    "Connect to an available Mind before requesting a core raid."
            ));
            return;
        }
        if (!actor.operator()
                && !player.m_20148_().equals(actor.favoredPlayerId())) {
            player.m_213846_(Component.m_264568_(
                    "spore_ai.core_raid.unauthorized",
                    "Only this Mind's favored player or an operator can request a core raid."
            ));
            return;
        }
        if (orderIntent.action() == WarPlayerAction.CANCEL_CORE_RAID) {
            // A count above zero means at least one raid was cancelled.
            boolean cancelled = WarCoreRaidService.cancelOwn(player) > 0;
            player.m_213846_(Component.m_264568_(
                    cancelled
                            ? "spore_ai.core_raid.cancelled"
                            : "spore_ai.core_raid.no_task",
                    cancelled
                            ? "Your connected Mind's core raid has been cancelled."
                            : "Your connected Mind has no core raid to cancel."
            ));
            return;
        }
        MultiMindWorldData multiMind = MultiMindWorldData.get(player.f_8924_.m_129783_());
        UUID sourceMindId = actor.sourceMindId();
        // Raid targets are limited to the source Mind itself plus Minds that have a war campaign
        // with it and that WarCoreRaidService.conflict also accepts.
        List<WarTargetResolver.Candidate> candidates = context.candidates().stream()
                .filter(candidate -> sourceMindId.equals(candidate.mindId())
                        || (multiMind.getWarCampaign(sourceMindId, candidate.mindId()) != null
                        && WarCoreRaidService.conflict(
                                multiMind,
                                sourceMindId,
                                candidate.mindId()
                        )))
                .toList();
        // The order text must carry three absolute integer coordinates; the parse result supplies
        // both the Mind query and the point.
        WarCoreRaidCoordinates.Result coordinates =
                WarCoreRaidCoordinates.parse(orderIntent.targetQuery());
        if (!coordinates.valid()) {
            player.m_213846_(Component.m_264568_(
                    "spore_ai.core_raid.coordinates_invalid",
                    "Use three absolute integer coordinates: core raid <Mind> coordinates: X Y Z."
            ));
            return;
        }
        WarTargetResolver.Result target = WarTargetResolver.resolve(
                actor.sourceMindId(),
                coordinates.targetQuery(),
                candidates
        );
        // Anything but a unique match stops here: AMBIGUOUS asks for the short identifier, and
        // every other status is reported as no matching enemy.
        if (target.status() != WarTargetResolver.Status.UNIQUE) {
            boolean ambiguous = target.status() == WarTargetResolver.Status.AMBIGUOUS;
            player.m_213846_(Component.m_264568_(
                    ambiguous
                            ? "spore_ai.core_raid.ambiguous"
                            : "spore_ai.core_raid.unknown",
                    ambiguous
                            ? "Several enemy Minds match. Specify the short identifier shown in the Mind selector."
                            : "No matching enemy Mind is available for this raid."
            ));
            return;
        }
        WarDispatchResult result = WarCoreRaidService.requestDetailed(
                player,
                target.targetMindId(),
                coordinates.point()
        );
        if (result.accepted()) {
            HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
            player.m_213846_(Component.m_264642_(
                    "spore_ai.core_raid.started",
                    "%s: Reconnaissance of %s has started.",
                    hive.getMindName(sourceMindId),
                    hive.getMindName(target.targetMindId())
            ));
        } else {
            player.m_213846_(WarDispatchFeedback.message(result));
        }
    }

    /**
     * Orders without a source Mind are ignored silently; authority is not checked here but passed
     * to WarPlayerOrderService through the Authority record.
     */
    private static void handlePlayerOrder(
            ServerPlayer player,
            WarCommandCoordinator.Context context,
            WarCommandIntentRules.OrderIntent orderIntent
    ) {
        WarDeclarationService.Actor actor = context.actor();
        if (actor == null || actor.sourceMindId() == null) {
            return;
        }
        UUID sourceMindId = actor.sourceMindId();
        UUID campaignId = WarCommandServerGateway.activeCampaignId(player, sourceMindId);
        List<TerritoryNodeRecord> candidates = WarCommandServerGateway.orderNodeCandidates(
                player,
                sourceMindId
        );
        WarPlayerOrderRules.Result result;
        WarPlayerOrderRules.Authority authority = new WarPlayerOrderRules.Authority(
                sourceMindId,
                actor.favoredPlayerId(),
                actor.operator(),
                actor.sourceLive(),
                actor.sourceArchived()
        );
        long now = player.m_284548_().m_46467_();
        MultiMindWorldData multiMind = MultiMindWorldData.get(player.m_284548_().m_7654_().m_129783_());
        // Orders that need no target are accepted with a null target and an empty candidate id
        // list.
        if (!orderIntent.action().requiresTarget()) {
            result = WarPlayerOrderService.accept(
                    multiMind,
                    orderIntent.action(),
                    campaignId,
                    sourceMindId,
                    player.m_20148_(),
                    null,
                    List.of(),
                    authority,
                    now
            );
        } else {
            // PRIORITIZE_CORE resolves against both the territory nodes and the context's Minds;
            // other actions match only the node candidates.
            WarPlayerOrderTargetResolver.Resolution target = orderIntent.action() == WarPlayerAction.PRIORITIZE_CORE
                    ? WarPlayerOrderTargetResolver.resolveCore(
                            sourceMindId,
                            orderIntent.targetQuery(),
                            candidates,
                            context.candidates()
                    )
                    : WarPlayerOrderTargetResolver.resolve(orderIntent.targetQuery(), candidates);
            if (target.status() == WarPlayerOrderTargetResolver.Status.NEEDS_CLARIFICATION) {
                result = new WarPlayerOrderRules.Result(
                        WarPlayerOrderRules.Outcome.NEEDS_CLARIFICATION,
                        null
                );
            } else if (target.status() == WarPlayerOrderTargetResolver.Status.UNKNOWN_TARGET) {
                result = new WarPlayerOrderRules.Result(WarPlayerOrderRules.Outcome.UNKNOWN_TARGET, null);
            } else {
                // For a core priority the campaign id is recomputed from the source Mind and the
                // owner of the chosen node, replacing the active campaign looked up earlier.
                if (orderIntent.action() == WarPlayerAction.PRIORITIZE_CORE) {
                    TerritoryNodeRecord targetNode = candidates.stream()
                            .filter(node -> target.targetId().equals(node.nodeId()))
                            .findFirst()
                            .orElseThrow();
                    campaignId = WarStrategyFactRules.campaignIdFor(
                            sourceMindId,
                            targetNode.ownerMindId()
                    );
                }
                result = WarPlayerOrderService.accept(
                        multiMind,
                        orderIntent.action(),
                        campaignId,
                        sourceMindId,
                        player.m_20148_(),
                        target.targetId(),
                        WarPlayerOrderTargetResolver.candidateIds(candidates),
                        authority,
                        now
                );
            }
        }
        // Only accepted orders notify the strategy service, using the campaignId that may have
        // been recomputed above.
        if (result.outcome() == WarPlayerOrderRules.Outcome.ACCEPTED) {
            WarStrategyService.notifyPlayerOrder(
                    player.m_284548_().m_7654_(),
                    multiMind,
                    WarTheaterConfig.snapshot(),
                    campaignId,
                    sourceMindId,
                    now
            );
        }
        // A grounded fact is built for every outcome, accepted or not, and queued only when it is
        // non-blank.
        String groundedFact = WarCommandServerGateway.groundedOrderFact(
                player,
                context,
                result
        );
        if (groundedFact != null && !groundedFact.isBlank()) {
            HivemindAIController.enqueueMindRelationEvent(
                    player,
                    sourceMindId,
                    groundedFact
            );
        }
    }
}
