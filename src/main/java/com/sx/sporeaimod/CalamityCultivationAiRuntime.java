/*
 * Decides whether a tracked native entity may proceed with calamity cultivation, asking an AI
 * client off the server thread and recording outcomes in a shared CalamityCultivationAiRules
 * instance. admitNative returns true only when the rules already permit the entity's current
 * facts. Otherwise it may start one request and return false, and the reply is applied later on
 * the server thread. A per-mind CultivationRoute cache sits beside the rules, and invalidate
 * clears both for a mind. Server start and stop clear all state and bump a generation counter, so
 * replies from an earlier run are discarded; permitsNative is a read-only variant that never
 * starts a request.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.ai.AIClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = "spore_ai"
)
public final class CalamityCultivationAiRuntime {

    /**
     * Shared rule state for every mind; admitNative and permitsNative consult it, while begin and
     * complete update it.
     */
    private static final CalamityCultivationAiRules RULES =
            new CalamityCultivationAiRules();

    /**
     * Route cached per mind id. An entry is written only after RULES.begin returns a request, and
     * it is removed by invalidate.
     */
    private static final Map<UUID, AIClient.CultivationRoute> ROUTES =
            new HashMap<>();

    /**
     * volatile because the async reply handler reads it off the server thread to decide whether to
     * post back at all.
     */
    private static volatile MinecraftServer session;

    /**
     * Bumped on every start and stop; a request captures the value and its reply is dropped if the
     * value has changed. For example, a request sent at generation 3 whose server stops before the
     * reply lands sees generation 4 and returns early.
     */
    private static long generation;

    private CalamityCultivationAiRuntime() {

    }

    @SubscribeEvent
    public static void onStart(
            ServerStartedEvent event
    ) {

        // Clearing before publishing the new server means the first admit of the run starts from
        // empty rules and routes.
        RULES.clear();

        ROUTES.clear();

        generation += 1L;

        session = event.getServer();
    }

    @SubscribeEvent
    public static void onStop(
            ServerStoppedEvent event
    ) {

        // A stop event for a server other than the current session is ignored, so it cannot wipe a
        // newer session's state.
        if (session != event.getServer()) {

            return;
        }

        session = null;

        generation += 1L;

        RULES.clear();

        ROUTES.clear();
    }

    @SubscribeEvent
    public static void onEntityLeave(
            EntityLeaveLevelEvent event
    ) {

        Entity proto =
                event.getEntity();

        // Only entities that map to a tracked native mind have state to drop; the next admit then
        // captures a fresh route.
        UUID mindId =
                CalamityCultivationRuntime
                        .trackedNativeMind(proto);

        if (mindId != null) {

            invalidate(mindId);
        }
    }

    public static void invalidate(
            UUID mindId
    ) {

        RULES.invalidate(mindId);

        ROUTES.remove(mindId);
    }

    public static boolean admitNative(
            Entity proto
    ) {

        // Only entities in a ServerLevel of the current session are handled; the pattern also
        // binds level for the rest of the method.
        if (
                !(proto.m_9236_()
                        instanceof ServerLevel level)
                || session != level.m_7654_()
        ) {

            return false;
        }

        UUID mindId =
                CalamityCultivationRuntime
                        .trackedNativeMind(proto);

        if (mindId == null) {

            return false;
        }

        /*
         * While war strategy owns the Mind,
         * any personal route is dropped and
         * nothing is admitted here.
         */
        if (
                strategyOwns(
                        level,
                        mindId
                )
        ) {

            invalidate(
                    mindId
            );

            return false;
        }

        // A cached route that is no longer current is discarded along with the mind's rules, and a
        // fresh route is captured. With no cached route, one is captured directly.
        AIClient.CultivationRoute route =
                ROUTES.get(
                        mindId
                );

        if (
                route != null
                        &&
                        !AIClient
                                .cultivationRouteCurrent(
                                        route
                                )
        ) {

            invalidate(
                    mindId
            );

            route =
                    null;
        }

        if (route == null) {

            route =
                    AIClient
                            .captureCultivationRoute(
                                    mindId
                            );
        }

        // facts returns null when any of its checks fails, and that null is passed to RULES as is.
        CalamityCultivationAiRules.Facts facts =
                facts(
                        proto,
                        route
                );

        long now =
                level.m_7654_()
                        .m_129783_()
                        .m_46467_();

        // An existing permit for these facts admits the entity at once, without contacting the AI.
        if (
                RULES.permits(
                        facts,
                        now
                )
        ) {

            return true;
        }

        CalamityCultivationAiRules.Request request =
                RULES.begin(
                        facts,
                        now
                );

        // If RULES returns no request, nothing is sent and the entity is refused for now.
        if (request == null) {

            return false;
        }

        // The route is cached only once a request has actually started, so permitsNative and later
        // admits reuse that same route.
        ROUTES.put(
                mindId,
                route
        );

        AIClient.CultivationRoute capturedRoute =
                route;

        MinecraftServer server =
                level.m_7654_();

        // Snapshot of the counter, compared again on the server thread when the reply arrives.
        long requestGeneration =
                generation;

        HiveWorldData hive =
                HiveWorldData.get(
                        server.m_129783_()
                );

        // The prompt is a flat list of key=value pairs joined by "; ". It carries the mind's
        // infection points, the configured base cost, the minimum nutrients and the personality
        // profile; nativeSignal and existingWomb are fixed literals.
        String prompt =
                "mind="
                        + mindId
                        + "; nutrients="
                        + hive.getMindInfectionPoints(
                        mindId
                )
                        + "; startup="
                        + HiveConfig.COST_CALAMITY_BASE
                        .get()
                        + "; threshold="
                        + HiveConfig
                        .CALAMITY_WOMB_MINIMUM_NUTRIENTS
                        .get()
                        + "; nativeSignal=true"
                        + "; existingWomb=false"
                        + "; personality="
                        + MindPersonalitySavedData
                        .get(
                                server.m_129783_()
                        )
                        .profile(
                                mindId
                        );

        // supplyAsync without an executor runs the call on the common ForkJoinPool, which keeps
        // the blocking AI call off the server thread. handle runs on both success and exception,
        // so a failed call still completes the request, as not approved.
        CompletableFuture
                .supplyAsync(
                        () ->
                                AIClient
                                        .askCultivation(
                                                capturedRoute,
                                                prompt
                                        )
                )
                .handle(
                        (response, error) -> {

                            // This first check avoids posting work to a server that is no longer
                            // the session. The check inside server.execute repeats it on the
                            // server thread together with the generation, because the server may
                            // stop or restart between the two checks.
                            if (
                                    session == server
                            ) {

                                server.execute(
                                        () -> {

                                            if (
                                                    session != server
                                                            ||
                                                            generation != requestGeneration
                                            ) {

                                                return;
                                            }

                                            // Facts are recomputed at reply time from the same
                                            // entity and route. RULES.complete therefore sees the
                                            // entity's state when the reply arrives, not when the
                                            // request started, and receives null if the entity now
                                            // fails a check.
                                            CalamityCultivationAiRules.Facts current =
                                                    facts(
                                                            proto,
                                                            capturedRoute
                                                    );

                                            RULES.complete(
                                                    request,
                                                    current,
                                                    server.m_129783_()
                                                            .m_46467_(),
                                                    error == null
                                                            &&
                                                            CalamityCultivationAiReplyRules
                                                                    .approved(
                                                                            response
                                                                    )
                                            );
                                        }
                                );
                            }

                            return null;
                        }
                );

        // A started request never admits the entity in the same call; admission comes from a later
        // call once RULES permits.
        return false;
    }

    public static boolean permitsNative(
            Entity proto
    ) {

        UUID mindId =
                CalamityCultivationRuntime
                        .trackedNativeMind(proto);

        if (
                mindId == null
                        ||
                        !(proto.m_9236_()
                                instanceof ServerLevel level)
                        ||
                        session != level.m_7654_()
        ) {

            return false;
        }

        // Uses only the route cached by admitNative; it never captures a route or starts a
        // request.
        return RULES.permits(
                facts(
                        proto,
                        ROUTES.get(
                                mindId
                        )
                ),
                level.m_7654_()
                        .m_129783_()
                        .m_46467_()
        );
    }

    public static void nativeInserted(
            Entity proto,
            boolean inserted
    ) {

        if (inserted) {

            // Once insertion succeeds, the mind's rules and route are dropped, so a later admit
            // starts from scratch.
            invalidate(
                    MindIdentityManager
                            .peekMindId(
                                    proto
                            )
            );
        }
    }

    private static CalamityCultivationAiRules.Facts facts(
            Entity proto,
            AIClient.CultivationRoute route
    ) {

        // Every check must pass or no facts exist. The entity must be present, pass the shown
        // entity and position tests, sit in a ServerLevel of the current session, and use a route
        // that AIClient still reports as current.
        if (
                proto == null
                        ||
                        !proto.m_6084_()
                        ||
                        !(proto.m_9236_()
                                instanceof ServerLevel level)
                        ||
                        session != level.m_7654_()
                        ||
                        !level.m_46805_(
                                proto.m_20183_()
                        )
                        ||
                        !AIClient
                                .cultivationRouteCurrent(
                                        route
                                )
        ) {

            return null;
        }

        UUID mindId =
                CalamityCultivationRuntime
                        .trackedNativeMind(proto);

        if (mindId == null) {

            return null;
        }

        HiveWorldData hive =
                HiveWorldData.get(
                        level.m_7654_()
                                .m_129783_()
                );

        // Minds in native recovery, permanently dead, or unable to start a PERSONAL managed
        // deployment produce no facts.
        if (
                hive.isNativeRecoveryActive(
                        mindId
                )
                        ||
                        hive.isPermanentlyDead(
                                mindId
                        )
                        ||
                        !CalamityCultivationRuntime
                                .canStartManaged(
                                        level,
                                        mindId,
                                        DeploymentPurpose
                                                .PERSONAL
                                )
        ) {

            return null;
        }

        BlockPos signal =
                nativeSignal(
                        proto,
                        level
                );

        if (signal == null) {

            return null;
        }

        // Besides the ids, the facts carry the route and personality revisions, the death count
        // and a value derived from the signal position. Facts taken before and after a change to
        // any of these therefore differ. The war-strategy flag is recomputed here as well.
        return new CalamityCultivationAiRules.Facts(
                mindId,
                proto.m_20148_(),
                route.revision(),
                MindPersonalitySavedData
                        .get(
                                level.m_7654_()
                                        .m_129783_()
                        )
                        .revision(
                                mindId
                        ),
                hive.getDeathCount(
                        mindId
                ),
                signal.m_121878_(),
                true,
                strategyOwns(
                        level,
                        mindId
                )
        );
    }

    /*
     * Reads the entity's calamity signal by
     * reflection; any missing method or
     * failure yields no signal.
     */
    private static BlockPos nativeSignal(
            Entity proto,
            ServerLevel level
    ) {

        try {

            // getMethod finds only public methods, including inherited ones. An entity class
            // without a public getSignal throws NoSuchMethodException, which is caught below and
            // yields no signal.
            Object signal =
                    proto.getClass()
                            .getMethod(
                                    "getSignal"
                            )
                            .invoke(
                                    proto
                            );

            // Boolean.TRUE.equals treats a null or non-Boolean result of active() as inactive.
            if (
                    signal == null
                            ||
                            !Boolean.TRUE.equals(
                                    signal.getClass()
                                            .getMethod(
                                                    "active"
                                            )
                                            .invoke(
                                                    signal
                                            )
                            )
            ) {

                return null;
            }

            Object raw =
                    signal.getClass()
                            .getMethod(
                                    "pos"
                            )
                            .invoke(
                                    signal
                            );

            // The reported position must be a BlockPos and pass the same level test that is
            // applied to the entity's own position.
            if (
                    !(raw instanceof BlockPos pos)
                            ||
                            !level.m_46805_(
                                    pos
                            )
            ) {

                return null;
            }

            // The entity's own checkForCalamities(BlockPos) must also return TRUE for that
            // position before the position counts as a signal.
            return Boolean.TRUE.equals(
                    proto.getClass()
                            .getMethod(
                                    "checkForCalamities",
                                    BlockPos.class
                            )
                            .invoke(
                                    proto,
                                    pos
                            )
            ) ? pos : null;

        } catch (
                ReflectiveOperationException
                        |
                        RuntimeException unavailable
        ) {

            return null;
        }
    }

    private static boolean strategyOwns(
            ServerLevel level,
            UUID mindId
    ) {

        // With war strategy disabled in config, no mind is ever treated as owned by it.
        if (
                !HiveConfig
                        .ENABLE_WAR_AI_STRATEGY
                        .get()
        ) {

            return false;
        }

        MultiMindWorldData state =
                MultiMindWorldData.get(
                        level.m_7654_()
                                .m_129783_()
                );

        for (
                WarCampaignRecord campaign
                : state.getAllWarCampaigns()
        ) {

            // Finds the other side when this mind takes part in the campaign. For a campaign
            // between A and B, mindId B gives rival A; a campaign not involving the mind gives
            // null and is skipped.
            UUID rival =
                    mindId.equals(
                            campaign.firstMindId()
                    )
                            ?
                            campaign.secondMindId()
                            :
                            mindId.equals(
                                    campaign.secondMindId()
                            )
                                    ?
                                    campaign.firstMindId()
                                    :
                                    null;

            // Ownership needs only one campaign whose rival is currently in CONFLICT with this
            // mind, and the loop stops at the first one found.
            if (
                    rival != null
                            &&
                            MindConflictManager
                                    .relationState(
                                            level,
                                            mindId,
                                            rival
                                    ) == MindRelationState.CONFLICT
            ) {

                return true;
            }
        }

        return false;
    }
}
