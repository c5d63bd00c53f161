/*
 * Lets optional Yes Steve Model (YSM) character models stand in for several Spore "calamity" mobs
 * on the client, reaching YSM only through reflected handles resolved once for an exact mod
 * version. Network handlers (verfallAction, gazenAction, hindenburgAction, stahlCombat, melee,
 * burrow) check that the entity id, UUID and type agree, then record timestamped events in maps on
 * the single active instance. render picks a model name for the mob and keeps a hidden
 * RemotePlayer proxy mirroring it. It turns pending events and per-entity state into named YSM
 * animations, then draws the proxy in place of the mob. visualTick expires old events, drops state
 * for entities without an entry, and counts projectiles fired by tracked mobs; clear() wipes
 * everything on logout or level change.
 */
package com.sx.sporeaimod;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;
import com.sx.sporeaimod.network.PacketDistributor;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Native callable surface for Yes Steve Model's standalone character renderer.
 *
 * <p>YSM is optional at build time. It is thus addressed through an exact
 * contracted version and a narrow reflection boundary.</p>
 */
@Mod.EventBusSubscriber(modid = "spore_ai", value = Dist.CLIENT)
public final class NativeYsmCalamityBridge {
    /**
     * The one instance that every static entry point works through; each new instance clears the
     * old one and replaces it, and a null value makes every static method return early or report
     * false.
     */
    private static NativeYsmCalamityBridge active;
    /**
     * Status text returned by status(); the constructor sets it once the YSM version is known, and
     * render sets it on every outcome, so it reflects the most recent attempt.
     */
    private static String availability = "未安装 YSM 2.6.5";
    /**
     * Reflected handle whose result is cast to a Map and used only through its keys as available
     * model names; it stays null unless the constructor's reflection reaches it, so models()
     * returns an empty list.
     */
    private static Method catalog;

    /**
     * Holds the UUID of a Verfall drawn between beginVerfall and endVerfall (krakenRendered does
     * the same for the Kraken pair), so renderCalamity cancels the entity's normal render instead
     * of drawing it a second time.
     */
    private static UUID verfallRendered;
    private static UUID krakenRendered;

    /** Per-entity Verfall animation state. */
    private final Map<UUID, VerfallYsmState> verfallStates = new HashMap<>();
    /** Pending Verfall attack events; events within two ticks are merged. */
    private final Map<UUID, GazenEvent> verfallEvents = new HashMap<>();

