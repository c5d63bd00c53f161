/*
 * Wires the mod into Forge and serves the mind HUD and the monitor. The constructor hands the
 * deferred registers, the creative tab, the config and every payload group to the mod bus, then
 * adds the game-bus listeners. Each serverbound payload is queued with enqueueWork and answered by
 * a handler that acts through the hive services and then usually sends fresh stats, a fresh mind
 * list, or both. GLOWING is shared by the U-key handler, the once-a-second server tick, logout and
 * server stop; setGlowing reads it, so every caller updates the map before unlighting a body. The
 * level tick keeps a tickCount snapshot per level between its START and END phases.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.compat.CreateCompatLoader;
import com.sx.sporeaimod.creative.SporeAICreativeTabs;
import com.sx.sporeaimod.forge.EntityTickEvent;
import com.sx.sporeaimod.inventory.MindGirlInventoryPayloads;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;
import com.sx.sporeaimod.network.ClientPayloadHandlers;
import com.sx.sporeaimod.network.CustomPacketPayload;
import com.sx.sporeaimod.network.PacketDistributor;
import com.sx.sporeaimod.network.PayloadRegistrar;
import com.sx.sporeaimod.network.StreamCodec;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

/**
 * The mod's entry: its registry objects, its base payloads and everything that has to be started
 * or registered once (payload groups, config, creative tab, war theatre content, the Create
 * integration, the client, the server-start work and the entity post-tick event).
 */
