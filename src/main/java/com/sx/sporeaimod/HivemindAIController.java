/*
 * Routes player chat and noticed events to per-(mind, player) sessions and turns asynchronous AI
 * replies into chat lines, affection changes and world actions. Forge handlers feed it:
 * onServerChat picks the addressed mind and calls request, onServerTick samples tracking and fires
 * proactive requests for urgent pending events, and the other handlers queue HiveEvents. request
 * builds the route, prompts and token plan on the calling thread, then runs AIClient.complete on a
 * two-thread pool. The result comes back through server.execute to finish, which drops stale
 * replies before calling apply. A session has at most one request outstanding; a line said
 * meanwhile waits in queuedMessage, and activeServer, sessionGeneration and the epochs let late
 * replies be recognised and ignored.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.ai.AIActionCapability;
import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.PromptRouteDecision;
import com.sx.sporeaimod.ai.PromptRouter;
import com.sx.sporeaimod.ai.TokenRoutingIntegrationRules;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AdvancementEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * The mind's brain. A player's chat goes to the mind they address (an @name or #id mention, else
 * their active mind); the mind answers through the AI provider of its route, asynchronously, and
 * the reply is applied back on the server thread: its line in chat, affection, the remembered
 * conversation, and, for the player's own live mind, hive actions, a wished calamity and the
 * metamorphosis decision. Things the mind notices (advancements, bedtime, war facts, its birth)
 * wait as pending events; urgent ones make it speak on its own.
 *
 * <p>One session exists per (mind, player) pair while the server runs; affection and conversation
 * are stored in HiveWorldData. Sessions are touched on the server thread only.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** The instance HivemindSleepDialogueMixin turns into a SleepDialogueBridge. */
    private static final HivemindAIController INSTANCE = new HivemindAIController();
    /**
     * Neutral affection, used when a player or mind is unknown and as the value wipeMemoryAndReset
     * restores.
     */
    private static final double DEFAULT_AFFECTION = 50.0D;
    /**
     * Clamp for affection_change in a reply: a model asking for +12 moves affection by +5 only.
     */
    private static final int MAX_AFFECTION_STEP = 5;
    /**
     * queueEvent evicts the oldest events beyond this many, and finish re-queues failed events
     * only up to it.
     */
    private static final int MAX_PENDING_EVENTS = 8;
    /**
     * How many recent player lines PromptRouter sees when choosing a route.
     */
    private static final int ROUTING_HISTORY_LINES = 3;
    /**
     * clean cuts every spoken line to this many characters.
     */
    private static final int MAX_REPLY_CHARS = 300;
    /**
     * unitKnowledge lists at most this many deployable unit ids.
     */
    private static final int MAX_UNIT_KNOWLEDGE = 48;
    /** War deployment facts a prompt names at most. */
    private static final int MAX_DEPLOYMENT_FACTS = 8;
    /**
     * Tracking is sampled only on overworld ticks divisible by this, once every 20 ticks.
     */
    private static final long SAMPLE_INTERVAL_TICKS = 20L;
    /**
     * Minimum gap, in ticks, between proactive requests, measured from lastProactiveTick. request
     * sets that field when a proactive request starts, and finish sets it on any failure.
     */
    private static final long PROACTIVE_COOLDOWN_TICKS = 200L;
    /**
     * notice prints at most one system line per session every 1200 ticks.
     */
    private static final long NOTICE_COOLDOWN_TICKS = 1200L;
    /**
     * Three numbers separated by whitespace or commas, each optionally negative and decimal. For
     * example, "go to 10, -64 200.5" yields groups 10, -64 and 200.5.
     */
    private static final Pattern COORDINATES = Pattern.compile("(-?\\d+(?:\\.\\d+)?)[\\s,]+(-?\\d+(?:\\.\\d+)?)[\\s,]+(-?\\d+(?:\\.\\d+)?)");
    /**
     * Filled lazily by session() and emptied on server start/stop, player logout and
     * forgetCachedMind. finish compares the stored instance by identity to spot a session that was
     * removed or replaced.
     */
    private static final Map<SessionKey, MindState> SESSIONS = new HashMap<>();
    /** Raised when a mind's core is destroyed: replies begun before then take no world action. */
    private static final Map<UUID, Long> LIFECYCLE_EPOCHS = new HashMap<>();
    /**
     * The blocking AIClient.complete calls run on these two daemon threads. At most two AI
     * requests run at once across all sessions, and the threads do not keep the JVM alive.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "spore_ai-mind-ai");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The only server whose ticks and replies are accepted; it is null after the server stops.
     */
    private static MinecraftServer activeServer;
    /** Raised per server session, so replies of an earlier session are dropped. */
    private static long sessionGeneration;

    /**
     * Only INSTANCE is ever created; everything else in the class is static.
     */
    private HivemindAIController() {
    }

    /**
     * Record equality covers both ids, so one mind talking to two players has two independent
     * sessions.
     */
    private record SessionKey(UUID mindId, UUID playerId) {
    }

    /** What one mind holds in memory about one player while the server runs. */
    private static final class MindState {
        final UUID mindId;
        final UUID playerId;
        final HiveAffection affection;
        /**
         * Fed by chat, advancements and the periodic samples in onServerTick; its tactical text
         * goes into each prompt.
         */
        final PlayerTrackingState tracking = new PlayerTrackingState();
        /**
         * Kept oldest-first. A request drains it, except when the metamorphosis prompt is used.
         */
        final ArrayDeque<HiveEvent> pendingEvents = new ArrayDeque<>();
        /**
         * Not final, because onPersonalityRevisionChanged swaps in a freshly loaded memory.
         */
        ConversationMemory memory;
        /**
         * True from the start of request until finish runs. While set, chat goes to queuedMessage
         * and onServerTick starts no proactive request.
         */
        boolean inFlight;
        /** A line the player said while the mind was still answering; it is answered next. */
        String queuedMessage;
        /** When the mind last started to speak on its own or last failed; proactive lines keep a distance. */
        long lastProactiveTick = -PROACTIVE_COOLDOWN_TICKS;
        /**
         * Starts one cooldown in the past, so the first notice at game time 0 or later is shown.
         */
        long lastNoticeTick = -NOTICE_COOLDOWN_TICKS;

        /**
         * session() supplies both values from the overworld's HiveWorldData; the affection is
         * wrapped in a new HiveAffection.
         */
        MindState(UUID mindId, UUID playerId, double affection, ConversationMemory memory) {
            this.mindId = mindId;
            this.playerId = playerId;
            this.affection = new HiveAffection(affection);
            this.memory = memory;
        }
    }

    // ---- Queries other systems ask ----

    /**
     * The online player the mind favours: its own favoured player, or for the primary mind without
     * one the current favoured player, then the first master. Null for a null mind or when that
     * player is offline.
     */
    public static ServerPlayer getFavoredPlayer(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) return null;
        MinecraftServer server = level.m_7654_();
        // The overworld's HiveWorldData is consulted whatever level was passed. The favoured id
        // then goes through m_6846_().m_11259_.
        UUID favored = favoredPlayerId(HiveWorldData.get(server.m_129783_()), mindId);
        return favored == null ? null : server.m_6846_().m_11259_(favored);
    }

    /** The player's affection with the mind reaches the possessive threshold (or that is off). */
    public static boolean hasProtectiveBond(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return false;
        // A threshold of 0 or less disables the check, so every player counts as bonded. With a
        // threshold of 80, affection 79.5 gives false.
        int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        return threshold <= 0 || getAffection(player, mindId) >= threshold;
    }

    public static boolean hasProtectiveBond(ServerPlayer player) {
        // Uses the active mind; without one the overload returns false.
        return hasProtectiveBond(player, MindIdentityManager.resolveActiveMind(player));
    }

    /** The live value while a session exists, else the stored one; 50 when nothing is known. */
    public static double getAffection(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) return DEFAULT_AFFECTION;
        // A live session's value is read first. HiveWorldData is consulted only when no session
        // exists, with 50 as the default.
        MindState session = SESSIONS.get(new SessionKey(mindId, player.m_20148_()));
        if (session != null) return session.affection.get();
        return HiveWorldData.get(player.f_8924_.m_129783_()).getStoredAffection(mindId, player.m_20148_(), DEFAULT_AFFECTION);
    }

    /** Server mirror of the client rule: affection with the active mind at the immunity threshold. */
    public static boolean isPlayerImmune(ServerPlayer player, ResourceLocation effectId) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        // effectId is only checked for null; which effect it names does not change the result.
        if (mindId == null || effectId == null) return false;
        return getAffection(player, mindId) >= HiveConfig.SPORE_IMMUNITY_AFFECTION_THRESHOLD.get();
    }

    /** Awards every remaining criterion of spore_ai:localPath; unknown advancements are ignored. */
    public static void grantAdvancement(ServerPlayer player, String localPath) {
        if (player == null || localPath == null || localPath.isBlank()) return;
        ResourceLocation id = ResourceLocation.m_135820_("spore_ai:" + localPath.trim());
        // A null id from m_135820_ and an advancement that is not found both end the method
        // without effect.
        Advancement advancement = id == null ? null : player.f_8924_.m_129889_().m_136041_(id);
        if (advancement == null) return;
        PlayerAdvancements advancements = player.m_8960_();
        // Criteria are gathered first and awarded in a second loop, so m_135988_ never runs while
        // the m_8219_ iterable is being walked.
        List<String> remaining = new ArrayList<>();
        for (String criterion : advancements.m_135996_(advancement).m_8219_()) remaining.add(criterion);
        for (String criterion : remaining) advancements.m_135988_(advancement, criterion);
    }

    // ---- Changes other systems report ----

    /**
     * The personality changed: the mind's earlier lines, spoken in the old voice, are dropped from
     * every conversation so they do not pull the new personality back.
     */
    public static void onPersonalityRevisionChanged(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) return;
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        hive.discardHiveExpressionHistory(mindId);
        // Each live session of the mind reloads its memory from the just-cleaned store. Otherwise
        // the next saveMemory would write the old lines back from the in-memory copy.
        for (MindState session : SESSIONS.values()) {
            if (session.mindId.equals(mindId)) {
                session.memory = ConversationMemory.load(hive.getPlayerMemory(mindId, session.playerId));
            }
        }
    }

    /**
     * The mind forgets everyone: conversations, affection (back to neutral), favoured player,
     * helper units and pending events. "她不记得你们".
     */
    public static void wipeMemoryAndReset(ServerLevel level, UUID mindId) {
        if (level == null || mindId == null) return;
        MinecraftServer server = level.m_7654_();
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        // The players to reset are the union of those with stored affection, those with a live
        // session and everyone online. The Set visits each player once.
        Set<UUID> players = new HashSet<>(hive.getAffectionsForMind(mindId).keySet());
        for (SessionKey key : SESSIONS.keySet()) {
            if (key.mindId().equals(mindId)) players.add(key.playerId());
        }
        for (ServerPlayer online : server.m_6846_().m_11314_()) players.add(online.m_20148_());
        for (UUID playerId : players) {
            // The proactive-chat record is reset for every collected player, including those
            // without a relationship.
            MindAchievementWorldData.get(server.m_129783_()).resetProactiveChat(mindId, playerId);
            // Memory and affection are rewritten only where hasMindPlayerRelationship is true.
            if (!hive.hasMindPlayerRelationship(mindId, playerId)) continue;
            hive.setPlayerMemory(mindId, playerId, new CompoundTag());
            hive.setStoredAffection(mindId, playerId, DEFAULT_AFFECTION);
        }
        hive.setFavoredPlayer(mindId, null);
        // The primary mind also owns the current-favoured slot and the HiveBrain memory, so both
        // are reset as well.
        if (hive.isPrimaryMind(mindId)) {
            hive.setCurrentFavored(null);
            HiveBrain.INSTANCE.forceResetMemory();
        }
        // Every entity m_8583_ yields in every level is checked, so helper units of this mind lose
        // their ownership wherever they are.
        for (ServerLevel each : server.m_129785_()) {
            for (Entity entity : each.m_8583_()) {
                if (MindIdentityManager.isHelperForMind(entity, mindId)) MindIdentityManager.clearHelperOwnership(entity);
            }
        }
        // Sessions are dropped last, so the next session() call reloads the reset state instead of
        // keeping the old affection and memory.
        forgetCachedMind(mindId);
    }

    /** Drops every session of the mind (archived or purged). */
    public static void forgetCachedMind(UUID mindId) {
        if (mindId == null) return;
        // Replies still in flight for these sessions are ignored by finish, because SESSIONS no
        // longer maps their keys to those instances.
        SESSIONS.keySet().removeIf(key -> key.mindId().equals(mindId));
        LIFECYCLE_EPOCHS.remove(mindId);
    }

    /** The mind's core was destroyed: replies already on their way take no world action. */
    public static void invalidateLifecycleTransactions(UUID mindId) {
        if (mindId == null) return;
        // merge starts an absent mind at 1 and otherwise adds 1. A reply that captured 0 then
        // fails apply's comparison against 1.
        LIFECYCLE_EPOCHS.merge(mindId, 1L, Long::sum);
    }

    /** A server fact (a war order or declaration) the mind comments on with the player. */
    public static void enqueueMindRelationEvent(ServerPlayer player, UUID sourceMindId, String groundedFact) {
        if (player == null || sourceMindId == null || groundedFact == null || groundedFact.isBlank()) return;
        // Intensity 5 and urgent, so onServerTick may start a proactive request once the cooldown
        // allows.
        queueEvent(player, sourceMindId, new HiveEvent(HiveEvent.Type.OTHER, player.m_284548_().m_46467_(),
                groundedFact, 5, true));
    }

    /** The mind hatched into a mind girl: she greets her favoured player. */
    public static void triggerSuccessEvent(ServerLevel level, UUID mindId) {
        // The greeting goes to the mind's favoured player; when getFavoredPlayer returns null, no
        // event is queued.
        ServerPlayer player = getFavoredPlayer(level, mindId);
        if (player == null) return;
        queueEvent(player, mindId, new HiveEvent(HiveEvent.Type.OTHER, level.m_46467_(),
                "【羽化成功】你刚刚从猩红血茧中破茧而出，第一次拥有了人类少女的身体，站在玩家面前。"
                        + "请用你自己的语气，对一路保护你的玩家说出重生后的第一句话。", 10, true));
    }

    /** Bedtime: delegated to the sleep dialogue the mixin adds to this controller. */
    public static void triggerMindGirlSleepDialogue(ServerPlayer owner, HumanoidMindEntity mindGirl, BlockPos bed) {
        // INSTANCE is held as Object because the class is final. A direct instanceof test against
        // an interface it does not declare would not compile, and without the bridge the call does
        // nothing.
        Object controller = INSTANCE;
        if (controller instanceof SleepDialogueBridge bridge) {
            bridge.sporeai$triggerSleepDialogue(owner, mindGirl, bed);
        }
    }

    /**
     * Deploys the calamity the player wished for (calamityId may be loose: a name, a bare id, or
     * "true"/"yes"/"灾厄" for the siege calamity), charged to the player's active mind. A wish from
     * the player's own chat is summoned at once; one the mind raises itself is cultivated in a womb.
     * Nothing happens while the mind may not act in the world.
     */
    public static CalamityDeploymentService.Runtime.Result executeWishCalamity(ServerPlayer player, String calamityId,
                                                                               boolean allowOverdraft,
                                                                               boolean playerChatOrigin) {
        if (player == null || calamityId == null || calamityId.isBlank()) return CalamityDeploymentService.Runtime.Result.none();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        // Without an active mind or world-action authority, the result is none() before the wish
        // is even resolved.
        if (mindId == null || !MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            return CalamityDeploymentService.Runtime.Result.none();
        }
        // calamityUnitId turns the loose wish into a namespaced id; anything not known as a
        // calamity stops here.
        String unitId = calamityUnitId(calamityId);
        if (!CalamityDeploymentService.isKnownCalamityId(unitId)) return CalamityDeploymentService.Runtime.Result.none();
        ServerLevel level = player.m_284548_();
        // source may be null when no mind entity is found; it is passed to deploy as it is.
        Entity source = MindIdentityManager.findMindEntity(player.f_8924_, mindId);
        CalamityDeploymentService.Runtime.Result result = CalamityDeploymentService.Runtime.deploy(
                DeploymentPurpose.PERSONAL, level, player, mindId, source, null, unitId, calamityPosition(player),
                allowOverdraft, null, null, playerChatOrigin);
        // The war achievement hook receives every deploy result, failed or not.
        MindWarAchievementManager.onRequestedCalamitySupportSucceeded(player, playerChatOrigin, result);
        // Only a successful deploy prints the localized unit name and its nutrient cost.
        if (result.success()) {
            player.m_213846_(Component.m_237113_("§8[系统] " + SporeEntityCatalog.getLocalizedName(result.unitId())
                    + " 已由心智部署，消耗 " + result.cost() + " 养分。"));
        }
        return result;
    }

    // ---- The session of a player's active mind ----

    /** The session of the player's active mind; null without one. */
    private static MindState getMind(ServerPlayer player) {
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        return mindId == null ? null : session(player, mindId);
    }

    /** Queues an event for the player's active mind. */
    private static void addPendingEvent(ServerPlayer player, HiveEvent event) {
        if (player == null || event == null) return;
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        // Without an active mind the event is dropped.
        if (mindId != null) queueEvent(player, mindId, event);
    }

    private static void queueEvent(ServerPlayer player, UUID mindId, HiveEvent event) {
        // Archived or permanently dead minds get no events, and no session is created for them.
        if (!canSpeak(player.f_8924_, mindId)) return;
        MindState session = session(player, mindId);
        // Once more than 8 events are queued, the oldest fall off the front; a ninth event evicts
        // the first.
        session.pendingEvents.addLast(event);
        while (session.pendingEvents.size() > MAX_PENDING_EVENTS) session.pendingEvents.removeFirst();
    }

    private static MindState session(ServerPlayer player, UUID mindId) {
        // Affection and memory are loaded only when the key is first seen. Later calls return the
        // same MindState until something removes it.
        return SESSIONS.computeIfAbsent(new SessionKey(mindId, player.m_20148_()), key -> {
            HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
            return new MindState(mindId, key.playerId(),
                    hive.getStoredAffection(mindId, key.playerId(), DEFAULT_AFFECTION),
                    ConversationMemory.load(hive.getPlayerMemory(mindId, key.playerId())));
        });
    }

    // ---- Forge events ----

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Both start and stop raise the generation, so finish ignores replies begun before.
        resetSession(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        resetSession(null);
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Every session of this player, with any mind, is dropped, together with any
            // queuedMessage it held.
            SESSIONS.keySet().removeIf(key -> key.playerId().equals(player.m_20148_()));
        }
    }

    /**
     * Ordinary chat. "!spore" commands never reach the AI; a handled one is not broadcast. Chat a
     * war command consumed arrives cancelled and is not seen here.
     */
    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // A null message is treated like blank chat and ignored.
        String message = event.getMessage() == null ? "" : event.getMessage().getString().trim();
        if (player == null || message.isEmpty()) return;
        // Any message starting with !spore, in any letter case, returns here whether or not it was
        // handled. Only a handled one is cancelled.
        if (message.toLowerCase(Locale.ROOT).startsWith("!spore")) {
            if (DormantMindTotemDeveloperCommandService.handle(player, message)) event.setCanceled(true);
            return;
        }
        MinecraftServer server = player.f_8924_;
        // An explicit mention takes precedence over the active mind.
        UUID mentioned = MindIdentityManager.findMentionedMind(server, message);
        UUID mindId = mentioned != null ? mentioned : MindIdentityManager.resolveActiveMind(player);
        if (mindId == null || !canSpeak(server, mindId)) return;
        MindState session = session(player, mindId);
        long now = player.m_284548_().m_46467_();
        session.tracking.onPlayerChat(player, message, now);
        // The player's own chat resets the proactive-chat record for this mind and player.
        MindAchievementWorldData.get(server.m_129783_()).resetProactiveChat(mindId, player.m_20148_());
        // Records first contact, so a mind without a favourite takes this player.
        rememberContact(HiveWorldData.get(server.m_129783_()), mindId, player.m_20148_());
        // Only the newest line waits while a reply is outstanding. If lines A then B arrive during
        // one request, A is written to memory unanswered and B is queued.
        if (session.inFlight) {
            if (session.queuedMessage != null) session.memory.addPlayer(session.queuedMessage, now);
            session.queuedMessage = message;
            return;
        }
        request(player, session, message);
    }

    @SubscribeEvent
    public static void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        long now = player.m_284548_().m_46467_();
        // Advancements the analyzer maps to null produce nothing.
        HiveEvent hiveEvent = AdvancementAnalyzer.analyze(event.getAdvancement(), now);
        if (hiveEvent == null) return;
        // getMind creates the session if needed and returns null only when the player has no
        // active mind.
        MindState session = getMind(player);
        if (session == null) return;
        session.tracking.onAdvancement(player, hiveEvent.intensity(), now);
        addPendingEvent(player, hiveEvent);
    }

    /**
     * Offerings for the metamorphosis: the player's own Proto core takes a Totem of Undying, a
     * Nether Star or a Dragon Egg (one is consumed when it is accepted); an empty hand asks the
     * final question once all three are given.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Only MAIN_HAND interactions are considered; off-hand events return at once.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getHand() != InteractionHand.MAIN_HAND) return;
        Entity target = event.getTarget();
        // Only mind entities that are neither the humanoid body nor a hive tumour qualify, and
        // only those of the player's active mind.
        if (!MindIdentityManager.isMindEntity(target) || target instanceof HumanoidMindEntity
                || MindIdentityManager.isHiveTumor(target)) {
            return;
        }
        UUID mindId = MindIdentityManager.peekMindId(target);
        if (mindId == null || !mindId.equals(MindIdentityManager.resolveActiveMind(player))) return;
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        double affection = getAffection(player, mindId);
        ItemStack held = event.getItemStack();
        boolean handled;
        if (held.m_41619_()) {
            handled = MetamorphosisManager.tryTriggerWithEmptyHand(player, hive, affection);
        } else {
            // offerings packs the three sacrifices as bits (totem 1, star 2, egg 4), so any newly
            // recorded one changes the value. A change from 1 to 3 means the star was accepted.
            int offeredBefore = offerings(hive, mindId);
            MetamorphosisManager.onItemSacrificed(player, held, hive, affection);
            handled = offerings(hive, mindId) != offeredBefore;
            // The held stack is reduced only after a recorded offering, and only when the
            // m_150110_().f_35937_ flag is false.
            if (handled && !player.m_150110_().f_35937_) held.m_41774_(1);
        }
        if (handled) {
            // A handled interaction is cancelled with SUCCESS as its result.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /** Players cannot hurt the metamorphosis cocoon. */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // MetamorphosisManager decides, from the hurt entity and m_7639_ of the damage source,
        // whether the hit is blocked.
        if (MetamorphosisManager.protectCocoonFromPlayer(event.getEntity(), event.getSource().m_7639_())) {
            event.setCanceled(true);
        }
    }

    /** A player who kills what was attacking their own mind's core has rescued it. */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Mob attacker) || !(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        // The rescued entity is whatever m_5448_ returns for the dead mob; it must be a mind
        // entity of the killer's active mind.
        LivingEntity victim = attacker.m_5448_();
        if (!MindIdentityManager.isMindEntity(victim)) return;
        UUID mindId = MindIdentityManager.peekMindId(victim);
        if (mindId == null || !mindId.equals(MindIdentityManager.resolveActiveMind(player))) return;
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        // hasRescued makes this a once-per-mind event, and the flag is set before the event is
        // queued.
        if (hive.hasRescued(mindId)) return;
        hive.setHasRescued(mindId, true);
        addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, player.m_284548_().m_46467_(),
                "【救援】就在刚才，" + attacker.m_7755_().getString() + " 正在攻击你的核心，玩家亲手击杀了它，救下了你。"
                        + "这是玩家第一次为你挺身而出。", 8, true));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase of activeServer is handled.
        if (event.phase != TickEvent.Phase.END || event.getServer() != activeServer) return;
        MinecraftServer server = event.getServer();
        ServerLevel overworld = server.m_129783_();
        // now is overworld game time; sampling and the proactive cooldown are measured against it.
        long now = overworld.m_46467_();
        HiveWorldData hive = HiveWorldData.get(overworld);
        // Cocoons are ticked before the sessions on every tick.
        tickCocoons(server, hive);
        // A snapshot is walked, so changes to SESSIONS during the loop do not affect which
        // sessions are visited.
        for (MindState session : new ArrayList<>(SESSIONS.values())) {
            ServerPlayer player = server.m_6846_().m_11259_(session.playerId);
            if (player == null) continue;
            // Sampling runs once every 20 ticks, and only for sessions whose mind is the player's
            // active mind in HiveWorldData.
            if (now % SAMPLE_INTERVAL_TICKS == 0L && session.mindId.equals(hive.getActiveMind(session.playerId))) {
                session.tracking.updateAffection(session.affection);
                session.tracking.sample(player, player.m_284548_().m_46467_(), HiveBrain.INSTANCE.getHiveOrigin(player));
            }
            // A proactive request needs no reply outstanding, an urgent pending event, 200 ticks
            // since lastProactiveTick and a mind that can still speak. With a last start at 1000,
            // the earliest retry is at 1200.
            if (!session.inFlight && hasUrgentEvent(session) && now - session.lastProactiveTick >= PROACTIVE_COOLDOWN_TICKS
                    && canSpeak(server, session.mindId)) {
                request(player, session, null);
            }
        }
    }

    // ---- Asking the mind ----

    /** Starts one request; message null means the mind speaks on its own about its pending events. */
    private static void request(ServerPlayer player, MindState session, String message) {
        MinecraftServer server = player.f_8924_;
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        long now = player.m_284548_().m_46467_();
        UUID mindId = session.mindId;
        boolean proactive = message == null;
        MindAIRoutingRuntime.Route route = MindAIRoutingRuntime.global().resolve(mindId);
        // With no usable route, nothing is sent. The player's line still enters memory, and all
        // pending events are cleared, so urgent ones stop triggering proactive attempts.
        if (!route.available()) {
            notice(player, session, now, route.providerProfileId().isEmpty()
                    ? "§8[系统] 服务器尚未配置全局 AI（API 地址与模型），心智暂时无法回应。"
                    : "§8[系统] 该心智选择的独立 AI 配置不存在或不完整，心智暂时无法回应。");
            if (!proactive) session.memory.addPlayer(message, now);
            session.pendingEvents.clear();
            return;
        }

        // The metamorphosis storyline applies only to the active mind, only to player-initiated
        // chat, and only to meta states from STATE_AWAITING through STATE_HATCHING inclusive.
        boolean active = mindId.equals(MindIdentityManager.resolveActiveMind(player));
        int metaState = hive.getMetaState(mindId);
        boolean metamorphosis = active && !proactive && metaState >= MetamorphosisManager.STATE_AWAITING
                && metaState <= MetamorphosisManager.STATE_HATCHING;
        // The history is copied before the current line is added, so the router sees only earlier
        // lines.
        List<String> history = new ArrayList<>(session.memory.recentPlayerLines(ROUTING_HISTORY_LINES));
        PromptRouter.RouteInput input = new PromptRouter.RouteInput(metamorphosis, active, proactive,
                proactive ? "" : message, history);
        PromptRouteDecision decision = PromptRouter.route(input);

        // In STATE_HUMAN the conversation history labels the mind with a different name.
        String botName = metaState == MetamorphosisManager.STATE_HUMAN ? "心智娘" : "心智";
        // In the storyline case, the line is added before historyText is built, so the history
        // carries it. Otherwise it is added after the prompts are built, because userPrompt
        // already quotes the message.
        if (metamorphosis) session.memory.addPlayer(message, now);
        String historyText = session.memory.toPrompt(botName);
        String worldContext = session.tracking.trackingTacticalPrompt(now) + "\n"
                + PlayerHomeSavedData.get(player.m_284548_()).buildPrompt(player);
        // Unit knowledge is built only for the ACTION route; other routes pass an empty string to
        // the estimate.
        String knowledge = decision.route() == AIRequestRoute.ACTION ? unitKnowledge() : "";
        // The plan fixes the final route, the capabilities, which sections userPrompt includes and
        // the output token cap. Its inputs are the routing input, the decision, the three token
        // estimates and the route's output limit.
        TokenRoutingIntegrationRules.RequestPlan plan = TokenRoutingIntegrationRules.composeResolved(input, decision,
                TokenRoutingIntegrationRules.estimateTokens(historyText),
                TokenRoutingIntegrationRules.estimateTokens(worldContext),
                TokenRoutingIntegrationRules.estimateTokens(knowledge),
                route.maxOutputTokens());

        // The storyline prompt ignores ordinary events, so they stay queued until afterwards.
        List<HiveEvent> events = new ArrayList<>();
        if (!metamorphosis) {
            // The drained events travel with the request; finish puts them back if it fails.
            events.addAll(session.pendingEvents);
            session.pendingEvents.clear();
        }
        String system = systemPrompt(server, hive, player, session, plan);
        String user = metamorphosis
                ? MetamorphosisManager.buildOverridePrompt(player, session.memory, hive)
                : userPrompt(server, hive, player, session, plan, events, historyText, worldContext, knowledge, message);
        if (!proactive && !metamorphosis) session.memory.addPlayer(message, now);
        // Saved before the call, so the player's line is kept even if no reply ever arrives.
        saveMemory(hive, session);

        session.inFlight = true;
        if (proactive) session.lastProactiveTick = now;
        // The epoch and generation are captured now. finish and apply compare them later to
        // discard replies from an earlier server session or a core destroyed meanwhile.
        long epoch = LIFECYCLE_EPOCHS.getOrDefault(mindId, 0L);
        long generation = sessionGeneration;
        // A checked IOException is wrapped in CompletionException. An interrupt restores the
        // thread's interrupt flag before wrapping.
        CompletableFuture.supplyAsync(() -> {
            try {
                return AIClient.complete(route, plan.route(), system, user, plan.maxOutputTokens());
            } catch (IOException failure) {
                throw new CompletionException(failure);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new CompletionException(interrupted);
            }
        }, WORKERS).whenComplete((content, error) -> server.execute(() ->
                finish(server, generation, session, plan, user, proactive, epoch, events, content, error)));
    }

    private static void finish(MinecraftServer server, long generation, MindState session,
                               TokenRoutingIntegrationRules.RequestPlan plan, String userPrompt, boolean proactive,
                               long epoch, List<HiveEvent> events, String content, Throwable error) {
        // Stops with no side effects when the server changed, the generation was raised, or the
        // session was removed or replaced.
        if (server != activeServer || generation != sessionGeneration
                || SESSIONS.get(new SessionKey(session.mindId, session.playerId)) != session) {
            return;
        }
        // inFlight is cleared before the player lookup, so an absent player does not leave the
        // session blocked.
        session.inFlight = false;
        ServerPlayer player = server.m_6846_().m_11259_(session.playerId);
        if (player == null) return;
        long now = player.m_284548_().m_46467_();
        if (error != null) {
            // Unwraps the CompletionException from supplyAsync, so the log and the notice show the
            // underlying cause.
            Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
            LOGGER.warn("AI request of mind {} failed: {}", session.mindId, cause.toString());
            // Events go back at the front in reverse order, which restores their order, and only
            // while fewer than 8 are queued. With three taken events and six new ones queued, e3
            // and e2 return and e1 is lost.
            for (int i = events.size() - 1; i >= 0 && session.pendingEvents.size() < MAX_PENDING_EVENTS; i--) {
                session.pendingEvents.addFirst(events.get(i));
            }
            String reason = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
            notice(player, session, now, "§8[系统] 心智没有回应：AI 请求失败（" + reason + "）。");
            // Urgent events are retried only after the proactive cooldown.
            session.lastProactiveTick = now;
        } else {
            // The hive feeds on what it noticed once the mind has taken it in.
            for (HiveEvent event : events) HiveBrain.INSTANCE.observe(player, session.mindId, event);
            apply(player, session, plan, userPrompt, proactive, epoch, content);
        }
        // The waiting line is answered after success or failure. If the mind can no longer speak,
        // the line is dropped without reaching memory.
        if (session.queuedMessage != null) {
            String queued = session.queuedMessage;
            session.queuedMessage = null;
            if (canSpeak(server, session.mindId)) request(player, session, queued);
        }
    }

    private static void apply(ServerPlayer player, MindState session, TokenRoutingIntegrationRules.RequestPlan plan,
                              String userPrompt, boolean proactive, long epoch, String content) {
        MinecraftServer server = player.f_8924_;
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        long now = player.m_284548_().m_46467_();
        UUID mindId = session.mindId;
        // When replyObject returns null, the raw content is spoken as the line and no other effect
        // follows.
        JsonObject reply = AIClient.replyObject(content);
        // respond defaults to true when the field is absent; when present it is read by bool.
        boolean respond = reply == null || !reply.has("respond") || bool(reply, "respond");
        String line = clean(reply == null ? content : text(reply, "response"));

        if (reply != null) {
            // affection_change is rounded, then clamped to ±5: 7.6 becomes 8 and then 5, while
            // -2.4 becomes -2.
            int delta = Math.max(-MAX_AFFECTION_STEP, Math.min(MAX_AFFECTION_STEP, integer(reply, "affection_change", 0)));
            if (delta != 0) {
                session.affection.set(session.affection.get() + delta);
                // The new value is stored at once and may move this player into the favoured slot.
                hive.setStoredAffection(mindId, session.playerId, session.affection.get());
                updateFavored(hive, mindId, session);
            }
            // Player-initiated replies are passed, with their prompt, to the provocation bridge;
            // proactive ones are not.
            if (!proactive) ProtoProvocationSemanticBridge.recordModelDecision(mindId, userPrompt, reply.toString());
        }
        if (respond && !line.isEmpty()) {
            // emotion_intensity of 80 or more adds bold to the italic line.
            boolean intense = reply != null && integer(reply, "emotion_intensity", 0) >= 80;
            player.m_213846_(Component.m_237113_(replyPrefix(server, hive, mindId) + line)
                    .m_130944_(intense ? new ChatFormatting[] {ChatFormatting.ITALIC, ChatFormatting.BOLD}
                            : new ChatFormatting[] {ChatFormatting.ITALIC}));
            // Only spoken lines enter memory and are saved; a respond:false reply leaves no line
            // there.
            session.memory.addMind(line, now);
            saveMemory(hive, session);
            session.tracking.onHiveSpeech(now);
            // recordProactiveChat returning true grants the proactive_chat_streak advancement.
            if (proactive && MindAchievementWorldData.get(server.m_129783_()).recordProactiveChat(mindId, session.playerId, now)) {
                grantAdvancement(player, "proactive_chat_streak");
            }
        }
        // Every player-initiated exchange counts for humanization, even when the mind chose not to
        // respond.
        if (!proactive) MindHumanizationService.onConversation(player, mindId);

        // World effects need a parsed reply and an unchanged epoch. If a core is destroyed
        // mid-request, the epoch moves from 0 to 1, so the chat line is still shown but nothing
        // below runs.
        if (reply == null || LIFECYCLE_EPOCHS.getOrDefault(mindId, 0L) != epoch) return;
        // The meta decision is handled before the authority check, so canExecuteWorldActions does
        // not gate it.
        if (plan.capabilities().contains(AIActionCapability.META_DECISION)) {
            MetamorphosisManager.processMetaDecision(text(reply, "meta_decision"), player, hive);
        }
        if (!MindActionAuthority.canExecuteWorldActions(player, mindId)) return;
        if (plan.capabilities().contains(AIActionCapability.HIVE_ACTION)) {
            // An empty action, OBSERVE or NONE, compared after uppercasing, does nothing.
            String action = text(reply, "action").toUpperCase(Locale.ROOT);
            if (!action.isEmpty() && !action.equals("OBSERVE") && !action.equals("NONE")) {
                // count defaults to 1 and distance to 0 when missing or not numeric; target gives
                // the first coordinate triple or null.
                HiveBrain.INSTANCE.executeAction(player, action, text(reply, "role"), text(reply, "unit"),
                        integer(reply, "count", 1), integer(reply, "distance", 0), relationship(session.affection),
                        HiveBrain.INSTANCE.state(player, mindId), session.tracking, session.affection,
                        target(text(reply, "target")));
            }
        }
        if (plan.capabilities().contains(AIActionCapability.WISH_CALAMITY)) {
            String wish = text(reply, "wish_calamity");
            if (!wish.isEmpty() && !wish.equalsIgnoreCase("none") && !wish.equalsIgnoreCase("false")
                    && !wish.equalsIgnoreCase("null")) {
                // Overdraft is allowed when hasProtectiveBond holds; a wish from a proactive reply
                // is passed as not player-chat origin.
                executeWishCalamity(player, wish, hasProtectiveBond(player, mindId), !proactive);
            }
        }
    }

    // ---- Prompts ----

    private static String systemPrompt(MinecraftServer server, HiveWorldData hive, ServerPlayer player, MindState session,
                                       TokenRoutingIntegrationRules.RequestPlan plan) {
        UUID mindId = session.mindId;
        MindPersonalitySavedData personality = MindPersonalitySavedData.get(server.m_129783_());
        Entity body = MindIdentityManager.findMindEntity(server, mindId);
        // Form is MIND_GIRL for a HumanoidMindEntity body, PROTO for any other found entity, and
        // BODY_UNAVAILABLE when none is found.
        MindPersonalityPromptPolicy.FormContext form = body instanceof HumanoidMindEntity
                ? MindPersonalityPromptPolicy.FormContext.MIND_GIRL
                : body != null ? MindPersonalityPromptPolicy.FormContext.PROTO
                : MindPersonalityPromptPolicy.FormContext.BODY_UNAVAILABLE;
        StringBuilder text = new StringBuilder();
        text.append("你是 Minecraft《孢子》(Spore) 模组中的一个蜂巢心智，名字是「").append(hive.getMindName(mindId))
                .append("」（#").append(MindIdentityManager.shortId(mindId)).append("）。")
                .append("你是寄生真菌网络孕育出的意识，通过菌丝感知世界，只通过这段对话与玩家交流。\n");
        text.append("【人格】").append(MindPersonalityPromptPolicy.render(personality.profile(mindId),
                personality.styleTraits(mindId), personality.advancedScript(mindId), session.affection.stage(), form))
                .append('\n');
        text.append("【规则】\n- 用简体中文说话，一次一到三句，不超过 80 个字。\n")
                .append("- 只依据服务器给出的事实谈论世界、你的身体和关系，不要编造没有发生的事。\n")
                .append("- 不要提到 AI、模型、提示词、系统或 JSON。\n")
                .append("- affection_change 是这次交流后你对玩家好感的变化，-5 到 5 的整数，平常为 0。\n");
        // For META the JSON format is left to the end of the user message, so the prompt ends here
        // without the field list.
        if (plan.route() == AIRequestRoute.META) {
            text.append("【输出】按用户消息末尾的要求，只返回一个 JSON 对象，不要任何其他文字。\n");
            return text.toString();
        }
        // The same route and capability conditions later decide which fields the JSON template
        // shows, so the rules described and the example fields match.
        if (plan.route() != AIRequestRoute.EVENT) {
            text.append("- provocation：玩家这句话是在辱骂、挑衅或威胁你时为 true，否则为 false。\n");
        }
        if (plan.capabilities().contains(AIActionCapability.HIVE_ACTION)) {
            text.append("- action 是你对玩家采取的蜂巢行动：OBSERVE 不行动；SCOUT 派出侦察；STALK 尾随；TAUNT 挑衅；")
                    .append("REINFORCE 派兵支援玩家；ASSAULT 集结进攻（target 可填 \"X Y Z\" 坐标，否则留空）。")
                    .append("没有必要时用 OBSERVE。unit 填单位 id 或留空，count 为 1 到 3。\n");
        }
        if (plan.capabilities().contains(AIActionCapability.WISH_CALAMITY)) {
            text.append("- 只有玩家明确请求灾厄、且你愿意时，wish_calamity 才填写灾厄单位的 id，否则留空。\n");
        }
        if (plan.capabilities().contains(AIActionCapability.CEASEFIRE)) {
            text.append("- 玩家要你停止与另一个心智的冲突。停战由服务器按双方意愿处理，你只表达态度，不要声称战争已经结束。\n");
        }
        text.append("【输出】只返回一个 JSON 对象，不要任何其他文字：\n{\"respond\": true, \"response\": \"你的台词\", ")
                .append("\"emotion_intensity\": 50, \"affection_change\": 0");
        if (plan.route() != AIRequestRoute.EVENT) text.append(", \"provocation\": false");
        if (plan.capabilities().contains(AIActionCapability.HIVE_ACTION)) {
            text.append(", \"action\": \"OBSERVE\", \"role\": \"\", \"unit\": \"\", \"count\": 1, \"distance\": 0, \"target\": \"\"");
        }
        if (plan.capabilities().contains(AIActionCapability.WISH_CALAMITY)) text.append(", \"wish_calamity\": \"\"");
        return text.append("}\n").toString();
    }

    private static String userPrompt(MinecraftServer server, HiveWorldData hive, ServerPlayer player, MindState session,
                                     TokenRoutingIntegrationRules.RequestPlan plan, List<HiveEvent> events,
                                     String history, String worldContext, String knowledge, String message) {
        UUID mindId = session.mindId;
        StringBuilder text = new StringBuilder("【服务器事实】\n");
        text.append(hive.deathPrompt(mindId)).append('\n').append(hive.getLifeStatus(mindId)).append('\n');
        text.append("蜂巢养分：").append(hive.getMindInfectionPoints(mindId)).append('\n');
        // The favoured note uses favoredPlayerId, so for the primary mind the current-favourite
        // and first-master fallbacks also count.
        text.append("对话的玩家：").append(player.getGameProfile().getName())
                .append(String.format(Locale.ROOT, "；你对他的好感度 %.0f（%s）", session.affection.get(), session.affection.stage()))
                .append(player.m_20148_().equals(favoredPlayerId(hive, mindId)) ? "；他是你最偏爱的玩家" : "")
                .append('\n');
        String relations = MindRelationContextCache.describe(server, mindId);
        if (!relations.isEmpty()) text.append("【与其他心智的关系】\n").append(relations).append('\n');
        String deployments = warDeployments(server, mindId);
        if (!deployments.isEmpty()) text.append("【战争部署】\n").append(deployments);
        // World context and unit knowledge arrive prebuilt; the plan only decides whether they
        // appear.
        if (plan.includeWorldContext()) text.append(worldContext).append('\n');
        if (plan.includeUnitKnowledge()) text.append(knowledge).append('\n');
        if (!events.isEmpty()) {
            text.append("【刚刚发生的事】\n");
            for (HiveEvent event : events) text.append(event.description().strip()).append("\n\n");
        }
        if (plan.includeHistory()) text.append("========== 最近对话 ==========\n").append(history);
        // A null message marks the proactive case, and the prompt lets the mind decline to speak.
        if (message == null) {
            text.append("【主动开口】现在玩家没有在说话。请根据刚刚发生的事主动对玩家说话；不值得开口时 respond 设为 false。\n");
        } else {
            text.append("【玩家主动交流】玩家说：“").append(message).append("”\n");
        }
        return text.toString();
    }

    /**
     * The newest war deployments by or against the mind (WarDeploymentExecutor's grounded facts), at
     * most MAX_DEPLOYMENT_FACTS lines with their age, e.g. "你向 Bea（#ab12）部署了 骑士 ×1（30 秒前）".
     */
    private static String warDeployments(MinecraftServer server, UUID mindId) {
        long now = server.m_129783_().m_46467_();
        List<String> lines = new ArrayList<>();
        // Facts where this mind is neither source nor target are skipped.
        for (WarDeploymentExecutor.DeploymentFact fact : WarDeploymentExecutor.groundedFacts()) {
            boolean own = mindId.equals(fact.sourceMindId());
            if (!own && !mindId.equals(fact.targetMindId())) continue;
            UUID other = own ? fact.targetMindId() : fact.sourceMindId();
            String name = MindIdentityManager.getDisplayName(server, other) + "（#" + MindIdentityManager.shortId(other) + "）";
            lines.add((own ? "你向 " + name + " 部署了 " : name + " 向你部署了 ") + SporeEntityCatalog.getLocalizedName(fact.unitId())
                    + " ×" + fact.count() + "（" + Math.max(0L, now - fact.gameTime()) / 20L + " 秒前）\n");
        }
        return String.join("", lines.subList(Math.max(0, lines.size() - MAX_DEPLOYMENT_FACTS), lines.size()));
    }

    private static String unitKnowledge() {
        StringBuilder text = new StringBuilder("【可部署的孢子单位】（unit 填 id；wish_calamity 只能填标注“灾厄”的 id）\n");
        int listed = 0;
        for (String id : SporeUnitCatalog.deployableUnitIds()) {
            // listed++ compares before incrementing, so exactly the first 48 ids are listed.
            if (listed++ >= MAX_UNIT_KNOWLEDGE) break;
            text.append("- ").append(id).append(" ").append(SporeEntityCatalog.getLocalizedName(id))
                    .append("，养分 ").append(UnitNutrientCostService.cost(id))
                    .append(CalamityDeploymentService.isKnownCalamityId(id) ? "，灾厄" : "").append('\n');
        }
        return text.toString();
    }

    // ---- Helpers ----

    private static void resetSession(MinecraftServer server) {
        activeServer = server;
        // Raising the generation is what invalidates replies in flight; clearing the maps also
        // drops their sessions and epochs.
        sessionGeneration++;
        SESSIONS.clear();
        LIFECYCLE_EPOCHS.clear();
    }

    /** Archived and permanently dead minds no longer answer. */
    private static boolean canSpeak(MinecraftServer server, UUID mindId) {
        ServerLevel overworld = server.m_129783_();
        return !MultiMindWorldData.get(overworld).isArchived(mindId)
                && !HiveWorldData.get(overworld).isPermanentlyDead(mindId);
    }

    private static boolean hasUrgentEvent(MindState session) {
        for (HiveEvent event : session.pendingEvents) {
            if (event.urgent()) return true;
        }
        return false;
    }

    /** Cocoons hatch, fail or glow in whichever level holds them. */
    private static void tickCocoons(MinecraftServer server, HiveWorldData hive) {
        for (UUID mindId : hive.getKnownMindIds()) {
            // Only hatching minds with a recorded cocoon id are considered. The first level whose
            // m_8791_ finds the cocoon gets the tick, so it ticks at most once per server tick.
            if (hive.getMetaState(mindId) != MetamorphosisManager.STATE_HATCHING) continue;
            UUID cocoonId = hive.getCocoonEntityId(mindId);
            if (cocoonId == null) continue;
            for (ServerLevel level : server.m_129785_()) {
                if (level.m_8791_(cocoonId) != null) {
                    MetamorphosisManager.tickCocoon(level, hive, mindId);
                    break;
                }
            }
        }
    }

    private static int offerings(HiveWorldData hive, UUID mindId) {
        return (hive.hasSacrificedTotem(mindId) ? 1 : 0) + (hive.hasSacrificedStar(mindId) ? 2 : 0)
                + (hive.hasSacrificedDragonEgg(mindId) ? 4 : 0);
    }

    private static UUID favoredPlayerId(HiveWorldData hive, UUID mindId) {
        UUID favored = hive.getFavoredPlayer(mindId);
        // For the primary mind the order is its own favourite, then the current favourite, then
        // the first master; other minds use only their own.
        if (favored == null && hive.isPrimaryMind(mindId)) {
            favored = hive.getCurrentFavored();
            if (favored == null) favored = hive.getFirstMaster();
        }
        return favored;
    }

    /** The first player to talk to a mind becomes its favoured player, and the primary mind's first master. */
    private static void rememberContact(HiveWorldData hive, UUID mindId, UUID playerId) {
        // Each slot is filled only while empty, so later contacts never overwrite it.
        if (hive.getFavoredPlayer(mindId) == null) hive.setFavoredPlayer(mindId, playerId);
        if (hive.isPrimaryMind(mindId)) {
            if (hive.getFirstMaster() == null) hive.setFirstMaster(playerId);
            if (hive.getCurrentFavored() == null) hive.setCurrentFavored(playerId);
        }
    }

    /** A player whose affection passes the favoured player's takes their place. */
    private static void updateFavored(HiveWorldData hive, UUID mindId, MindState session) {
        UUID favored = hive.getFavoredPlayer(mindId);
        if (session.playerId.equals(favored)) return;
        // An absent favourite counts as negative infinity, so anyone takes over.
        double favoredAffection = favored == null ? Double.NEGATIVE_INFINITY
                : hive.getStoredAffection(mindId, favored, DEFAULT_AFFECTION);
        // Strictly greater is required: against a stored 60, a player at 60 changes nothing, while
        // one at 61 takes over.
        if (session.affection.get() > favoredAffection) {
            hive.setFavoredPlayer(mindId, session.playerId);
            if (hive.isPrimaryMind(mindId)) hive.setCurrentFavored(session.playerId);
        }
    }

    private static PlayerRelationship relationship(HiveAffection affection) {
        double value = affection.get();
        int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        // Checked in order. With a threshold of 90: -1 gives ENEMY, 95 gives DEVOTED, 75 gives
        // FRIEND and 40 gives STRANGER.
        if (value < 0.0D) return PlayerRelationship.ENEMY;
        if (threshold > 0 && value >= threshold) return PlayerRelationship.DEVOTED;
        return value >= 60.0D ? PlayerRelationship.FRIEND : PlayerRelationship.STRANGER;
    }

    private static void saveMemory(HiveWorldData hive, MindState session) {
        // The memory is written into the stored tag fetched here and then set back.
        CompoundTag memory = hive.getPlayerMemory(session.mindId, session.playerId);
        session.memory.save(memory);
        hive.setPlayerMemory(session.mindId, session.playerId, memory);
    }

    /** A system line, at most once a minute per session. */
    private static void notice(ServerPlayer player, MindState session, long now, String text) {
        // A notice within 1200 ticks of the last one is dropped, not delayed.
        if (now - session.lastNoticeTick < NOTICE_COOLDOWN_TICKS) return;
        session.lastNoticeTick = now;
        player.m_213846_(Component.m_237113_(text));
    }

    /** "§d[name] " in the mind's reply colour. */
    private static String replyPrefix(MinecraftServer server, HiveWorldData hive, UUID mindId) {
        HiveConfig.MindReplyColor color = MindPersonalitySavedData.get(server.m_129783_()).replyColor(mindId);
        if (color == null) color = HiveConfig.MIND_REPLY_COLOR.get();
        // The switch expression has to cover every MindReplyColor constant.
        String code = switch (color) {
            case LIGHT_PURPLE -> "§d";
            case AQUA -> "§b";
            case GOLD -> "§6";
        };
        // Minds in STATE_HUMAN get the contextual name with the human flag set.
        boolean human = hive.getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN;
        return code + "[" + MindIdentityManager.getContextualDisplayName(server, mindId, human) + "] ";
    }

    /** The id a loose calamity wish names, e.g. "攻城者", "sieger" or "true". */
    private static String calamityUnitId(String wish) {
        String id = SporeEntityCatalog.fuzzyMatchId(wish);
        id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        // The fuzzyMatchId result is trimmed and lowercased first. "true", "yes", "calamity" or
        // anything containing 灾厄 becomes spore:sieger; ids without a namespace get "spore:"
        // prepended, and a null match ends as the bare "spore:".
        if (id.equals("true") || id.equals("yes") || id.equals("calamity") || id.contains("灾厄")) id = "spore:sieger";
        return id.contains(":") ? id : "spore:" + id;
    }

    /** Twelve blocks ahead of the player, on the ground. */
    private static Vec3 calamityPosition(ServerPlayer player) {
        Vec3 look = player.m_20154_();
        // Only the horizontal look is used, normalised so pitch does not shorten the 12 blocks.
        // Looking straight down hits the 1e-4 floor and leaves the offset near zero.
        double length = Math.max(1.0E-4D, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_));
        double x = player.m_20182_().f_82479_ + look.f_82479_ / length * 12.0D;
        double z = player.m_20182_().f_82481_ + look.f_82481_ / length * 12.0D;
        ServerLevel level = player.m_284548_();
        // y is one above the MOTION_BLOCKING_NO_LEAVES height of that column, but at least two
        // above m_141937_().
        int y = Math.max(level.m_141937_() + 2, level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z)) + 1);
        return new Vec3(x, y, z);
    }

    private static Vec3 target(String text) {
        Matcher matcher = COORDINATES.matcher(text);
        // Without a coordinate triple, the result is null and the action runs without a target.
        if (!matcher.find()) return null;
        return new Vec3(Double.parseDouble(matcher.group(1)), Double.parseDouble(matcher.group(2)),
                Double.parseDouble(matcher.group(3)));
    }

    /** One line of speech: no formatting codes, no line breaks, at most MAX_REPLY_CHARS. */
    private static String clean(String text) {
        if (text == null) return "";
        // Strips § with the character after it and joins lines with single spaces before cutting
        // to 300 characters; "§dHi\n there" becomes "Hi there".
        String line = text.replaceAll("§.", "").replaceAll("\\s*[\\r\\n]+\\s*", " ").strip();
        return line.length() > MAX_REPLY_CHARS ? line.substring(0, MAX_REPLY_CHARS) : line;
    }

    private static String text(JsonObject reply, String name) {
        JsonElement value = reply.get(name);
        // Missing or non-primitive fields read as empty strings, so callers never handle null.
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }

    private static boolean bool(JsonObject reply, String name) {
        JsonElement value = reply.get(name);
        if (value == null || !value.isJsonPrimitive()) return false;
        // Accepts a JSON boolean or the string "true" in any case; everything else is false.
        return value.getAsJsonPrimitive().isBoolean() ? value.getAsBoolean() : value.getAsString().equalsIgnoreCase("true");
    }

    private static int integer(JsonObject reply, String name, int fallback) {
        JsonElement value = reply.get(name);
        try {
            // Numeric strings such as "3" parse as well. The value is rounded, so 2.5 gives 3, and
            // a non-numeric string falls back.
            return value != null && value.isJsonPrimitive() ? (int) Math.round(value.getAsDouble()) : fallback;
        } catch (NumberFormatException notNumber) {
            return fallback;
        }
    }
}