    /**
     * Checks the packet before queueing: actions outside 1..7, an unknown id, a UUID that does not
     * match the entity, or a type other than spore:verfall are dropped. Actions arriving within
     * two ticks are ORed together: action 1 at tick 100 then action 4 at tick 102 store 5, while 4
     * at tick 103 replaces the 1 and stores 4.
     */
    public static void verfallAction(int id, UUID mind, int action) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (active == null || minecraft.f_91073_ == null || action < 1 || action > 7) return;
        Entity source = minecraft.f_91073_.m_6815_(id);
        if (source == null || !source.m_20148_().equals(mind)
                || !type(source).equals("spore:verfall")) return;
        long tick = minecraft.f_91073_.m_46467_();
        GazenEvent previous = active.verfallEvents.get(mind);
        int merged = previous != null && tick - previous.tick() <= 2
                ? previous.action() | action : action;
        active.verfallEvents.put(mind, new GazenEvent(tick, merged));
    }
    /**
     * Per-entity animation trackers keyed by the source UUID; render creates them lazily, and
     * visualTick drops each one whose UUID no longer has an entry.
     */
    private final Map<UUID, HohlfresserYsmState> hohlStates = new HashMap<>();
    private final Map<UUID, LeviathanYsmState> leviStates = new HashMap<>();
    private final Map<UUID, KrakenYsmState> krakenStates = new HashMap<>();

    /**
     * Clears the marker first, so a failed render never leaves an older UUID marked; only a render
     * that returns true marks the source for the rest of the caller's draw.
     */
    public static boolean beginKraken(LivingEntity source, float entityYaw,
            float partialTick, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        krakenRendered = null;
        boolean rendered = active != null
                && active.render(source, entityYaw, partialTick, poseStack, buffer, packedLight);
        if (rendered) krakenRendered = source.m_20148_();
        return rendered;
    }

    /**
     * Must follow beginKraken once the caller is done; otherwise renderCalamity would keep
     * cancelling this entity's normal render.
     */
    public static void endKraken() {
        krakenRendered = null;
    }

    /**
     * Shared by Gazenbreacher, Hindenburg and Verfall events: the tick the packet arrived and its
     * action code, whose age is later handed to the state helpers.
     */
    private record GazenEvent(long tick, int action) {}
    private final Map<UUID, GazenEvent> gazenEvents = new HashMap<>();
    private final Map<UUID, GazenEvent> hindenEvents = new HashMap<>();
    /**
     * An action is accepted only if GazenYsmState.action yields a non-empty name for it at age
     * zero; a newer event overwrites an older unplayed one rather than merging with it.
     */
    public static void gazenAction(int id, UUID mind, int action) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (active == null || minecraft.f_91073_ == null
                || GazenYsmState.action(action, 0).isEmpty()) return;
        Entity source = minecraft.f_91073_.m_6815_(id);
        if (source == null || !source.m_20148_().equals(mind)
                || !type(source).equals("spore:gazenbreacher")) return;
        active.gazenEvents.put(mind, new GazenEvent(minecraft.f_91073_.m_46467_(), action));
    }

    /**
     * Action 3 opens a charge window until tick + 85 (arriving at tick 1000, it lasts through tick
     * 1085); any other valid action closes the window. While it is open, render suppresses the
     * melee, hurt and shot animations for this entity.
     */
    public static void hindenburgAction(int id, UUID mind, int action) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (active == null || minecraft.f_91073_ == null
                || HindenburgYsmState.action(action, 0).isEmpty()) return;
        Entity source = minecraft.f_91073_.m_6815_(id);
        if (source == null || !source.m_20148_().equals(mind)
                || !type(source).equals("spore:hindenburg")) return;
        long tick = minecraft.f_91073_.m_46467_();
        active.hindenEvents.put(mind, new GazenEvent(tick, action));
        if (action == 3) active.hindenCharge.put(mind, tick + 85);
        else active.hindenCharge.remove(mind);
    }
    /**
     * Tick of the latest melee packet, removed by render when consumed or by visualTick after ten
     * ticks.
     */
    private final Map<UUID, Long> meleeEvents = new HashMap<>();
    /**
     * Value of f_20916_ seen on the previous render of each entity; a rise since then triggers the
     * "extra2" animation.
     */
    private final Map<UUID, Integer> hurtFrames = new HashMap<>();
    /**
     * Last tick of each Hindenburg charge window; visualTick removes an entry once that tick has
     * passed.
     */
    private final Map<UUID, Long> hindenCharge = new HashMap<>();
    private final Map<UUID, StahlYsmState> stahlStates = new HashMap<>();
    /**
     * Whether a Stahl was reported engaged and when; render passes the age to
     * StahlCombatPoseRules, and the periodic prune drops snapshots older than 30 ticks.
     */
    private record StahlCombatSnapshot(long tick, boolean engaged) {}
    private final Map<UUID, StahlCombatSnapshot> stahlCombatSnapshots = new HashMap<>();

    /**
     * Records the newest engaged flag for a matching spore:stahl; an earlier snapshot is simply
     * replaced.
     */
    public static void stahlCombat(int id, UUID mind, boolean engaged) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (active == null || minecraft.f_91073_ == null) return;
        Entity source = minecraft.f_91073_.m_6815_(id);
        if (source == null || !source.m_20148_().equals(mind) || !type(source).equals("spore:stahl")) return;
        active.stahlCombatSnapshots.put(mind,
                new StahlCombatSnapshot(minecraft.f_91073_.m_46467_(), engaged));
    }

    /**
     * Only the listed calamity types are recorded, and only the tick is kept, so several packets
     * within a tick collapse into one melee event.
     */
    public static void melee(int id, UUID mind) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (active == null || minecraft.f_91073_ == null) return;
        Entity source = minecraft.f_91073_.m_6815_(id);
        if (source == null || !source.m_20148_().equals(mind)) return;
        if (!Set.of("spore:verfall", "spore:hindenburg", "spore:sieger", "spore:howitzer",
                "spore:hohlfresser", "spore:gazenbreacher", "spore:kraken", "spore:grakensenker")
                .contains(BuiltInRegistries.f_256780_.m_7981_(source.m_6095_()).toString())) return;
        active.meleeEvents.put(mind, minecraft.f_91073_.m_46467_());
    }

    /**
     * The snapshot overrides the entity's own underground flag in render for 60 ticks, which
     * covers the delay before synchronised entity data catches up.
     */
    public static void burrow(int id, UUID mind, boolean underground) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (active == null || minecraft.f_91073_ == null) return;
        Entity source = minecraft.f_91073_.m_6815_(id);
        if (source == null || !source.m_20148_().equals(mind)
                || !type(source).equals("spore:hohlfresser")) return;
        active.burrowSnapshots.put(mind,
                new BurrowSnapshot(minecraft.f_91073_.m_46467_(), underground));
    }
    private record BurrowSnapshot(long tick, boolean underground) {}
    private final Map<UUID, BurrowSnapshot> burrowSnapshots = new HashMap<>();

    /**
     * Non-String keys are skipped, each id gets a "ysm:" prefix and the list is sorted; any
     * reflective or runtime failure yields an empty list instead of an exception.
     */
    public static List<String> models() {
        if (catalog == null) return List.of();
        try {
            return ((Map<?, ?>) catalog.invoke(null)).keySet().stream()
                    .filter(String.class::isInstance)
                    .map(id -> "ysm:" + id).sorted().toList();
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return List.of();
        }
    }
    public static String status() { return availability; }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    /**
     * Disposes YSM state and empties every map, but leaves the reflected handles and the failed
     * flag as they are.
     */
    public static void reset() {
        if (active != null) active.clear();
    }

    /**
     * Runs once per client tick in the END phase. A new level object clears all state first,
     * because entity ids and UUIDs from the old level are meaningless. Event maps expire after 10
     * ticks, burrow snapshots after 60 and seen projectiles after 40, while per-entity state maps
     * are trimmed to entities that still have an entry.
     */
    @SubscribeEvent
    public static void visualTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (active == null || minecraft.f_91073_ == null) return;
        if (active.level != minecraft.f_91073_) {
            active.clear();
            active.level = minecraft.f_91073_;
        }
        // Every 20 ticks of the local player's age, a manual rider reports the ridden entity's id,
        // UUID and calamityReady result to the server.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.f_19797_ % 20 == 0
                && minecraft.f_91074_.m_20202_() instanceof LivingEntity living
                && SporeRideManager.isManualRider(living, minecraft.f_91074_)) {
            PacketDistributor.sendToServer(
                    new CalamitySeatPayloads.Seat(
                    living.m_19879_(), living.m_20148_(), calamityReady(living)));
        }
        long tick = minecraft.f_91073_.m_46467_();
        active.verfallEvents.entrySet().removeIf(entry -> tick - entry.getValue().tick() > 10);
        active.verfallStates.keySet().removeIf(id -> !active.entries.containsKey(id));
        active.hindenEvents.entrySet().removeIf(entry -> tick - entry.getValue().tick() > 10);
        active.hindenCharge.entrySet().removeIf(entry -> entry.getValue() < tick);
        active.gazenEvents.entrySet().removeIf(entry -> tick - entry.getValue().tick() > 10);
        active.meleeEvents.entrySet().removeIf(entry -> tick - entry.getValue() > 10);
        active.hurtFrames.keySet().removeIf(id -> !active.entries.containsKey(id));
        active.burrowSnapshots.entrySet().removeIf(entry -> tick - entry.getValue().tick() > 60);
        active.hohlStates.keySet().removeIf(id -> !active.entries.containsKey(id));
        active.leviStates.keySet().removeIf(id -> !active.entries.containsKey(id));
        active.krakenStates.keySet().removeIf(id -> !active.entries.containsKey(id));
        active.stahlStates.keySet().removeIf(id -> !active.entries.containsKey(id));
        active.projectiles.entrySet().removeIf(entry -> tick - entry.getValue() > 40);
        active.shots.keySet().removeIf(id -> !active.entries.containsKey(id));
        // Looks only at Spore-namespace projectiles at most 20 ticks old, credits each one to its
        // owner once, and feeds its tick to that owner's SiegerShotWindow.
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (!(entity instanceof Projectile projectile) || entity.f_19797_ > 20) continue;
            ResourceLocation projectileType = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            if (!projectileType.m_135827_().equals("spore")) continue;
            Entity owner = projectile.m_19749_();
            // A harpoon may report no owner through the standard call, so its own getOwnerById is
            // tried by reflection; any reflective failure leaves the owner null and the projectile
            // is skipped.
            if (owner == null && entity.getClass().getName().equals(
                    "com.Harbinger.Spore.Sentities.Projectile.HarpoonProjectile")) {
                try {
                    owner = (Entity) entity.getClass().getMethod("getOwnerById").invoke(entity);
                } catch (ReflectiveOperationException ignored) {
                }
            }
            if (owner == null) continue;
            String ownerType = BuiltInRegistries.f_256780_.m_7981_(owner.m_6095_()).toString();
            if (!CalamityShotSource.matches(ownerType, entity.getClass().getName())) continue;
            // The projectile is marked as seen before the owner's entry is checked, so one
            // observed while its owner has no entry is not counted again during the next 40 ticks.
            if (active.projectiles.putIfAbsent(entity.m_20148_(), tick) != null
                    || !active.entries.containsKey(owner.m_20148_())) continue;
            active.shots.computeIfAbsent(owner.m_20148_(), ignored ->
                    new SiegerShotWindow()).observe(tick);
        }
    }

    /**
     * One YSM-rendered entity: its proxy, the YSM state object taken from the proxy, the entity's
     * int id (to catch a UUID now held by a different id) and the model name selected for it.
     */
    private record Entry(Proxy player, Object state, int entityId, String model) {}

    private final Map<UUID, Entry> entries = new HashMap<>();
    /**
     * Projectile UUID to the tick it was first seen, so each projectile is counted once.
     */
    private final Map<UUID, Long> projectiles = new HashMap<>();
    /**
     * Shot windows per owner UUID, filled by visualTick and consumed by render.
     */
    private final Map<UUID, SiegerShotWindow> shots = new HashMap<>();
    /**
     * Reflected YSM objects; all stay null unless the constructor's reflection completes, and
     * render checks only renderer and failed before using them.
     */
    private Object renderer;
    private Capability<?> attachment;
    private Method select;
    private Method ready;
    private Method draw;
    private Method refresh;
    private Method loaded;
    private Method dispose;
    private Method playExtra;
    private Method stopExtra;
    private Method extraPlaying;
    private Method extraName;
    private Method extraStage;
    /**
     * A value read from YSM that render passes to extraStage; the result is compared with
     * extraStopped to decide whether the current extra animation has stopped.
     */
    private String extraController;
    private Object extraStopped;
    /**
     * Set on any reflection or render failure and never cleared, so this instance falls back to
     * the original renderer until it is replaced.
     */
    private boolean failed;
    /**
     * Ensures the successful-render diagnostic is logged only once per instance.
     */
    private boolean reported;
    /**
     * Level that the entries belong to, compared by identity; clear() sets it to null, so the next
     * tick or render adopts the current level afresh.
     */
    private Object level;
    private final EntityRendererProvider.Context context;
    /**
     * f_19797_ of the source that triggered the last prune; it holds one rendered entity's tick
     * count, not a global clock.
     */
    private int lastPrune;

    public static void initialize(EntityRendererProvider.Context context) {
        new NativeYsmCalamityBridge(context);
    }

    /**
     * Installs itself as active before any check, so even without YSM the old instance is cleared
     * and the static handlers find an instance. An absent mod leaves availability unchanged, and
     * only the exact version string is accepted. A failure partway through sets failed, leaving
     * any handles resolved up to that point.
     */
    public NativeYsmCalamityBridge(EntityRendererProvider.Context context) {
        this.context = context;
        if (active != null) active.clear();
        active = this;

        Optional<? extends ModContainer> container = ModList.get().getModContainerById("yes_steve_model");
        if (container.isEmpty()) return;
        if (!"2.6.5-forge+mc1.20.1".equals(
                container.get().getModInfo().getVersion().toString())) {
            availability = "当前仅适配 YSM 2.6.5 / Forge 1.20.1";
            return;
        }

        try {
            Class<?> model = Class.forName("com.elfmcys.yesstevemodel."
                    + "o0OOO0o0o0OOo000oO00o00O");
            attachment = (Capability<?>) Class.forName("com.elfmcys."
                    + "yesstevemodel.O0OooOo0oOOoOoOoOooO000o")
                    .getField("Oo0Oo0o00O00Oo0OOoOOoooo").get(null);
            select = model.getMethod("Oo0Oo0o00O00Oo0OOoOOoooo", String.class, String.class);
            ready = model.getMethod("o0ooooOo0o000OOo0oO00OoO");
            refresh = model.getMethod("oOo0o0000OOOO0OooooO00oo");
            loaded = model.getMethod("oOOo0Ooo0oOoo0O0OOOOo0oo");
            playExtra = model.getMethod("oo0OoO00oOoo000O0000o0oo", String.class);
            stopExtra = model.getMethod("oo00O0OoO0o00000O0o000oo");
            extraPlaying = model.getMethod("O0OooOo0oOOoOoOoOooO000o");
            extraName = model.getMethod("OOOoOOo0oO00O0OoOO0oO00O");
            extraStage = model.getMethod("Oo00o0OooOOo0ooOoo0oO0o0", String.class);
            extraController = (String) Class.forName("com.elfmcys.yesstevemodel."
                    + "o00oOOo0o0ooOo0oO0o00Ooo")
                    .getField("Oo0Oo0o00O00Oo0OOoOOoooo").get(null);
            // Reads a static field of the type that extraStage returns; this is the stage value
            // that means the extra animation has stopped.
            extraStopped = extraStage.getReturnType().getField("Oo0Oo0o00O00Oo0OOoOOoooo").get(null);
            dispose = model.getMethod("Ooo0O0000OO0OOO0o0Oo0oOO");
            catalog = Class.forName("com.elfmcys.yesstevemodel.o0OooO00ooo0OO000O0OoOoO")
                    .getMethod("o0OOooo0o0OO00OoOOOo0o0O");
            Class<?> rendererType = Class.forName("com.elfmcys.yesstevemodel."
                    + "o0ooO0o0ooo000OOO0o0oo0o");
            // One YSM renderer built from the entity renderer context is shared by every proxy.
            renderer = rendererType.getConstructor(EntityRendererProvider.Context.class).newInstance(context);
            draw = rendererType.getMethod("Oo0Oo0o00O00Oo0OOoOOoooo",
                    Player.class, float.class, float.class, PoseStack.class,
                    MultiBufferSource.class, int.class);
            availability = "YSM 已接入；等待模型同步";
        } catch (ReflectiveOperationException | LinkageError exception) {
            failed = true;
            LogUtils.getLogger().warn("NATIVE_CALAMITY unavailable; original renderer retained", exception);
        }
    }

    /**
     * Each YSM state is disposed before entries are dropped; after that, entries no longer reach
     * the states to dispose them. Client head seats are reset at the same time, and clearing level
     * makes the next caller re-adopt the current level.
     */
    private void clear() {
        stahlCombatSnapshots.clear();
        SporeRideManager.clearClientHeadSeats();
        if (dispose != null) {
            for (Entry entry : entries.values()) {
                try { dispose.invoke(entry.state()); } catch (ReflectiveOperationException ignored) {}
            }
        }
        entries.clear();
        verfallStates.clear();
        verfallEvents.clear();
        verfallRendered = null;
        hindenEvents.clear();
        hindenCharge.clear();
        leviStates.clear();
        krakenStates.clear();
        krakenRendered = null;
        gazenEvents.clear();
        shots.clear();
        projectiles.clear();
        meleeEvents.clear();
        hurtFrames.clear();
        stahlStates.clear();
        hohlStates.clear();
        burrowSnapshots.clear();
        level = null;
    }

    /**
     * Unlike the Verfall and Kraken pairs, this sets no marker, so renderCalamity may also try
     * this entity in the same frame.
     */
    public static boolean renderLeviathan(LivingEntity source, float yaw,
            float partialTick, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        return active != null && active.render(source, yaw, partialTick, poseStack, buffer, packedLight);
    }

    /**
     * Same pattern as beginKraken: the marker exists only after a successful render and lasts
     * until endVerfall.
     */
    public static boolean beginVerfall(LivingEntity source, float entityYaw,
            float partialTick, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) {
        verfallRendered = null;
        boolean rendered = active != null
                && active.render(source, entityYaw, partialTick, poseStack, buffer, packedLight);
        if (rendered) verfallRendered = source.m_20148_();
        return rendered;
    }

    public static void endVerfall() {
        verfallRendered = null;
    }

    public static boolean verfallReady(LivingEntity source) {
        return type(source).equals("spore:verfall") && calamityReady(source);
    }

    /**
     * True only when all of these hold: same level, an entry under the UUID with the same int id,
     * a model name equal to a fresh selection, that model still in the catalog, and both ready and
     * loaded returning Boolean.TRUE. Any exception, including a null catalog, gives false.
     * visualTick reports this result to the server for ridden entities.
     */
    public static boolean calamityReady(LivingEntity source) {
        if (active == null || active.failed || active.level != source.m_9236_()) return false;
        try {
            Entry entry = active.entries.get(source.m_20148_());
            return entry != null && entry.entityId() == source.m_19879_()
                    && entry.model().equals(selection(source))
                    && ((Map<?, ?>) catalog.invoke(null)).containsKey(entry.model())
                    && Boolean.TRUE.equals(active.ready.invoke(entry.state()))
                    && Boolean.TRUE.equals(active.loaded.invoke(entry.state()));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * For a Hohlfresser or Leviathan segment, walks parent links to the owning head and returns
     * true only when that head passes the same readiness checks as calamityReady. A negative id
     * from the walk, or a head that is not a LivingEntity, gives false.
     */
    public static boolean hideSegment(Entity entity) {
        String type = type(entity);
        if (active == null || active.failed || active.level != entity.m_9236_()
                || !Set.of("spore:hohlfresser_seg", "spore:leviathan_seg").contains(type)) return false;
        String owner = type.equals("spore:leviathan_seg")
                ? "spore:leviathan" : "spore:hohlfresser";
        try {
            Level level = entity.m_9236_();
            // HohlfresserYsmState.head gets three callbacks: whether an id is a segment of the
            // same type, its parent id via getParentIntId (-1 if reflection fails), and whether an
            // id is the owning head type.
            int id = HohlfresserYsmState.head(entity.m_19879_(),
                    candidate -> type(level.m_6815_(candidate)).equals(type), candidate -> {
                        try {
                            return ((Number) level.m_6815_(candidate).getClass()
                                    .getMethod("getParentIntId").invoke(level.m_6815_(candidate))).intValue();
                        } catch (ReflectiveOperationException ignored) {
                            return -1;
                        }
                    }, candidate -> type(level.m_6815_(candidate)).equals(owner));
            if (id < 0 || !(level.m_6815_(id) instanceof LivingEntity head)) return false;
            Entry entry = active.entries.get(head.m_20148_());
            return entry != null && entry.entityId() == id
                    && entry.model().equals(selection(head))
                    && ((Map<?, ?>) catalog.invoke(null)).containsKey(entry.model())
                    && Boolean.TRUE.equals(active.ready.invoke(entry.state()))
                    && Boolean.TRUE.equals(active.loaded.invoke(entry.state()));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Maps an entity type to a model name by reading each Spore entity's state through reflected
     * getters and passing it to the variant helper for that type; the Leviathan has a single fixed
     * model, and a missing getter throws to the caller.
     */
    private static String selection(LivingEntity source) throws ReflectiveOperationException {
        ResourceLocation typeId = BuiltInRegistries.f_256780_.m_7981_(source.m_6095_());
        if (typeId.toString().equals("spore:verfall")) {
            return VerfallYsmState.model(number(source, "getTarHead"),
                    number(source, "getTarHeadSegment"), number(source, "getElectricalHead"),
                    number(source, "getElectricalHeadSegment"), number(source, "getSonicHead"),
                    number(source, "getSonicHeadSegment"), number(source, "getLeftWing"),
                    number(source, "getRightWing"));
        }
        if (typeId.toString().equals("spore:hindenburg")) {
            return HindenburgYsmState.model((boolean) source.getClass()
                    .getMethod("isAdapted").invoke(source));
        }
        if (typeId.toString().equals("spore:leviathan")) return "calamity_leviathan_wine_v1";
        if (Set.of("spore:kraken", "spore:grakensenker").contains(typeId.toString())) {
            return KrakenYsmState.model((boolean) source.getClass()
                    .getMethod("getAdaptation").invoke(source));
        }
        if (typeId.toString().equals("spore:gazenbreacher")) {
            return GazenYsmState.model((boolean) source.getClass()
                    .getMethod("isAdaptedToFire").invoke(source),
                    ((Number) source.getClass()
                            .getMethod("getTongueHp").invoke(source)).floatValue() > 0);
        }
        if (typeId.toString().equals("spore:hohlfresser")) {
            return HohlfresserYsmState.model((boolean) source.getClass()
                    .getMethod("getAdaptation").invoke(source));
        }
        if (typeId.toString().equals("spore:stahl")) {
            return StahlYsmState.model(((Number) source.getClass()
                    .getMethod("getSwordArmHp").invoke(source)).floatValue() > 0);
        }
        if (typeId.toString().equals("spore:howitzer")) {
            boolean radioactive = (boolean) source.getClass()
                    .getMethod("isRadioactive").invoke(source);
            boolean left = ((Number) source.getClass()
                    .getMethod("getLeftArmHp").invoke(source)).floatValue() > 0;
            boolean right = ((Number) source.getClass()
                    .getMethod("getRightArmHp").invoke(source)).floatValue() > 0;
            return HowitzerYsmVariant.model(radioactive, left, right);
        }
        // Any other type yields an empty name, which render treats as "not rendered by YSM".
        if (!typeId.toString().equals("spore:sieger")) return "";
        boolean adapted = (boolean) source.getClass().getMethod("isAdapted").invoke(source);
        boolean tail = ((Number) source.getClass().getMethod("getTailHp")
                .invoke(source)).floatValue() > 0;
        return SiegerYsmVariant.model(adapted, tail);
    }

    /**
     * Returns "" for null, so callers can compare type strings without their own null checks.
     */
    private static String type(Entity entity) {
        return entity == null ? "" : BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()).toString();
    }

    /**
     * Reads any numeric getter as a double; a missing method or a non-Number result throws.
     */
    private static double number(LivingEntity source, String method) throws ReflectiveOperationException {
        return ((Number) source.getClass().getMethod(method).invoke(source)).doubleValue();
    }

    /**
     * Returns true only when YSM drew the entity, so the caller cancels its own render; every
     * false path leaves the original appearance. A model change disposes the old entry first. Then
     * come the level check, a periodic stale prune, catalog and readiness checks, proxy mirroring,
     * animation selection and drawing. Any exception sets failed for good.
     */
    public boolean render(LivingEntity source, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        String modelName;
        try {
            modelName = selection(source);
        } catch (ReflectiveOperationException exception) { return false; }
        // This check runs before the empty-name return, so an entity whose selection becomes ""
        // still loses its old entry and state. leviStates is not part of this cleanup.
        Entry previous = entries.get(source.m_20148_());
        if (previous != null && !previous.model().equals(modelName)) {
            try { dispose.invoke(previous.state()); } catch (ReflectiveOperationException ignored) {}
            entries.remove(source.m_20148_());
            hohlStates.remove(source.m_20148_());
            krakenStates.remove(source.m_20148_());
            verfallStates.remove(source.m_20148_());
            stahlStates.remove(source.m_20148_());
        }
        if (modelName.isEmpty()) return false;
        if (renderer == null || failed) return false;
        try {
            // Rendering an entity from another level wipes all state, as visualTick does.
            if (level != source.m_9236_()) {
                clear();
                level = source.m_9236_();
            }
            // Prunes when the source's tick count is more than 100 past lastPrune, or has gone
            // below it. With lastPrune 0, a source at tick 150 prunes and stores 150; another
            // source at tick 40 then prunes again because 40 < 150.
            if (source.f_19797_ - lastPrune > 100 || source.f_19797_ < lastPrune) {
                stahlCombatSnapshots.entrySet().removeIf(entry -> source.m_9236_()
                        .m_46467_() - entry.getValue().tick() > 30);
                lastPrune = source.f_19797_;
                Iterator<Map.Entry<UUID, Entry>> stale = entries.entrySet().iterator();
                while (stale.hasNext()) {
                    var item = stale.next();
                    // An entry is stale when its int id no longer resolves, or resolves to an
                    // entity with another UUID; its YSM state is disposed before removal.
                    Entity live = ((ClientLevel) level).m_6815_(item.getValue().entityId());
                    if (live == null || !live.m_20148_().equals(item.getKey())) {
                        dispose.invoke(item.getValue().state());
                        stale.remove();
                    }
                }
            }
            // A model not in the catalog falls back to the original renderer but keeps its entry,
            // so it can be used once the model appears.
            if (!((Map<?, ?>) catalog.invoke(null)).containsKey(modelName)) {
                availability = "YSM 模型未就绪，使用原外观：" + modelName;
                return false;
            }

            Entry entry = entries.get(source.m_20148_());
            // The YSM state comes from the proxy's capability; if it is absent, the
            // IllegalStateException reaches the catch below and disables this instance.
            if (entry == null) {
                Proxy player = new Proxy(source);
                Object state = player.getCapability(attachment)
                        .orElseThrow(() -> new IllegalStateException("YSM player capability absent"));
                select.invoke(state, modelName, null);
                entry = new Entry(player, state, source.m_19879_(), modelName);
                entries.put(source.m_20148_(), entry);
                LogUtils.getLogger().info("NATIVE_CALAMITY independent proxy created entity={} proxy={}",
                        source.m_20148_(), player.m_20148_());
            }

            // Fields and setters are copied pairwise from the source, so YSM animates the proxy
            // exactly as the mob moves.
            RemotePlayer proxy = entry.player();
            proxy.m_146884_(source.m_20182_());
            proxy.f_19854_ = source.f_19854_;
            proxy.f_19855_ = source.f_19855_;
            proxy.f_19856_ = source.f_19856_;
            proxy.f_19790_ = source.f_19790_;
            proxy.f_19791_ = source.f_19791_;
            proxy.f_19792_ = source.f_19792_;
            proxy.m_146922_(source.m_146908_());
            proxy.f_19859_ = source.f_19859_;
            proxy.m_146926_(source.m_146909_());
            proxy.f_19860_ = source.f_19860_;
            proxy.f_20883_ = source.f_20883_;
            proxy.f_20884_ = source.f_20884_;
            proxy.f_20885_ = source.f_20885_;
            proxy.f_20886_ = source.f_20886_;
            // Works because f_19797_ is copied to the proxy further down: the first render in a
            // source tick advances the walk state, and later frames in the same tick see equal
            // counts and skip it.
            if (proxy.f_19797_ != source.f_19797_) {
                // Advance the proxy's walk animation once per source tick.
                proxy.f_267362_.m_267566_(source.f_267362_.m_267756_() - proxy.f_267362_.m_267756_(), 1.0F);
                proxy.f_267362_.m_267771_(source.f_267362_.m_267731_());
            }
            // Scales health to a 20-point range with a floor of 1 while alive: 300 of 600 gives
            // 10.0, 1 of 1000 gives 0.02 and is raised to 1.0, and a dead source gives 0.
            proxy.m_21153_(source.m_6084_()
                    ? Math.max(1.0F, 20.0F * source.m_21223_() / source.m_21233_()) : 0.0F);
            proxy.f_20917_ = source.f_20917_;
            proxy.f_19797_ = source.f_19797_;
            proxy.f_20921_ = source.f_20921_;
            proxy.f_20920_ = source.f_20920_;
            proxy.f_20911_ = source.f_20911_;
            proxy.f_20913_ = source.f_20913_;
            // A null hand on the source falls back to MAIN_HAND before it is copied.
            proxy.f_20912_ = source.f_20912_ == null ? InteractionHand.MAIN_HAND : source.f_20912_;
            proxy.m_20124_(source.m_20089_());
            if (modelName.startsWith("calamity_verfall_")) {
                // Verfall proxies get this ability flag only while the source's m_20068_ is true
                // and it is not in water.
                proxy.m_150110_().f_35935_ = source.m_20068_() && !source.m_20069_();
            }
            if (modelName.startsWith("calamity_gazenbreacher_")
                    || modelName.startsWith("calamity_leviathan_")) {
                // Aquatic calamities use the swimming pose while in water.
                proxy.m_20282_(source.m_20069_());
                if (source.m_20069_()) proxy.m_20124_(Pose.SWIMMING);
            }
            proxy.m_20256_(source.m_20184_());
            // Treats the source as grounded when its vertical position has moved less than 0.01
            // and a thin box under its feet hits a collision. For a bottom at y 64.0 the probe
            // spans 63.94 to 64.001, which catches hovering-while-resting cases that m_20096_
            // alone misses.
            AABB box = source.m_20191_();
            boolean supported = Math.abs(source.m_20186_() - source.f_19791_) < 0.01
                    && source.m_9236_().m_186434_(source, new AABB(box.f_82288_,
                    box.f_82289_ - 0.06, box.f_82290_, box.f_82291_, box.f_82289_ + 0.001, box.f_82293_))
                    .iterator().hasNext();
            proxy.m_6853_(source.m_20096_() || supported);
            proxy.f_19787_ = source.f_19787_;
            proxy.f_19867_ = source.f_19867_;
            proxy.m_6858_(source.m_20142_());
            proxy.m_20260_(source.m_6144_());
            proxy.f_20916_ = source.f_20916_;
            proxy.f_20919_ = source.f_20919_;
            // Copies every equipment slot, so the proxy holds the same items as the source.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                proxy.m_8061_(slot, source.m_6844_(slot));
            }
            // The proxy is already updated at this point, so a model that is still loading gets
            // fresh state on the next frame while the original renderer shows this one.
            refresh.invoke(entry.state());
            if (!Boolean.TRUE.equals(ready.invoke(entry.state()))
                    || !Boolean.TRUE.equals(loaded.invoke(entry.state()))) {
                availability = "YSM 正在加载，使用原外观：" + modelName;
                return false;
            }
            // Leviathan animations come from the two attack tick counters; LeviathanYsmState
            // decides when a change becomes a new action name.
            if (modelName.startsWith("calamity_leviathan_") && source.m_6084_()) {
                int attack = ((Number) source.getClass()
                        .getMethod("getAttackAnimationTick").invoke(source)).intValue();
                int beam = ((Number) source.getClass()
                        .getMethod("getRangeAttackAnimationTick").invoke(source)).intValue();
                String action = leviStates.computeIfAbsent(source.m_20148_(),
                        id -> new LeviathanYsmState()).poll(attack, beam);
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("LEVIATHAN_ANIMATION {}", action);
                }
            }
            // Stahl polling uses the current tick, the melee offset field, the jump offset, the
            // melee state enum's name and whether the saw is present (not a "_sawless" model).
            if (modelName.startsWith("calamity_stahl_") && source.m_6084_()) {
                int melee = ((Number) source.getClass()
                        .getField("animationOffset").get(source)).intValue();
                int jump = ((Number) source.getClass()
                        .getMethod("getJumpOffset").invoke(source)).intValue();
                StahlYsmState stahl = stahlStates.computeIfAbsent(source.m_20148_(),
                        ignored -> new StahlYsmState());
                String action = stahl.poll(source.m_9236_().m_46467_(), melee, jump,
                        ((Enum<?>) source.getClass().getMethod("getMeleeState")
                                .invoke(source)).name(), !modelName.endsWith("_sawless"));
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("STAHL_ANIMATION {} model={}", action, modelName);
                }
            }
            // A burrow snapshot younger than 60 ticks wins over the reflected isUnderground value;
            // underground blocks the melee, hurt and shot animations below.
            boolean underground = modelName.startsWith("calamity_hohlfresser_")
                    && (boolean) source.getClass().getMethod("isUnderground").invoke(source);
            BurrowSnapshot snapshot = burrowSnapshots.get(source.m_20148_());
            if (snapshot != null && source.m_9236_().m_46467_() - snapshot.tick() <= 60) {
                underground = snapshot.underground();
            }
            if (modelName.startsWith("calamity_hohlfresser_") && source.m_6084_()) {
                String action = hohlStates.computeIfAbsent(source.m_20148_(),
                        id -> new HohlfresserYsmState()).poll(underground);
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("HOHL_ANIMATION {} model={}", action, modelName);
                }
            }
            // The maelstrom is on when the vortex position differs from BlockPos.f_121853_ and its
            // timeout has reached zero or below.
            if (modelName.startsWith("calamity_kraken_") && source.m_6084_()) {
                int right = ((Number) source.getClass().getMethod("getRightArmEntity")
                        .invoke(source)).intValue();
                int left = ((Number) source.getClass().getMethod("getLeftArmEntity")
                        .invoke(source)).intValue();
                BlockPos vortex = (BlockPos) source.getClass()
                        .getMethod("getVortexVector").invoke(source);
                boolean maelstrom = !vortex.equals(BlockPos.f_121853_)
                        && ((Number) source.getClass().getMethod("getVortexTimeOut")
                        .invoke(source)).intValue() <= 0;
                String action = krakenStates.computeIfAbsent(source.m_20148_(),
                        ignored -> new KrakenYsmState()).poll(right, left, maelstrom);
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("KRAKEN_ANIMATION {} model={}", action, modelName);
                }
            }
            // Gazen events are removed whether or not they play, so each packet triggers at most
            // one animation, and its age lets GazenYsmState turn down late events.
            GazenEvent gazenEvent = gazenEvents.remove(source.m_20148_());
            if (gazenEvent != null && source.m_6084_()) {
                String action = GazenYsmState.action(gazenEvent.action(),
                        source.m_9236_().m_46467_() - gazenEvent.tick());
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("GAZEN_ANIMATION {} model={}", action, modelName);
                }
            }
            // The melee event is consumed here, and the hurt counter is stored for every frame, so
            // the "extra2" check compares against the previous frame.
            Long lastMelee = meleeEvents.remove(source.m_20148_());
            Integer oldHurt = hurtFrames.put(source.m_20148_(), source.f_20916_);
            // Verfall fire charge and the Hindenburg charge window both count as bombing; either
            // one suppresses the melee, hurt and shot animations.
            boolean verfallFire = modelName.startsWith("calamity_verfall_") && (boolean)
                    source.getClass().getMethod("getDragonFireCharge").invoke(source);
            boolean dragonBombing = verfallFire || hindenCharge.getOrDefault(
                    source.m_20148_(), -1L) >= source.m_9236_().m_46467_();
            if (source.m_6084_() && !underground && !dragonBombing) {
                // A melee no older than 10 ticks plays "extra1"; older ones were already consumed
                // above and are ignored.
                if (lastMelee != null && source.m_9236_().m_46467_() - lastMelee <= 10) {
                    playExtra.invoke(entry.state(), "extra1");
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe")) LogUtils.getLogger()
                            .info("CALAMITY_ANIMATION melee model={}", modelName);
                }
                if (oldHurt != null && source.f_20916_ > oldHurt) {
                    playExtra.invoke(entry.state(), "extra2");
                }
            }
            SiegerShotWindow shot = shots.get(source.m_20148_());
            // A dead source stops its extra animation; the shot window still receives alive=false,
            // so it can update without firing.
            if (!source.m_6084_()) stopExtra.invoke(entry.state());
            // consume is told whether the model has a tail (not "_tailless") and whether the
            // source lives; a true result plays "extra0".
            if (shot != null && !underground && !dragonBombing && shot.consume(
                    source.m_9236_().m_46467_(), !modelName.endsWith("_tailless"),
                    source.m_6084_())) {
                playExtra.invoke(entry.state(), "extra0");
                if (Boolean.getBoolean("sporeai.ysmAnimationProbe")) LogUtils.getLogger()
                        .info("CALAMITY_ANIMATION shot model={} entity={}", modelName, source.m_20148_());
            }
            // The flap-driven action is the default; a pending attack event overrides it when it
            // yields a name and the Verfall is not charging fire.
            if (modelName.startsWith("calamity_verfall_") && source.m_6084_()) {
                String action = verfallStates.computeIfAbsent(source.m_20148_(),
                        id -> new VerfallYsmState()).poll(
                        (int) number(source, "getFlapAnimationTicks"), verfallFire);
                GazenEvent event = verfallEvents.remove(source.m_20148_());
                if (event != null && !verfallFire) {
                    String attackAction = VerfallYsmState.action(event.action(),
                            source.m_9236_().m_46467_() - event.tick());
                    if (!attackAction.isEmpty()) action = attackAction;
                }
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("VERFALL_ANIMATION {} model={}", action, modelName);
                }
            }
            // Hindenburg events are consumed once, with their age passed so stale ones can map to
            // an empty name.
            GazenEvent hindenEvent = hindenEvents.remove(source.m_20148_());
            if (hindenEvent != null && source.m_6084_()) {
                String action = HindenburgYsmState.action(hindenEvent.action(),
                        source.m_9236_().m_46467_() - hindenEvent.tick());
                if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                    if (Boolean.getBoolean("sporeai.ysmAnimationProbe"))
                        LogUtils.getLogger().info("HINDENBURG_ANIMATION {} model={}", action, modelName);
                }
            }
            // StahlCombatPoseRules returns "STOP" to stop the current extra, "" for no change, or
            // an animation name; a missing snapshot is passed as Long.MAX_VALUE ticks old, so it
            // never counts as recent.
            if (modelName.startsWith("calamity_stahl_")) {
                StahlCombatSnapshot combat = stahlCombatSnapshots.get(source.m_20148_());
                String pose = StahlCombatPoseRules.next(source.m_6084_(),
                        !modelName.endsWith("_sawless"), combat != null && combat.engaged(),
                        combat == null ? Long.MAX_VALUE
                                : source.m_9236_().m_46467_() - combat.tick(),
                        Boolean.TRUE.equals(extraPlaying.invoke(entry.state())),
                        (String) extraName.invoke(entry.state()));
                if (pose.equals("STOP")) {
                    stopExtra.invoke(entry.state());
                } else if (!pose.isEmpty()) {
                    playExtra.invoke(entry.state(), pose);
                }
            }

            // Push and pop bracket the offset and scale, and finally restores the caller's pose
            // stack even when the reflected draw throws.
            poseStack.m_85836_();
            try {
                if (source.m_20159_() && source.m_20202_() != null) {
                    // Shift by the difference between the proxy's and the source's riding offsets.
                    Vec3 mount = new Vec3(0.0D, proxy.m_6049_()
                            - source.m_6049_(), 0.0D);
                    poseStack.m_85837_(mount.f_82479_, mount.f_82480_, mount.f_82481_);
                }
                // Calamity models are drawn larger than ordinary player models.
                float visualScale = modelName.startsWith("calamity_howitzer_") ? 2.4F
                        : modelName.startsWith("calamity_stahl_") ? 2.1F : 1.85F;
                poseStack.m_85841_(visualScale, visualScale, visualScale);
                draw.invoke(renderer, proxy, entityYaw, partialTick, poseStack, buffer, packedLight);
                // After drawing, a Stahl extra animation that YSM reports as stopped is ended
                // explicitly, so the next frame can choose a new pose.
                if (modelName.startsWith("calamity_stahl_")
                        && StahlCombatPoseRules.finishedAction(
                        Boolean.TRUE.equals(extraPlaying.invoke(entry.state())),
                        (String) extraName.invoke(entry.state()),
                        extraStopped.equals(extraStage.invoke(entry.state(), extraController)))) {
                    stopExtra.invoke(entry.state());
                }
            } finally {
                poseStack.m_85849_();
            }
            if (modelName.startsWith("calamity_kraken_")) {
                // Drawn after the pop, so the grasp visual uses the caller's unscaled pose rather
                // than the model scale.
                KrakenGraspVisual.render(source, partialTick, poseStack, buffer, packedLight);
            }

            availability = "已启用 YSM：" + modelName;
            // Logs the first successful render once, with the grounded flags and walk value used
            // for it.
            if (!reported) {
                reported = true;
                LogUtils.getLogger().info("NATIVE_CALAMITY native render invoked model={} sourceGround={} supported={} walk={}",
                        modelName, source.m_20096_(), supported, source.f_267362_.m_267731_());
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            failed = true;
            LogUtils.getLogger().error("NATIVE_CALAMITY failed; original renderer retained", exception);
            return false;
        }
    }

    @SubscribeEvent
    public static void renderCalamity(RenderLivingEvent.Pre<?, ?> event) {
        if (active == null || event.isCanceled()) return;
        LivingEntity source = event.getEntity();
        if (source.m_20148_().equals(krakenRendered)
                || source.m_20148_().equals(verfallRendered)) {
            event.setCanceled(true);
            return;
        }
        if (active.render(source, source.m_146908_(), event.getPartialTick(),
                event.getPoseStack(), event.getMultiBufferSource(),
                event.getPackedLight())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void proxyName(RenderNameTagEvent event) {
        if (event.getEntity() instanceof Proxy) event.setResult(Event.Result.DENY);
    }

    /**
     * A client-side player that stands in for a non-player mob: it joins the mob's level under a
     * random UUID and holds the mob through a WeakReference. Each overridden query forwards to the
     * live source, and once the source is gone returns a fixed fallback (false, null, empty, zero,
     * RIGHT or NORTH).
     */
    public static final class Proxy extends RemotePlayer {
        private final WeakReference<LivingEntity> source;

        Proxy(LivingEntity source) {
            // The cast needs the source to be in a ClientLevel; render creates proxies only on the
            // client.
            super((ClientLevel) source.m_9236_(),
                    new GameProfile(UUID.randomUUID(), "CalamityYsmProxy"));
            this.source = new WeakReference<>(source);
        }

        private LivingEntity source() {
            return source == null ? null : source.get();
        }

        public HumanoidArm m_5737_() {
            LivingEntity living = source();
            return living == null ? HumanoidArm.RIGHT : living.m_5737_();
        }

        public boolean m_20159_() {
            LivingEntity living = source();
            return living != null && living.m_20159_();
        }

        public Entity m_20202_() {
            LivingEntity living = source();
            return living == null ? null : living.m_20202_();
        }

        public boolean m_5803_() {
            LivingEntity living = source();
            return living != null && living.m_5803_();
        }

        public Optional<BlockPos> m_21257_() {
            LivingEntity living = source();
            return living == null ? Optional.empty() : living.m_21257_();
        }

        public Direction m_21259_() {
            LivingEntity living = source();
            return living == null ? Direction.NORTH : living.m_21259_();
        }

        public boolean m_6117_() {
            LivingEntity living = source();
            return living != null && living.m_6117_();
        }

        public ItemStack m_21211_() {
            LivingEntity living = source();
            return living == null ? ItemStack.f_41583_ : living.m_21211_();
        }

        public int m_21212_() {
            LivingEntity living = source();
            return living == null ? 0 : living.m_21212_();
        }

        public boolean m_20145_() {
            LivingEntity living = source();
            return living != null && living.m_20145_();
        }

        public boolean m_20177_(Player viewer) {
            LivingEntity living = source();
            return living != null && living.m_20177_(viewer);
        }

        public boolean m_142038_() {
            LivingEntity living = source();
            return living != null && living.m_142038_();
        }
    }
}