@Mod("spore_ai")
public final class Sporeai {
    private static final String MOD_ID = "spore_ai";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Deferred registers create nothing until the constructor registers them on the mod event bus;
     * the RegistryObjects below resolve only after that.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, MOD_ID);
    private static final DeferredRegister<MenuType<?>> MENU_TYPES =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, MOD_ID);
    private static final DeferredRegister<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, MOD_ID);

    /** The humanoid body of a mind; 0.6 wide like a player (MindGirlRecallService places it so). */
    public static final RegistryObject<EntityType<HumanoidMindEntity>> MIND_GIRL = ENTITY_TYPES.register("mind_girl",
            () -> EntityType.Builder.<HumanoidMindEntity>m_20704_(HumanoidMindEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.8F)
                    .m_20712_("mind_girl"));
    /** Carries a dormant mind ("mind_girl_dormant", "mind_id") and assigns hand cranks. */
    public static final RegistryObject<Item> HIVE_TOTEM = ITEMS.register("hive_totem",
            () -> new HiveTotemItem(new Item.Properties().m_41487_(1)));
    /** One is used up for each inventory page a mind girl unlocks. */
    public static final RegistryObject<Item> MIND_STORAGE_MODULE = ITEMS.register("mind_storage_module",
            () -> new Item(new Item.Properties()));
    /** The client menu reads what HumanoidMindEntity writes when it opens: VarInt entity id, then body UUID. */
    public static final RegistryObject<MenuType<MindGirlMenu>> MIND_GIRL_MENU = MENU_TYPES.register("mind_girl",
            () -> IForgeMenuType.create((id, inventory, buffer) ->
                    new MindGirlMenu(id, inventory, buffer.m_130242_(), buffer.m_130259_())));
    /** Sent to players up to 256 blocks away, so it overrides the particle limiter. */
    public static final RegistryObject<SimpleParticleType> MAGIC_CIRCLE = PARTICLE_TYPES.register("magic_circle",
            () -> new SimpleParticleType(true));

    /**
     * String caps of the payload codecs: each record's constructor cuts a field to the same cap
     * its write and read use, so what is written always fits what the reader accepts. Changing a
     * cap changes the wire format for both sides.
     */
    private static final int MAX_NAME = 128;
    private static final int MAX_SHORT_ID = 16;
    private static final int MAX_KIND = 32;
    private static final int MAX_POSITION = 128;
    /**
     * Bounds the monitor list three times: sendMindList trims to it, the payload constructor trims
     * again, and readEntries rejects a larger count.
     */
    private static final int MAX_LIST_ENTRIES = 256;
    /**
     * The rename rule and the codec cap of RenameMindPayload's name share this value.
     */
    private static final int MAX_MIND_NAME = 32;
    /**
     * Compared with the overworld game time modulo, so at 20 ticks a second the HUD refresh falls
     * once a second, on ticks 0, 20, 40 and so on.
     */
    private static final int HUD_REFRESH_TICKS = 20;
    /**
     * Shown when a mind has neither a loaded body nor a remembered position.
     */
    private static final String NO_POSITION = "未找到 (可能已战死或休眠)";

    /** Player -> mind whose body that player's HUD highlights (glowing); server thread only. */
    private static final Map<UUID, UUID> GLOWING = new ConcurrentHashMap<>();
    /** tickCount of every entity of a level at the start of that level's tick; server thread only. */
    private static final Map<ServerLevel, Map<Entity, Integer>> TICK_COUNTS_AT_START = new IdentityHashMap<>();

    public Sporeai() {
        // Content registers come first, then attributes, config and payloads, and the game-bus
        // listeners last; all of it runs once, while the mod is constructed.
        IEventBus modEventBus = FMLJavaModLoadingContext.get().getModEventBus();
        ITEMS.register(modEventBus);
        ENTITY_TYPES.register(modEventBus);
        MENU_TYPES.register(modEventBus);
        PARTICLE_TYPES.register(modEventBus);
        SporeAICreativeTabs.register(modEventBus);
        WarTheaterRegistration.register(modEventBus);
        modEventBus.addListener(Sporeai::onEntityAttributes);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, HiveConfig.SPEC);
        // Payloads are registered during mod construction, before any connection exists, so a
        // duplicate id throws here rather than during play.
        registerPayloads(PayloadRegistrar.get());
        // Receives only whether a mod with the id "create" is loaded and decides itself what to
        // register.
        CreateCompatLoader.register(ModList.get().isLoaded("create"), modEventBus);
        // The client entry is called only on the client distribution, so a dedicated server never
        // reaches it.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            SporeaiClient.init(modEventBus);
        }

        // These go on the game bus, not the mod bus: they are server, player and tick events.
        MinecraftForge.EVENT_BUS.addListener(Sporeai::onServerStarted);
        MinecraftForge.EVENT_BUS.addListener(Sporeai::onServerStopping);
        MinecraftForge.EVENT_BUS.addListener(Sporeai::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(Sporeai::onPlayerLoggedOut);
        MinecraftForge.EVENT_BUS.addListener(Sporeai::onServerTick);
        MinecraftForge.EVENT_BUS.addListener(Sporeai::onLevelTick);
    }

    /**
     * A living entity type needs its attribute set registered through this mod-bus event before an
     * instance can be created; the builder from createAttributes is finished here.
     */
    private static void onEntityAttributes(EntityAttributeCreationEvent event) {
        event.put(MIND_GIRL.get(), HumanoidMindEntity.createAttributes().m_22265_());
    }

    // ---- payloads ----

    /** Every payload group exactly once: PayloadRegistrar throws on a duplicate id. */
    private static void registerPayloads(PayloadRegistrar registrar) {
        // Every serverbound handler follows this pattern: enqueueWork moves the work onto the main
        // thread, where world data and entities can be touched, and the pattern match drops a
        // context whose player is not a ServerPlayer.
        registrar.playToServer(ToggleGlowPayload.TYPE, ToggleGlowPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        toggleGlow(player, payload);
                    }
                }));
        // The vehicle id comes from the client; SporeRideManager receives it together with the
        // player.
        registrar.playToServer(UseMountSkillPayload.TYPE, UseMountSkillPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        SporeRideManager.useMountedSkill(player, payload.vehicleId());
                    }
                }));
        registrar.playToServer(RequestMindListPayload.TYPE, RequestMindListPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        sendMindList(player);
                    }
                }));
        // parseUuid turns a blank or malformed id into null, which connectMind reports as a failed
        // connection.
        registrar.playToServer(ConnectMindPayload.TYPE, ConnectMindPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        connectMind(player, parseUuid(payload.mindUuid()));
                    }
                }));
        registrar.playToServer(RecallMindGirlPayload.TYPE, RecallMindGirlPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        recallMindGirl(player, parseUuid(payload.mindUuid()));
                    }
                }));
        registrar.playToServer(StartMindTrackingPayload.TYPE, StartMindTrackingPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    // Tracking itself runs on the client; the server answers with fresh positions.
                    if (context.player() instanceof ServerPlayer player
                            && MindAIProfilePermissionService.canView(player, parseUuid(payload.mindUuid()))) {
                        sendMindList(player);
                    }
                }));
        registrar.playToServer(RenameMindPayload.TYPE, RenameMindPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        renameMind(player, parseUuid(payload.mindUuid()), payload.name());
                    }
                }));
        // An unconfirmed delete is dropped without any reply.
        registrar.playToServer(DeleteMindPayload.TYPE, DeleteMindPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player && payload.confirmed()) {
                        deleteMind(player, parseUuid(payload.mindUuid()));
                    }
                }));
        // The entity id is the network id of the body in the player's level; changeCombatMode
        // resolves and authorizes it.
        registrar.playToServer(ChangeCombatModePayload.TYPE, ChangeCombatModePayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> {
                    if (context.player() instanceof ServerPlayer player) {
                        changeCombatMode(player, payload.entityId(), payload.combatMode());
                    }
                }));
        // Clientbound handlers also queue their work and leave all client code to
        // ClientPayloadHandlers.
        registrar.playToClient(SyncStatsPayload.TYPE, SyncStatsPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientPayloadHandlers.syncStats(payload)));
        registrar.playToClient(SyncMindListPayload.TYPE, SyncMindListPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientPayloadHandlers.syncMindList(payload)));
        registrar.playToClient(SyncMountPayload.TYPE, SyncMountPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> ClientPayloadHandlers.syncMount(payload)));
        // The payload carries nothing, so the handler is passed as a method reference without
        // arguments.
        registrar.playToClient(TriggerAnimationPayload.TYPE, TriggerAnimationPayload.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(ClientPayloadHandlers::triggerAnimation));

        // The two groups defined in this class come before the groups other classes register for
        // themselves.
        registerMindAIProfilePayloads(registrar);
        registerMindPersonalityPayloads(registrar);

        MindHumanizationPayloads.register(registrar);
        WarOverviewPayloads.register(registrar);
        MindCrankBehaviorPayloads.register(registrar);
        MindAIProviderProfileNetworking.registerPayloads(registrar);
        MindGirlInventoryPayloads.register(registrar);
        TokenUsagePayloads.register(registrar);
        MindDriveBindingPayloads.register(registrar);
        MindAppearanceIdentity.register(registrar);
        MindBehaviorPayloads.register(registrar);
        // Also registers the Stahl, Hohlfresser, Gazen, Hindenburg, Verfall and calamity seat payloads.
        SiegerAnimationPayloads.register(registrar);
    }

    private static void registerMindAIProfilePayloads(PayloadRegistrar registrar) {
        registrar.playToServer(MindAIProfilePayloads.RequestMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.RequestMindAIProfilePayload.STREAM_CODEC, (payload, context) ->
                        context.enqueueWork(() -> {
                            if (context.player() instanceof ServerPlayer player) {
                                sendMindAIProfile(player, parseUuid(payload.mindUuid()));
                            }
                        }));
        registrar.playToServer(MindAIProfilePayloads.SetMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.SetMindAIProfilePayload.STREAM_CODEC, (payload, context) ->
                        context.enqueueWork(() -> {
                            if (!(context.player() instanceof ServerPlayer player)) return;
                            UUID mindId = parseUuid(payload.mindUuid());
                            // The chosen provider profile, the request profile and the client's
                            // expectedRevision all go to mutateSelection, which returns success
                            // and a reason.
                            MindAIProfileMutationResult result = MindAIProfileSelectionService.mutateSelection(player,
                                    mindId, payload.providerProfileId(), payload.requestProfileId(),
                                    payload.expectedRevision());
                            // The reason travels as its enum name, so renaming a reason constant
                            // changes what the client receives.
                            PacketDistributor.sendToPlayer(player, new MindAIProfilePayloads.MindAIProfileResultPayload(
                                    payload.mindUuid(), result.success(), result.reason().name()));
                            // A failed save is answered by the result alone; the screen asks again itself.
                            if (result.success()) {
                                // A new snapshot is taken after the change, so the client gets the
                                // state as stored rather than what it sent.
                                sendMindAIProfile(player, mindId);
                            }
                        }));
        registrar.playToClient(MindAIProfilePayloads.SyncMindAIProfilePayload.TYPE,
                MindAIProfilePayloads.SyncMindAIProfilePayload.STREAM_CODEC, (payload, context) ->
                        context.enqueueWork(() -> ClientPayloadHandlers.syncAIProfile(payload)));
        registrar.playToClient(MindAIProfilePayloads.MindAIProfileResultPayload.TYPE,
                MindAIProfilePayloads.MindAIProfileResultPayload.STREAM_CODEC, (payload, context) ->
                        context.enqueueWork(() -> ClientPayloadHandlers.aiProfileResult(payload)));
    }

    private static void sendMindAIProfile(ServerPlayer player, UUID mindId) {
        // A mind the player may not view gets no answer.
        MindAIProfilePayloads.SyncMindAIProfilePayload sync =
                MindAIProfilePayloads.fromSnapshot(MindAIProfileSelectionService.snapshot(player, mindId));
        if (sync != null) {
            PacketDistributor.sendToPlayer(player, sync);
        }
    }

    private static void registerMindPersonalityPayloads(PayloadRegistrar registrar) {
        // Same request path as the AI profile: snapshot, convert, and send only when the
        // conversion gives something.
        registrar.playToServer(MindPersonalityPayloads.RequestMindPersonalityPayload.TYPE,
                MindPersonalityPayloads.RequestMindPersonalityPayload.STREAM_CODEC, (payload, context) ->
                        context.enqueueWork(() -> {
                            if (!(context.player() instanceof ServerPlayer player)) return;
                            MindPersonalityPayloads.SyncMindPersonalityPayload sync = MindPersonalityPayloads.fromSnapshot(
                                    MindPersonalityService.snapshot(player, parseUuid(payload.mindUuid())));
                            if (sync != null) {
                                PacketDistributor.sendToPlayer(player, sync);
                            }
                        }));
        registrar.playToServer(MindPersonalityPayloads.SetMindPersonalityPayload.TYPE,
                MindPersonalityPayloads.SetMindPersonalityPayload.STREAM_CODEC, (payload, context) ->
                        context.enqueueWork(() -> {
                            if (context.player() instanceof ServerPlayer player) {
                                // The seven personality values are packed into
                                // MindPersonalityProfile in the record's order; the style traits,
                                // the advanced script, the parsed reply colour and the revision go
                                // to mutate beside it.
                                answerPersonality(player, payload.mindUuid(), MindPersonalityService.mutate(player,
                                        parseUuid(payload.mindUuid()),
                                        new MindPersonalityProfile(payload.yandere(), payload.tsundere(),
                                                payload.aloof(), payload.gentle(), payload.sharpTongue(),
                                                payload.dominant(), payload.fungalTone()),
                                        payload.styleTraits(), payload.advancedScript(),
                                        MindReplyColorRules.parseOverride(payload.replyColor()),
                                        payload.expectedRevision()));
                            }
                        }));
        registrar.playToServer(MindPersonalityPayloads.ResetMindPersonalityPayload.TYPE,
                MindPersonalityPayloads.ResetMindPersonalityPayload.STREAM_CODEC, (payload, context) ->
                        context.enqueueWork(() -> {
                            if (context.player() instanceof ServerPlayer player) {
                                // Reset, legacy import and legacy dismissal all answer through
                                // answerPersonality, so the result-then-state order is the same
                                // for every mutation.
                                answerPersonality(player, payload.mindUuid(), MindPersonalityService.reset(player,
                                        parseUuid(payload.mindUuid()), payload.expectedRevision()));
                            }
                        }));
        registrar.playToServer(MindPersonalityPayloads.ImportLegacyPersonalityPayload.TYPE,
                MindPersonalityPayloads.ImportLegacyPersonalityPayload.STREAM_CODEC, (payload, context) ->
                        context.enqueueWork(() -> {
                            if (context.player() instanceof ServerPlayer player) {
                                answerPersonality(player, payload.mindUuid(), MindPersonalityService.importLegacy(player,
                                        parseUuid(payload.mindUuid()), payload.expectedRevision()));
                            }
                        }));
        registrar.playToServer(MindPersonalityPayloads.DismissLegacyPersonalityPayload.TYPE,
                MindPersonalityPayloads.DismissLegacyPersonalityPayload.STREAM_CODEC, (payload, context) ->
                        context.enqueueWork(() -> {
                            if (context.player() instanceof ServerPlayer player) {
                                answerPersonality(player, payload.mindUuid(), MindPersonalityService.dismissLegacy(player,
                                        parseUuid(payload.mindUuid()), payload.expectedRevision()));
                            }
                        }));
        registrar.playToClient(MindPersonalityPayloads.SyncMindPersonalityPayload.TYPE,
                MindPersonalityPayloads.SyncMindPersonalityPayload.STREAM_CODEC, (payload, context) ->
                        context.enqueueWork(() -> ClientPayloadHandlers.syncPersonality(payload)));
        registrar.playToClient(MindPersonalityPayloads.MindPersonalityResultPayload.TYPE,
                MindPersonalityPayloads.MindPersonalityResultPayload.STREAM_CODEC, (payload, context) ->
                        context.enqueueWork(() -> ClientPayloadHandlers.personalityResult(payload)));
    }

    /**
     * The result goes first. Only a success is followed by the new state: after a failure the
     * screen shows the reason and asks again itself where it needs to.
     */
    private static void answerPersonality(ServerPlayer player, String mindUuid, MindPersonalityMutationResult result) {
        // Only the OK reason counts as success; every other reason is sent as a failure with its
        // enum name.
        boolean success = result.reason() == MindPersonalityMutationResult.Reason.OK;
        PacketDistributor.sendToPlayer(player, new MindPersonalityPayloads.MindPersonalityResultPayload(
                mindUuid, success, result.reason().name()));
        // The snapshot is converted even on failure, but then not sent.
        MindPersonalityPayloads.SyncMindPersonalityPayload sync = MindPersonalityPayloads.fromSnapshot(result.snapshot());
        if (success && sync != null) {
            PacketDistributor.sendToPlayer(player, sync);
        }
    }

    // ---- server handlers ----

    /**
     * The U key: enabled turns the HUD highlight of the player's active mind on or off. mindUuid
     * names the mind the client showed until now; if it is no longer the active one its highlight
     * is taken away. The HUD gets fresh stats either way.
     */
    private static void toggleGlow(ServerPlayer player, ToggleGlowPayload payload) {
        // Trace: the client showed mind A, the active mind is now B, this player highlights A and
        // sends enabled. The first block drops A from the map and unlights its body; the second
        // puts B, finds no old entry, and lights B's body.
        UUID active = MindIdentityManager.resolveActiveMind(player);
        UUID previous = parseUuid(payload.mindUuid());
        // previous must equal this player's own entry, so a UUID the client sends cannot unlight a
        // mind this player does not highlight.
        if (previous != null && !previous.equals(active) && previous.equals(GLOWING.get(player.m_20148_()))) {
            GLOWING.remove(player.m_20148_());
            setGlowing(player.f_8924_, previous, false);
        }
        // An enabled request without an active mind matches neither branch and leaves an existing
        // entry as it was.
        if (payload.enabled() && active != null) {
            // put returns the replaced mind; it is unlit only after the map no longer holds it for
            // this player.
            UUID old = GLOWING.put(player.m_20148_(), active);
            if (old != null && !old.equals(active)) {
                setGlowing(player.f_8924_, old, false);
            }
            setGlowing(player.f_8924_, active, true);
        } else if (!payload.enabled()) {
            UUID old = GLOWING.remove(player.m_20148_());
            if (old != null) {
                setGlowing(player.f_8924_, old, false);
            }
        }
        // Sent whatever changed, so the HUD always shows the state after the toggle.
        PacketDistributor.sendToPlayer(player, stats(player));
    }

    /** A body stops glowing only when no other player's HUD still highlights its mind. */
    private static void setGlowing(MinecraftServer server, UUID mindId, boolean glowing) {
        // Callers must update GLOWING before unlighting: an entry still present counts as a
        // highlight by some player, and the body would stay lit.
        if (!glowing && GLOWING.containsValue(mindId)) {
            return;
        }
        // loadedBodies scans every entity of every level on each call. A mind without a loaded
        // live body is left alone; while its highlight stays in the map, onServerTick lights a
        // body once one is loaded.
        Entity body = loadedBodies(server).get(mindId);
        // The flag is written only when it differs.
        if (body != null && body.m_142038_() != glowing) {
            body.m_146915_(glowing);
        }
    }

    private static void connectMind(ServerPlayer player, UUID mindId) {
        // A null id is refused before bind is asked.
        if (mindId != null && MindIdentityManager.bind(player, mindId)) {
            player.m_213846_(Component.m_237113_("§a[系统] 已连接到 " + MindIdentityManager.getDisplayName(player.f_8924_, mindId)
                    + "（#" + MindIdentityManager.shortId(mindId) + "）。后续对话和愿望都由它处理。"));
        } else {
            player.m_213846_(Component.m_237113_("§c[系统] 无法连接这个心智：它未加载、已归档或已永久死亡。"));
        }
        // Stats and the list are sent after success or failure, so the HUD and the monitor show
        // the binding as it now stands.
        PacketDistributor.sendToPlayer(player, stats(player));
        sendMindList(player);
    }

    private static void recallMindGirl(ServerPlayer player, UUID mindId) {
        MindGirlRecallResult result = MindGirlRecallService.recallAuthorized(player, mindId);
        // A switch expression over the result enum with no default, so a new result constant needs
        // a message here before this compiles.
        player.m_213846_(Component.m_237113_(switch (result) {
            case SUCCESS -> "§d[心智] 我回来了，就在你身边。";
            case NOT_AUTHORIZED -> "§c[系统] 你无权召回这个心智娘。";
            case NOT_AVAILABLE -> "§c[系统] 这个心智娘现在无法召回：她未加载、正在休眠或正在恢复。";
            case NO_SAFE_POSITION -> "§c[系统] 你身边没有能让她安全落脚的位置。";
        }));
        sendMindList(player);
    }

    /** Same rules as the monitor's rename button: 1 to 32 characters, a mind the player may manage. */
    private static void renameMind(ServerPlayer player, UUID mindId, String rawName) {
        // Trimmed first, so "  ab  " counts as two characters and a name of spaces alone is
        // rejected as empty.
        String name = rawName == null ? "" : rawName.trim();
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(player.f_8924_.m_129783_());
        // The length check repeats the codec cap; canView and renameable both have to pass as
        // well.
        if (mindId == null || name.isEmpty() || name.length() > MAX_MIND_NAME
                || !MindAIProfilePermissionService.canView(player, mindId)
                || !renameable(player, mindId, hive, multi)) {
            player.m_213846_(Component.m_237113_("§c[系统] 无法修改这个心智的名字。"));
        } else {
            // Only the hive's name record changes.
            hive.setMindName(mindId, name);
            player.m_213846_(Component.m_237113_("§a[系统] 心智已命名为“" + name + "”。"));
        }
        PacketDistributor.sendToPlayer(player, stats(player));
        sendMindList(player);
    }

    /** Only an archived mind's record can be deleted, by an operator or its favoured player. */
    private static void deleteMind(ServerPlayer player, UUID mindId) {
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        // A null id short-circuits before the archive lookup; an archived mind still needs the
        // favoured-or-operator rule.
        boolean allowed = mindId != null && MultiMindWorldData.get(player.f_8924_.m_129783_()).isArchived(mindId)
                && favoredOrOperator(player, mindId, hive);
        // The name is read before the purge, which may remove it with the rest of the record.
        String name = allowed ? hive.getMindName(mindId) : "";
        // A refused request and a purge that returns false give the same failure message.
        if (allowed && MindDataPurgeService.purgeArchivedMind(player.m_284548_(), mindId)) {
            player.m_213846_(Component.m_237113_("§a[系统] 已删除心智档案“" + name + "”。"));
        } else {
            player.m_213846_(Component.m_237113_("§c[系统] 无法删除这份心智档案。"));
        }
        sendMindList(player);
    }

    /** Authorized like the primary-behaviour requests: a live body the player may command. */
    private static void changeCombatMode(ServerPlayer player, int entityId, int combatMode) {
        // Negative ids are dropped without a level lookup.
        if (entityId < 0) {
            return;
        }
        // Looked up only in the player's current level, so a body in another dimension is not
        // found and the request is ignored without reply.
        Entity entity = player.m_9236_().m_6815_(entityId);
        if (!(entity instanceof HumanoidMindEntity mind) || !mind.m_6084_()) {
            return;
        }
        // A body without a mind id is ignored; otherwise the mode is set only when
        // MindActionAuthority lets this player act in the world for that mind.
        UUID mindId = MindIdentityManager.peekMindId(mind);
        if (mindId != null && MindActionAuthority.canExecuteWorldActions(player, mindId)) {
            mind.setCombatMode(combatMode);
        }
    }

    // ---- stats and mind list ----

    private static SyncStatsPayload stats(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        // mindCount counts known minds that are not archived, whether they are loaded or not.
        int mindCount = 0;
        for (UUID mindId : hive.getKnownMindIds()) {
            if (!multi.isArchived(mindId)) {
                mindCount++;
            }
        }
        boolean detailed = MindIdentityManager.shouldShowIdentityDetails(server);
        int playerPoints = hive.getPlayerPoints(player.m_20148_());
        UUID active = MindIdentityManager.resolveActiveMind(player);
        // Without an active mind the HUD gets zero affection and mind nutrients, empty ids and the
        // placeholder texts.
        if (active == null) {
            return new SyncStatsPayload(0.0D, 0, playerPoints, "无可用心智", "", "", mindCount, detailed, false, "未连接");
        }
        // Human form comes from the stored metamorphosis state, not from the body type, so it
        // holds while the body is unloaded.
        boolean human = hive.getMetaState(active) == MetamorphosisManager.STATE_HUMAN;
        Entity body = loadedBodies(server).get(active);
        String position;
        // A loaded body also refreshes the remembered location, so a later request without a body
        // still has a position to report.
        if (body != null) {
            hive.rememberMindLocation(active, body);
            position = positionText(body);
        } else {
            // May be null when no location was ever remembered; the payload then shows
            // NO_POSITION.
            position = hive.getLastKnownMindPosition(active);
        }
        return new SyncStatsPayload(HivemindAIController.getAffection(player, active),
                hive.getMindInfectionPoints(active), playerPoints,
                MindIdentityManager.getContextualDisplayName(server, active, human),
                MindIdentityManager.shortId(active), active.toString(), mindCount, detailed, human,
                position == null ? NO_POSITION : position);
    }

    private static void sendMindList(ServerPlayer player) {
        MinecraftServer server = player.f_8924_;
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        UUID active = MindIdentityManager.resolveActiveMind(player);
        // Overworld game time, sent with the list as the base the client counts countdowns from.
        long now = server.m_129783_().m_46467_();
        // Scanned once and shared by every entry, not once per mind.
        Map<UUID, Entity> bodies = loadedBodies(server);

        // Known and archived ids merged without duplicates.
        Set<UUID> mindIds = new LinkedHashSet<>(hive.getKnownMindIds());
        mindIds.addAll(multi.getArchivedMindIds());
        List<MindListEntry> entries = new ArrayList<>();
        for (UUID mindId : mindIds) {
            // Minds the player may not view are left out of the list entirely.
            if (MindAIProfilePermissionService.canView(player, mindId)) {
                entries.add(entry(player, mindId, active, hive, multi, bodies.get(mindId), now));
            }
        }
        // Live minds before archived ones, then by name, so the list keeps its order between syncs.
        entries.sort(Comparator.comparing(MindListEntry::archived)
                .thenComparing(MindListEntry::name, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(MindListEntry::mindUuid));
        // Cut after sorting, so the dropped entries are the last in that order: archived minds go
        // before live ones, then the names that sort last.
        if (entries.size() > MAX_LIST_ENTRIES) {
            entries = new ArrayList<>(entries.subList(0, MAX_LIST_ENTRIES));
        }
        // A blank active id means none; the points are the player's own.
        PacketDistributor.sendToPlayer(player, new SyncMindListPayload(entries,
                active == null ? "" : active.toString(), hive.getPlayerPoints(player.m_20148_()), now));
    }

    /**
     * The status is the first matching case of the chain below, so an archived mind that is also
     * permanently dead shows ARCHIVED, and a mind in tumour recovery shows TUMOR_RECOVERY even
     * with a loaded body.
     */
    private static MindListEntry entry(ServerPlayer player, UUID mindId, UUID active, HiveWorldData hive,
                                       MultiMindWorldData multi, Entity body, long now) {
        MinecraftServer server = player.f_8924_;
        boolean archived = multi.isArchived(mindId);
        boolean permanentlyDead = hive.isPermanentlyDead(mindId);
        boolean isActive = mindId.equals(active);
        // Human here means the loaded body is a HumanoidMindEntity; any other loaded mind entity
        // reports PROTO.
        boolean human = body instanceof HumanoidMindEntity;

        String status;
        String countdownKind = "NONE";
        long countdownTarget = -1L;
        if (archived) {
            status = "ARCHIVED";
        } else if (permanentlyDead) {
            status = "PERMANENTLY_DEAD";
        } else if (hive.isMindGirlDormant(mindId)) {
            status = "DORMANT_CORE";
        } else if (hive.isNativeTumorRecovery(mindId)) {
            status = "TUMOR_RECOVERY";
            // Passed as it is: the remaining growth ticks, -1 when no tumour can be read.
            countdownTarget = MindTumorGrowthSnapshot.remainingTicks(server, mindId);
            countdownKind = countdownTarget < 0L ? "TUMOR_UNKNOWN" : "TUMOR_GROWTH";
        } else if (hive.isNativeRecoveryActive(mindId)) {
            status = "REMNANT_RECOVERY";
        } else if (body != null) {
            status = human ? "HUMAN" : "PROTO";
        } else if (hive.getRespawnAt(mindId) >= 0L) {
            status = "PENDING_RESPAWN";
            countdownKind = "RESPAWN";
            countdownTarget = hive.getRespawnAt(mindId);
        } else {
            status = "UNLOADED";
        }
        // The cocoon countdown fills only a slot no case above took, and only while the hatch tick
        // lies after the snapshot time; a mind waiting to respawn keeps its RESPAWN countdown.
        if ("NONE".equals(countdownKind) && !archived && !permanentlyDead && hive.getCocoonEntityId(mindId) != null
                && hive.getCocoonHatchTick(mindId) > now) {
            countdownKind = "COCOON";
            countdownTarget = hive.getCocoonHatchTick(mindId);
        }

        // Without an active mind the relation stays empty; a pair with no record counts as
        // NEUTRAL.
        String relation = "";
        if (isActive) {
            relation = "SELF";
        } else if (active != null) {
            MindRelationRecord record = multi.getRelation(active, mindId);
            relation = record == null ? MindRelationState.NEUTRAL.name() : record.state().name();
        }

        String locationKind;
        String dimension = "";
        int x = 0;
        int y = 0;
        int z = 0;
        String position;
        HiveWorldData.MindLocation lastKnown = hive.getLastKnownMindLocation(mindId);
        // An archived mind is located from its last-known record even when a body is loaded, and
        // that live position is not remembered.
        if (body != null && !archived) {
            hive.rememberMindLocation(mindId, body);
            locationKind = "LIVE";
            // The full dimension id goes to the client, while positionText shows only its path.
            dimension = body.m_9236_().m_46472_().m_135782_().toString();
            x = body.m_20183_().m_123341_();
            y = body.m_20183_().m_123342_();
            z = body.m_20183_().m_123343_();
            position = positionText(body);
        } else if (lastKnown != null) {
            locationKind = "LAST_KNOWN";
            dimension = lastKnown.dimension();
            x = lastKnown.x();
            y = lastKnown.y();
            z = lastKnown.z();
            position = hive.getLastKnownMindPosition(mindId);
        } else {
            locationKind = "NONE";
            position = NO_POSITION;
        }

        // connectable needs a loaded body; recallable also needs a humanoid body that is neither
        // dormant nor in remnant recovery, plus the favoured-or-operator rule recall uses.
        boolean available = !archived && !permanentlyDead;
        return new MindListEntry(mindId.toString(), hive.getMindName(mindId), MindIdentityManager.shortId(mindId),
                isActive, available && body != null,
                available && human && !hive.isMindGirlDormant(mindId) && !hive.isNativeRecoveryActive(mindId)
                        && favoredOrOperator(player, mindId, hive),
                renameable(player, mindId, hive, multi), archived, permanentlyDead,
                HivemindAIController.getAffection(player, mindId), status, relation,
                hive.getRemainingLives(mindId), hive.getMaxLives(mindId), hive.getMindInfectionPoints(mindId),
                position, locationKind, dimension, x, y, z, countdownKind, countdownTarget);
    }

    /** A mind may be renamed, unless archived, by an operator, its favoured player or a player bound to it. */
    private static boolean renameable(ServerPlayer player, UUID mindId, HiveWorldData hive, MultiMindWorldData multi) {
        // Bound here means the active mind stored for the player in the hive, not the one
        // resolveActiveMind picks.
        return !multi.isArchived(mindId)
                && (mindId.equals(hive.getActiveMind(player.m_20148_())) || favoredOrOperator(player, mindId, hive));
    }

    /** The recall rule: an operator, or the favoured player (for the primary mind: current favoured, then first master). */
    private static boolean favoredOrOperator(ServerPlayer player, UUID mindId, HiveWorldData hive) {
        // An operator, as canManagePermissions judges it, passes for every mind.
        if (MindAIProfilePermissionService.canManagePermissions(player)) {
            return true;
        }
        UUID favored = hive.getFavoredPlayer(mindId);
        // Only the primary mind falls back, first to the current favoured player and then to the
        // first master; any other mind without a favoured player is refused to non-operators.
        if (favored == null && hive.isPrimaryMind(mindId)) {
            favored = hive.getCurrentFavored();
            if (favored == null) {
                favored = hive.getFirstMaster();
            }
        }
        // A null favoured player never equals the player's UUID, so the check fails.
        return player.m_20148_().equals(favored);
    }

    /** One loaded live body per mind; a humanoid body wins over a core or tumour of the same mind. */
    private static Map<UUID, Entity> loadedBodies(MinecraftServer server) {
        // Walks every entity of every level on each call; sendMindList calls it once and shares
        // the map across all entries.
        Map<UUID, Entity> bodies = new HashMap<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!entity.m_6084_() || !MindIdentityManager.isMindEntity(entity)) {
                    continue;
                }
                UUID mindId = MindIdentityManager.peekMindId(entity);
                // The first live mind entity found is kept unless a later one is humanoid; of two
                // humanoid bodies of one mind, the one met last wins.
                if (mindId != null && (!bodies.containsKey(mindId) || entity instanceof HumanoidMindEntity)) {
                    bodies.put(mindId, entity);
                }
            }
        }
        return bodies;
    }

    private static String positionText(Entity body) {
        // Only the path of the dimension id, so a body at 10, 64, -3 in the overworld reads
        // "[overworld] X:10 Y:64 Z:-3".
        String dimension = body.m_9236_().m_46472_().m_135782_().m_135815_();
        return String.format("[%s] X:%d Y:%d Z:%d", dimension, body.m_20183_().m_123341_(),
                body.m_20183_().m_123342_(), body.m_20183_().m_123343_());
    }

    /**
     * Null, blank and malformed text all give null, so every handler needs only one null check.
     */
    private static UUID parseUuid(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // Trimmed, so a UUID with surrounding spaces still parses.
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    // ---- Forge bus ----

    private static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        // The repair is the legacy migration: run on every start it would raise each hatched girl to HUMANOID.
        if (HiveWorldData.get(server.m_129783_()).needsMindIdentityMigration()) {
            MindIdentityManager.repairLoadedMindGirlIdentities(server);
        }
        // The hive brain starts after the repair, so it sees the repaired identities.
        HiveBrain.INSTANCE.initialize(server);
    }

    /**
     * Highlights are not kept over a restart (the glowing flag would be saved with the body), and
     * crank tasks live in memory only, so they end with the server that ran them.
     */
    private static void onServerStopping(ServerStoppingEvent event) {
        // The minds are copied and the map cleared first, so containsValue no longer holds any of
        // them and setGlowing really unlights each loaded body.
        Set<UUID> minds = new LinkedHashSet<>(GLOWING.values());
        GLOWING.clear();
        for (UUID mindId : minds) {
            setGlowing(event.getServer(), mindId, false);
        }
        MindCrankTaskService.clearAll();
    }

    /**
     * The guide book once per player, and the first stats and mind list, so the HUD and the
     * monitor have data before their first request.
     */
    private static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag memory = HiveWorldData.get(player.f_8924_.m_129783_()).getPlayerMemory(player.m_20148_());
        // When the flag is not set in the player's memory, the book is given on this login.
        if (!memory.m_128471_("received_spore_guide")) {
            SporeGuideDelivery.give(player);
        }
        PacketDistributor.sendToPlayer(player, stats(player));
        sendMindList(player);
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Removed from the map first, so the unlight below is skipped only when another player
            // still highlights the same mind.
            UUID mindId = GLOWING.remove(player.m_20148_());
            if (mindId != null) {
                setGlowing(player.f_8924_, mindId, false);
            }
        }
    }

    /**
     * While a player's HUD is on, its stats are refreshed every second and the highlight follows the
     * active mind to its current body (a respawned core or a reloaded body is a new entity).
     */
    private static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs only at the end of a server tick, and not at all while nobody highlights a mind.
        if (event.phase != TickEvent.Phase.END || GLOWING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server.m_129783_().m_46467_() % HUD_REFRESH_TICKS != 0L) {
            return;
        }
        // The loop runs over a copy of the online player list.
        for (ServerPlayer player : new ArrayList<>(server.m_6846_().m_11314_())) {
            UUID shown = GLOWING.get(player.m_20148_());
            if (shown == null) {
                continue;
            }
            UUID active = MindIdentityManager.resolveActiveMind(player);
            // The active mind is gone: the entry is dropped and the old body unlit.
            if (active == null) {
                GLOWING.remove(player.m_20148_());
                setGlowing(server, shown, false);
            } else {
                // The map points at the current mind before the old one is unlit, so the old body
                // stays lit only when another player still highlights it.
                GLOWING.put(player.m_20148_(), active);
                if (!active.equals(shown)) {
                    setGlowing(server, shown, false);
                }
                // Lit again on every refresh, which catches a new body entity of the same mind.
                setGlowing(server, active, true);
            }
            // Only players with a highlight get this periodic refresh.
            PacketDistributor.sendToPlayer(player, stats(player));
        }
    }

    /**
     * Posts EntityTickEvent.Post on the server thread once for every entity whose tick finished in
     * this level tick: its tickCount (f_19797_) moved between the start and the end of the level
     * tick. A mob without AI still ticks, so it gets the event too; an entity that joined during the
     * tick waits for its first whole tick.
     */
    private static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only server levels; a client level tick leaves the map untouched.
        if (event.side != LogicalSide.SERVER || !(event.level instanceof ServerLevel level)) {
            return;
        }
        if (event.phase == TickEvent.Phase.START) {
            // Keyed by entity identity, so each entity object has its own entry however equals is
            // defined.
            Map<Entity, Integer> counts = new IdentityHashMap<>();
            for (Entity entity : level.m_8583_()) {
                counts.put(entity, entity.f_19797_);
            }
            TICK_COUNTS_AT_START.put(level, counts);
            return;
        }
        // Removed at END, so each snapshot serves exactly one level tick; without a START snapshot
        // nothing is posted.
        Map<Entity, Integer> counts = TICK_COUNTS_AT_START.remove(level);
        if (counts == null) {
            return;
        }
        List<Entity> ticked = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            Integer before = counts.get(entity);
            // Trace: an entity at 40 at START and 41 at END ticked and gets the event; one still
            // at 40 did not tick; one that joined during the tick has no snapshot and is skipped.
            // An entity removed during the tick is no longer iterated.
            if (before != null && before != entity.f_19797_) {
                ticked.add(entity);
            }
        }
        // Posted after the scan, so a listener that adds or removes entities does not disturb the
        // entity iteration.
        for (Entity entity : ticked) {
            MinecraftForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
        }
    }

    // ---- payload records ----

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> payloadType(String path) {
        // Every payload id is a resource location in the spore_ai namespace with the given path.
        return new CustomPacketPayload.Type<>(new ResourceLocation(MOD_ID, path));
    }

    /** null becomes "", and a longer text is cut to what the codec may write. */
    private static String bounded(String value, int max) {
        // Example: a 40-character text with a cap of 36 keeps its first 36 characters.
        if (value == null) {
            return "";
        }
        return value.length() <= max ? value : value.substring(0, max);
    }

    /** U key: turn the highlight of the active mind on or off; mindUuid is the mind the client showed. */
    public record ToggleGlowPayload(boolean enabled, String mindUuid) implements CustomPacketPayload {
        public static final Type<ToggleGlowPayload> TYPE = payloadType("toggle_glow");
        public static final StreamCodec<FriendlyByteBuf, ToggleGlowPayload> STREAM_CODEC =
                CustomPacketPayload.codec(ToggleGlowPayload::write, ToggleGlowPayload::new);

        public ToggleGlowPayload {
            // Bounded on construction, so write never sends more than the reader accepts.
            mindUuid = bounded(mindUuid, 36);
        }

        private ToggleGlowPayload(FriendlyByteBuf buf) {
            // Reads the fields in the order write puts them.
            this(buf.readBoolean(), buf.m_130136_(36));
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeBoolean(enabled);
            buf.m_130072_(mindUuid, 36);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** J key while riding a Spore mount manually; the server checks the ride again. */
    public record UseMountSkillPayload(int vehicleId) implements CustomPacketPayload {
        public static final Type<UseMountSkillPayload> TYPE = payloadType("use_mount_skill");
        public static final StreamCodec<FriendlyByteBuf, UseMountSkillPayload> STREAM_CODEC =
                CustomPacketPayload.codec((payload, buf) -> buf.m_130130_(payload.vehicleId()),
                        buf -> new UseMountSkillPayload(buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Asks for a SyncMindListPayload; carries nothing. */
    public record RequestMindListPayload() implements CustomPacketPayload {
        public static final Type<RequestMindListPayload> TYPE = payloadType("request_mind_list");
        /**
         * Nothing is written and nothing is read.
         */
        public static final StreamCodec<FriendlyByteBuf, RequestMindListPayload> STREAM_CODEC =
                CustomPacketPayload.codec((payload, buf) -> { }, buf -> new RequestMindListPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * One mind as a player sees it in the monitor. status is ARCHIVED, PERMANENTLY_DEAD,
     * DORMANT_CORE, TUMOR_RECOVERY, REMNANT_RECOVERY, PENDING_RESPAWN, UNLOADED, HUMAN or PROTO;
     * relationToActive is SELF, a MindRelationState name, or "" without an active mind;
     * locationKind is LIVE, LAST_KNOWN or NONE; countdownKind is NONE, RESPAWN or COCOON (an absolute
     * server tick) or TUMOR_GROWTH / TUMOR_UNKNOWN (remaining ticks, -1 unknown).
     */
    public record MindListEntry(String mindUuid, String name, String shortId, boolean active, boolean connectable,
                                boolean recallable, boolean renameable, boolean archived, boolean permanentlyDead,
                                double affection, String status, String relationToActive, int remainingLives,
                                int maxLives, int mindNutrients, String position, String locationKind,
                                String locationDimension, int locationX, int locationY, int locationZ,
                                String countdownKind, long countdownTargetTick) {
        /**
         * Every text field is made non-null and cut to its codec cap; the numbers are sent as they
         * are.
         */
        public MindListEntry {
            mindUuid = bounded(mindUuid, 36);
            name = bounded(name, MAX_NAME);
            shortId = bounded(shortId, MAX_SHORT_ID);
            status = bounded(status, MAX_KIND);
            relationToActive = bounded(relationToActive, MAX_KIND);
            position = bounded(position, MAX_POSITION);
            locationKind = bounded(locationKind, MAX_KIND);
            locationDimension = bounded(locationDimension, MAX_NAME);
            countdownKind = bounded(countdownKind, MAX_KIND);
        }

        private MindListEntry(FriendlyByteBuf buf) {
            // The read order, field by field, has to match write; a mismatch would misread every
            // field after it.
            this(buf.m_130136_(36), buf.m_130136_(MAX_NAME), buf.m_130136_(MAX_SHORT_ID), buf.readBoolean(),
                    buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                    buf.readDouble(), buf.m_130136_(MAX_KIND), buf.m_130136_(MAX_KIND), buf.m_130242_(),
                    buf.m_130242_(), buf.m_130242_(), buf.m_130136_(MAX_POSITION), buf.m_130136_(MAX_KIND),
                    buf.m_130136_(MAX_NAME), buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
                    buf.m_130136_(MAX_KIND), buf.m_130258_());
        }

        private void write(FriendlyByteBuf buf) {
            buf.m_130072_(mindUuid, 36);
            buf.m_130072_(name, MAX_NAME);
            buf.m_130072_(shortId, MAX_SHORT_ID);
            buf.writeBoolean(active);
            buf.writeBoolean(connectable);
            buf.writeBoolean(recallable);
            buf.writeBoolean(renameable);
            buf.writeBoolean(archived);
            buf.writeBoolean(permanentlyDead);
            buf.writeDouble(affection);
            buf.m_130072_(status, MAX_KIND);
            buf.m_130072_(relationToActive, MAX_KIND);
            buf.m_130130_(remainingLives);
            buf.m_130130_(maxLives);
            buf.m_130130_(mindNutrients);
            buf.m_130072_(position, MAX_POSITION);
            buf.m_130072_(locationKind, MAX_KIND);
            buf.m_130072_(locationDimension, MAX_NAME);
            buf.m_130130_(locationX);
            buf.m_130130_(locationY);
            buf.m_130130_(locationZ);
            buf.m_130072_(countdownKind, MAX_KIND);
            // Sent as a long: an absolute tick for RESPAWN and COCOON, remaining ticks for the
            // tumour kinds.
            buf.m_130103_(countdownTargetTick);
        }
    }

    /**
     * Every mind the player may view. A blank activeMindUuid means no active mind; serverGameTime is
     * the overworld time of the snapshot, from which the client counts countdowns down.
     */
    public record SyncMindListPayload(List<MindListEntry> entries, String activeMindUuid, int playerPoints,
                                      long serverGameTime) implements CustomPacketPayload {
        public static final Type<SyncMindListPayload> TYPE = payloadType("sync_mind_list");
        public static final StreamCodec<FriendlyByteBuf, SyncMindListPayload> STREAM_CODEC =
                CustomPacketPayload.codec(SyncMindListPayload::write, SyncMindListPayload::new);

        public SyncMindListPayload {
            // Cut to MAX_LIST_ENTRIES and copied into a list that cannot be changed.
            entries = entries == null ? List.of()
                    : List.copyOf(entries.subList(0, Math.min(MAX_LIST_ENTRIES, entries.size())));
            activeMindUuid = bounded(activeMindUuid, 36);
        }

        private SyncMindListPayload(FriendlyByteBuf buf) {
            this(readEntries(buf), buf.m_130136_(36), buf.m_130242_(), buf.m_130258_());
        }

        /** The count is checked before it sizes the list, so a bad count cannot force a huge allocation. */
        private static List<MindListEntry> readEntries(FriendlyByteBuf buf) {
            int count = buf.m_130242_();
            // A count of 0 gives an empty list; a negative count or one above 256 throws a
            // DecoderException before any entry is read.
            if (count < 0 || count > MAX_LIST_ENTRIES) {
                throw new DecoderException("Mind list size out of range: " + count);
            }
            List<MindListEntry> entries = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                entries.add(new MindListEntry(buf));
            }
            return entries;
        }

        private void write(FriendlyByteBuf buf) {
            // The count is written first, so readEntries can check it before reading any entry.
            buf.m_130130_(entries.size());
            for (MindListEntry entry : entries) {
                entry.write(buf);
            }
            buf.m_130072_(activeMindUuid, 36);
            buf.m_130130_(playerPoints);
            buf.m_130103_(serverGameTime);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The HUD's data: affection with the active mind, its nutrients, the player's own nutrients,
     * its name and short id, its UUID, the number of minds, whether identities are shown in
     * detail, whether it has a human body and where it is.
     */
    public record SyncStatsPayload(double affection, int hivePoints, int playerPoints, String mindName, String shortId,
                                   String mindUuid, int mindCount, boolean detailedIdentity, boolean humanForm,
                                   String targetPos) implements CustomPacketPayload {
        public static final Type<SyncStatsPayload> TYPE = payloadType("sync_stats");
        public static final StreamCodec<FriendlyByteBuf, SyncStatsPayload> STREAM_CODEC =
                CustomPacketPayload.codec(SyncStatsPayload::write, SyncStatsPayload::new);

        public SyncStatsPayload {
            // Bounded on construction like the other records, so every string fits its read cap.
            mindName = bounded(mindName, MAX_NAME);
            shortId = bounded(shortId, MAX_SHORT_ID);
            mindUuid = bounded(mindUuid, 36);
            targetPos = bounded(targetPos, MAX_POSITION);
        }

        private SyncStatsPayload(FriendlyByteBuf buf) {
            // Reads the ten fields in the order write puts them.
            this(buf.readDouble(), buf.m_130242_(), buf.m_130242_(), buf.m_130136_(MAX_NAME),
                    buf.m_130136_(MAX_SHORT_ID), buf.m_130136_(36), buf.m_130242_(), buf.readBoolean(),
                    buf.readBoolean(), buf.m_130136_(MAX_POSITION));
        }

        private void write(FriendlyByteBuf buf) {
            buf.writeDouble(affection);
            buf.m_130130_(hivePoints);
            buf.m_130130_(playerPoints);
            buf.m_130072_(mindName, MAX_NAME);
            buf.m_130072_(shortId, MAX_SHORT_ID);
            buf.m_130072_(mindUuid, 36);
            buf.m_130130_(mindCount);
            buf.writeBoolean(detailedIdentity);
            buf.writeBoolean(humanForm);
            buf.m_130072_(targetPos, MAX_POSITION);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A manual ride started or ended; riderId is -1 after a dismount. */
    public record SyncMountPayload(int vehicleId, int riderId, boolean mounted) implements CustomPacketPayload {
        public static final Type<SyncMountPayload> TYPE = payloadType("sync_mount");
        public static final StreamCodec<FriendlyByteBuf, SyncMountPayload> STREAM_CODEC =
                CustomPacketPayload.codec((payload, buf) -> {
                    // Written in field order; the reader takes the same three values back in that
                    // order.
                    buf.m_130130_(payload.vehicleId());
                    buf.m_130130_(payload.riderId());
                    buf.writeBoolean(payload.mounted());
                }, buf -> new SyncMountPayload(buf.m_130242_(), buf.m_130242_(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The monitor's "connect" button; the server decides. */
    public record ConnectMindPayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<ConnectMindPayload> TYPE = payloadType("connect_mind");
        public static final StreamCodec<FriendlyByteBuf, ConnectMindPayload> STREAM_CODEC =
                CustomPacketPayload.codec((payload, buf) -> buf.m_130072_(payload.mindUuid(), 36),
                        buf -> new ConnectMindPayload(buf.m_130136_(36)));

        public ConnectMindPayload {
            mindUuid = bounded(mindUuid, 36);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The monitor's "recall" button: bring the mind girl next to the player. */
    public record RecallMindGirlPayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<RecallMindGirlPayload> TYPE = payloadType("recall_mind_girl");
        public static final StreamCodec<FriendlyByteBuf, RecallMindGirlPayload> STREAM_CODEC =
                CustomPacketPayload.codec((payload, buf) -> buf.m_130072_(payload.mindUuid(), 36),
                        buf -> new RecallMindGirlPayload(buf.m_130136_(36)));

        public RecallMindGirlPayload {
            mindUuid = bounded(mindUuid, 36);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The client started tracking a mind's position; answered with a fresh mind list. */
    public record StartMindTrackingPayload(String mindUuid) implements CustomPacketPayload {
        public static final Type<StartMindTrackingPayload> TYPE = payloadType("start_mind_tracking");
        public static final StreamCodec<FriendlyByteBuf, StartMindTrackingPayload> STREAM_CODEC =
                CustomPacketPayload.codec((payload, buf) -> buf.m_130072_(payload.mindUuid(), 36),
                        buf -> new StartMindTrackingPayload(buf.m_130136_(36)));

        public StartMindTrackingPayload {
            mindUuid = bounded(mindUuid, 36);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A new name (1 to 32 characters) for a mind. */
    public record RenameMindPayload(String mindUuid, String name) implements CustomPacketPayload {
        public static final Type<RenameMindPayload> TYPE = payloadType("rename_mind");
        public static final StreamCodec<FriendlyByteBuf, RenameMindPayload> STREAM_CODEC =
                CustomPacketPayload.codec((payload, buf) -> {
                    buf.m_130072_(payload.mindUuid(), 36);
                    // The name uses the same 32-character cap as the rename rule.
                    buf.m_130072_(payload.name(), MAX_MIND_NAME);
                }, buf -> new RenameMindPayload(buf.m_130136_(36), buf.m_130136_(MAX_MIND_NAME)));

        public RenameMindPayload {
            mindUuid = bounded(mindUuid, 36);
            name = bounded(name, MAX_MIND_NAME);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Deletes an archived mind's record; only a confirmed request is acted on. */
    public record DeleteMindPayload(String mindUuid, boolean confirmed) implements CustomPacketPayload {
        public static final Type<DeleteMindPayload> TYPE = payloadType("delete_mind");
        public static final StreamCodec<FriendlyByteBuf, DeleteMindPayload> STREAM_CODEC =
                CustomPacketPayload.codec((payload, buf) -> {
                    buf.m_130072_(payload.mindUuid(), 36);
                    buf.writeBoolean(payload.confirmed());
                }, buf -> new DeleteMindPayload(buf.m_130136_(36), buf.readBoolean()));

        public DeleteMindPayload {
            mindUuid = bounded(mindUuid, 36);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Combat mode 0..3 of a mind girl (passive, self-defence, guard, aggressive). */
    public record ChangeCombatModePayload(int entityId, int combatMode) implements CustomPacketPayload {
        public static final Type<ChangeCombatModePayload> TYPE = payloadType("change_combat_mode");
        public static final StreamCodec<FriendlyByteBuf, ChangeCombatModePayload> STREAM_CODEC =
                CustomPacketPayload.codec((payload, buf) -> {
                    buf.m_130130_(payload.entityId());
                    buf.m_130130_(payload.combatMode());
                }, buf -> new ChangeCombatModePayload(buf.m_130242_(), buf.m_130242_()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Plays the hive-totem animation on the client; carries nothing. */
    public record TriggerAnimationPayload() implements CustomPacketPayload {
        public static final Type<TriggerAnimationPayload> TYPE = payloadType("trigger_animation");
        public static final StreamCodec<FriendlyByteBuf, TriggerAnimationPayload> STREAM_CODEC =
                CustomPacketPayload.codec((payload, buf) -> { }, buf -> new TriggerAnimationPayload());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
