/*
 * Draws a mind entity through an external model renderer reached by reflection. The constructor
 * resolves the renderer, the capability and the state methods once, and each per-frame render call
 * copies the mind's position, rotation, animation, equipment and grounding onto a per-mind Proxy
 * player before invoking draw. Proxies and their model state live in a map keyed by the mind's
 * UUID and are disposed when the selection changes, the level changes, the mind leaves the level,
 * or reset is called. A static active instance ties this renderer to the static models and status
 * queries and to Preview, which draws a selected appearance on a screen. Whenever something is
 * missing or a call throws, render returns false so the caller keeps its own renderer.
 */
package com.sx.sporeaimod;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Renders minds with a YSM model, accessed through reflection, by copying the mind's
 * state onto a stand-in remote player each frame. Falls back to the original renderer
 * when YSM is missing, incompatible or fails.
 */
public final class NativeYsmMindBridge {
    /**
     * One cached proxy per mind: the proxy player, its capability state, the mind's numeric id
     * used by pruning, the model name the state was selected with (compared with the current
     * selection each frame), and whether crank pose rules were found for that model.
     */
    private record Entry(Proxy player, Object state, int entityId, String model, boolean crankReady) {}
    /** Stand-in player handed to YSM; pose and visibility queries are forwarded to the mind. */
    public static final class Proxy extends RemotePlayer {
        /**
         * A weak reference, so a cached proxy does not keep a removed mind reachable; each
         * forwarding method below falls back to a default once it has been cleared.
         */
        private final java.lang.ref.WeakReference<HumanoidMindEntity> source;
        Proxy(HumanoidMindEntity mind) {
            // Built in the mind's level with a random UUID, so the proxy's UUID differs from the
            // mind's; the entries map is keyed by the mind's UUID, not this one.
            super((net.minecraft.client.multiplayer.ClientLevel) mind.m_9236_(),
                    new com.mojang.authlib.GameProfile(UUID.randomUUID(), "MindYsmProxy"));
            this.source = new java.lang.ref.WeakReference<>(mind);
        }

        /**
         * Returns null when the mind has been collected, and also for a null reference; callers
         * treat null as a request for their default value.
         */
        private HumanoidMindEntity source() {
            return source == null ? null : source.get();
        }

        /**
         * Each override forwards to the same method on the mind; with no mind, booleans give
         * false, the Optional is empty, the count is 0, the stack is empty, and the arm and
         * direction are RIGHT and NORTH.
         */
        @Override
        public net.minecraft.world.entity.HumanoidArm m_5737_() {
            HumanoidMindEntity mind = source();
            return mind == null ? net.minecraft.world.entity.HumanoidArm.RIGHT : mind.m_5737_();
        }

        @Override
        public boolean m_20159_() {
            HumanoidMindEntity mind = source();
            return mind != null && mind.m_20159_();
        }

        @Override
        public net.minecraft.world.entity.Entity m_20202_() {
            HumanoidMindEntity mind = source();
            return mind == null ? null : mind.m_20202_();
        }

        @Override
        public boolean m_5803_() {
            HumanoidMindEntity mind = source();
            return mind != null && mind.m_5803_();
        }

        @Override
        public java.util.Optional<net.minecraft.core.BlockPos> m_21257_() {
            HumanoidMindEntity mind = source();
            return mind == null ? java.util.Optional.empty() : mind.m_21257_();
        }

        @Override
        public net.minecraft.core.Direction m_21259_() {
            HumanoidMindEntity mind = source();
            return mind == null ? net.minecraft.core.Direction.NORTH : mind.m_21259_();
        }

        @Override
        public boolean m_6117_() {
            HumanoidMindEntity mind = source();
            return mind != null && mind.m_6117_();
        }

        @Override
        public net.minecraft.world.item.ItemStack m_21211_() {
            HumanoidMindEntity mind = source();
            return mind == null ? net.minecraft.world.item.ItemStack.f_41583_ : mind.m_21211_();
        }

        @Override
        public int m_21212_() {
            HumanoidMindEntity mind = source();
            return mind == null ? 0 : mind.m_21212_();
        }

        /**
         * Three more forwards on one line each, returning false when the mind is gone; the second
         * passes the viewer through unchanged.
         */
        @Override public boolean m_20145_() { HumanoidMindEntity mind = source(); return mind != null && mind.m_20145_(); }
        @Override public boolean m_20177_(net.minecraft.world.entity.player.Player viewer) { HumanoidMindEntity mind = source(); return mind != null && mind.m_20177_(viewer); }
        @Override public boolean m_142038_() { HumanoidMindEntity mind = source(); return mind != null && mind.m_142038_(); }
    }

    /**
     * Each Entry owns a model state that is passed to dispose before the entry is dropped, as
     * clear, render and the prune pass all do.
     */
    private final Map<UUID, Entry> entries = new HashMap<>();
    /**
     * Reflected handles, filled in order by the constructor; renderer stays null when the mod is
     * absent or its version differs, and render checks both renderer and failed before using any
     * of them.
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
    /**
     * Static so models can list names without an instance; it is assigned before the renderer is
     * built and nothing sets it back to null.
     */
    private static Method catalog;
    /**
     * Status text returned by status; the constructor and each render call overwrite it with the
     * latest outcome, and clear leaves it untouched.
     */
    private static String availability = "未安装 YSM 2.6.5";
    /**
     * Most recently constructed bridge; a new one clears the previous one's entries, and Preview
     * and reset act on this one.
     */
    private static NativeYsmMindBridge active;
    /**
     * Set when a lookup or a render call throws; nothing resets it, so this instance keeps
     * returning false from render afterwards.
     */
    private boolean failed;
    /**
     * Limits the success log line to the first successful draw of this instance.
     */
    private boolean reported;
    /**
     * The level the cached entries belong to; clear sets it to null, so the next render binds to
     * the mind's level afresh.
     */
    private Object level;
    private final EntityRendererProvider.Context context;
    /**
     * The mind tick count at the last prune pass; it starts at 0.
     */
    private int lastPrune;

    /**
     * The previous active bridge is cleared and replaced before the mod check, so even an instance
     * that cannot render becomes active. With no mod the default status stays; with another
     * version only the status changes. Otherwise every handle is resolved, and any failure sets
     * failed and logs, keeping the original renderer.
     */
    public NativeYsmMindBridge(EntityRendererProvider.Context context) {
        this.context = context;
        if (active != null) {
            active.clear();
        }
        active = this;
        var mod = ModList.get().getModContainerById("yes_steve_model");
        if (mod.isEmpty()) return;
        if (!"2.6.5-forge+mc1.20.1".equals(mod.get().getModInfo().getVersion().toString())) {
            availability = "当前仅适配 YSM 2.6.5 / Forge 1.20.1";
            return;
        }
        try {
            Class<?> playerState = Class.forName("com.elfmcys.yesstevemodel.o0OOO0o0o0OOo000oO00o00O");
            attachment = (Capability<?>) Class.forName("com.elfmcys.yesstevemodel.O0OooOo0oOOoOoOoOooO000o")
                    .getField("Oo0Oo0o00O00Oo0OOoOOoooo").get(null);
            select = playerState.getMethod("Oo0Oo0o00O00Oo0OOoOOoooo", String.class, String.class);
            ready = playerState.getMethod("o0ooooOo0o000OOo0oO00OoO");
            refresh = playerState.getMethod("oOo0o0000OOOO0OooooO00oo");
            loaded = playerState.getMethod("oOOo0Ooo0oOoo0O0OOOOo0oo");
            dispose = playerState.getMethod("Ooo0O0000OO0OOO0o0Oo0oOO");
            playExtra = playerState.getMethod("oo0OoO00oOoo000O0000o0oo", String.class);
            stopExtra = playerState.getMethod("oo00O0OoO0o00000O0o000oo");
            extraPlaying = playerState.getMethod("O0OooOo0oOOoOoOoOooO000o");
            extraName = playerState.getMethod("OOOoOOo0oO00O0OoOO0oO00O");
            catalog = Class.forName("com.elfmcys.yesstevemodel.o0OooO00ooo0OO000O0OoOoO")
                    .getMethod("o0OOooo0o0OO00OoOOOo0o0O");
            Class<?> rendererClass = Class.forName("com.elfmcys.yesstevemodel.o0ooO0o0ooo000OOO0o0oo0o");
            // The renderer gets the same context this bridge received, and draw's parameter list
            // matches the arguments render and Preview pass to it.
            renderer = rendererClass.getConstructor(EntityRendererProvider.Context.class).newInstance(context);
            draw = rendererClass.getMethod("Oo0Oo0o00O00Oo0OOoOOoooo", Player.class, float.class, float.class,
                    PoseStack.class, MultiBufferSource.class, int.class);
            availability = "YSM 已接入；等待模型同步";
        } catch (ReflectiveOperationException | LinkageError e) {
            failed = true;
            com.mojang.logging.LogUtils.getLogger().warn("NATIVE_MIND unavailable; original renderer retained", e);
        }
    }

    /**
     * Lists catalog keys that are strings, each prefixed with "ysm:" and sorted, matching the
     * selection format render strips: keys "b", "a" and the integer 3 give [ysm:a, ysm:b]. An
     * unresolved catalog or a failing call gives an empty list.
     */
    public static List<String> models() {
        if (catalog == null) return List.of();
        try {
            return ((Map<?, ?>) catalog.invoke(null)).keySet().stream().filter(String.class::isInstance)
                    .map(name -> "ysm:" + name).sorted().toList();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return List.of();
        }
    }

    public static String status() {
        return availability;
    }

    /** Screen preview of a selected appearance, either a YSM model or a legacy model file. */
    public static final class Preview implements AutoCloseable {
        /**
         * The bridge whose handles created the current state; a different active bridge forces a
         * rebuild.
         */
        private NativeYsmMindBridge owner;
        private RemotePlayer player;
        private Object state;
        /**
         * The selection the cached preview was built for; close resets it to empty.
         */
        private String model = "";
        /**
         * Sticky error for model: while it is set, the same selection returns it without retrying
         * until the selection changes or close runs.
         */
        private String error = "";
        /**
         * Creation time of the preview player, from which its tick count is derived each frame.
         */
        private long started;
        private OpenMindModel legacy;
        private ResourceLocation legacyTexture;
        private HumanoidMindEntity legacyEntity;

        /**
         * Draws a selection without the "ysm:" prefix as a model file under OpenModelClient.ROOT.
         * The model, a fresh texture id and a mind entity are rebuilt only when the selection, the
         * active bridge or the loaded model changes, and close runs first to drop the previous
         * ones. Returns an empty string after drawing, otherwise status text.
         */
        private String renderLegacy(GuiGraphics graphics, String selection, int centerX, int baseY, float scale, float yaw) {
            if (NativeYsmMindBridge.active == null) return "等待渲染环境";
            if (selection.equals(model) && !error.isEmpty()) return error;
            try {
                if (!selection.equals(model) || owner != NativeYsmMindBridge.active || legacy == null) {
                    close();
                    owner = NativeYsmMindBridge.active;
                    model = selection;
                    Path root = OpenModelClient.ROOT.toRealPath();
                    // Both paths are resolved to real paths, so links and ".." are followed before
                    // the containment check; a selection resolving to the root itself or outside
                    // it, such as "../x.json", throws and becomes the sticky error.
                    Path path = root.resolve(selection).normalize().toRealPath();
                    if (!path.startsWith(root) || path.equals(root)) throw new IOException("Invalid model path");
                    // A new random id per load, so a reload never reuses the previous preview's
                    // texture id; close passes it on for release.
                    legacyTexture = new ResourceLocation("spore_ai", "preview/" + UUID.randomUUID());
                    legacy = OpenModelAssets.load(path, owner.context, legacyTexture);
                    // An entity of the mod's mind type in the current client level, used only as
                    // animation input for the legacy model.
                    legacyEntity = Sporeai.MIND_GIRL.get().m_20615_(net.minecraft.client.Minecraft.m_91087_().f_91073_);
                }
                // The animation time is Util.m_137550_ modulo 1,000,000 divided by 50, so it wraps
                // periodically: 1,234,567 gives 234,567 / 50 = 4691.34.
                legacy.m_6973_(legacyEntity, 0, 0, (net.minecraft.Util.m_137550_()
                        % 1_000_000L) / 50.0f, 0, 0);
                graphics.m_280262_();
                PoseStack pose = graphics.m_280168_();
                // The push is matched by the pop in finally, and the second Lighting call is there
                // too, so a throwing draw still leaves the GUI pose stack balanced.
                pose.m_85836_();
                Lighting.m_166384_();
                try {
                    pose.m_252880_(centerX, baseY, 100.0f);
                    pose.m_85841_(scale, scale, -scale);
                    // The quaternion turns by pi about Z and then by the yaw about Y, with the yaw
                    // converted from degrees to radians.
                    pose.m_252781_(new org.joml.Quaternionf().rotationZ(3.1415927f).rotateY(
                            (float) Math.toRadians(yaw)));
                    pose.m_85841_(-1.0f, -1.0f, 1.0f);
                    pose.m_85837_(0, -1.5, 0);
                    legacy.renderToBuffer(pose, graphics.m_280091_().m_6299_(
                            RenderType.m_110458_(legacyTexture)), 0xF000F0, OverlayTexture.f_118083_, 0xFFFFFFFF);
                    graphics.m_280262_();
                } finally {
                    pose.m_85849_();
                    Lighting.m_84931_();
                }
                return "";
            } catch (Exception e) {
                error = "旧模型无法预览，请检查文件";
                com.mojang.logging.LogUtils.getLogger().warn("Legacy appearance preview {}", selection, e);
                return error;
            }
        }

        /**
         * Needs a client level, sends selections without "ysm:" to renderLegacy, and otherwise
         * rebuilds its own RemotePlayer only when the active bridge, the selection or the level
         * changes. Returns an empty string after drawing and status text when nothing was drawn.
         */
        public String render(GuiGraphics graphics, String selection, int centerX, int baseY, float scale, float yaw) {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.m_91087_();
            if (minecraft.f_91073_ == null) return "进入世界后可预览";
            if (!selection.startsWith("ysm:")) {
                return renderLegacy(graphics, selection, centerX, baseY, scale, yaw);
            }
            if (NativeYsmMindBridge.active == null || NativeYsmMindBridge.active.renderer == null) return "请安装兼容的 YSM 模组";
            if (!error.isEmpty() && selection.equals(model)) return error;
            try {
                // Comparing the cached player's level with the client's current one makes a world
                // switch rebuild the preview.
                if (owner != NativeYsmMindBridge.active || !selection.equals(model)
                        || player == null || player.m_9236_() != minecraft.f_91073_) {
                    close();
                    owner = NativeYsmMindBridge.active;
                    model = selection;
                    started = net.minecraft.Util.m_137550_();
                    player = new RemotePlayer(minecraft.f_91073_, new com.mojang.authlib.GameProfile(
                            UUID.randomUUID(), "MindPreview"));
                    player.m_36324_().m_38705_(20);
                    // The m_6853_ call that render uses to mark grounding is simply set to true
                    // here.
                    player.m_6853_(true);
                    // Bind the YSM state through the player capability and select the model.
                    state = player.getCapability(owner.attachment)
                            .orElseThrow(() -> new IllegalStateException("YSM player capability absent"));
                    // substring(4) strips "ysm:", and the second argument is null, as in render.
                    owner.select.invoke(state, selection.substring(4), null);
                }
                // Advance the preview player's age with real time so its animations keep running.
                player.f_19797_ = (int)((net.minecraft.Util.m_137550_() - started) / 50L);
                // Turn the preview to face the viewer, rotated by the requested yaw.
                player.f_20883_ = player.f_20884_ = 180.0F + yaw;
                player.f_20885_ = player.f_20886_ = 180.0F + yaw;
                player.m_146922_(180.0F + yaw);
                player.f_19859_ = 180.0F + yaw;
                // refresh runs every frame before ready and loaded are read; any result other than
                // Boolean TRUE, null included, reports loading and draws nothing.
                owner.refresh.invoke(state);
                if (!Boolean.TRUE.equals(owner.ready.invoke(state)) || !Boolean.TRUE.equals(owner.loaded.invoke(state))) {
                    return "模型加载中…";
                }
                graphics.m_280262_();
                PoseStack pose = graphics.m_280168_();
                pose.m_85836_();
                Lighting.m_166384_();
                try {
                    pose.m_252880_(centerX, baseY, 100.0f);
                    pose.m_85841_(scale, scale, -scale);
                    pose.m_252781_(new org.joml.Quaternionf().rotationZ(3.1415927f));
                    // Yaw 0 and partial tick 1.0 are passed because the facing comes from the
                    // fields set above, and the GUI's buffer source takes the place of a world
                    // buffer.
                    owner.draw.invoke(owner.renderer, player, 0.0f, 1.0f, pose, graphics.m_280091_(), 0xF000F0);
                    graphics.m_280262_();
                } finally {
                    pose.m_85849_();
                    Lighting.m_84931_();
                }
                return "";
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                error = "预览暂不可用；仍可应用模型";
                com.mojang.logging.LogUtils.getLogger().warn("YSM screen preview failed for {}", selection, e);
                return error;
            }
        }

        @Override
        public void close() {
            if (owner != null && state != null) {
                try { owner.dispose.invoke(state); } catch (ReflectiveOperationException ignored) {}
            }
            owner = null;
            state = null;
            player = null;
            model = "";
            error = "";
            if (legacyTexture != null) {
                net.minecraft.client.Minecraft.m_91087_().m_91097_().m_118513_(legacyTexture);
            }
            legacy = null;
            legacyEntity = null;
            legacyTexture = null;
        }
    }

    /**
     * Disposes every cached state of the active bridge; does nothing before any bridge exists.
     */
    public static void reset() {
        if (active != null) active.clear();
    }

    /**
     * Reflective failures are ignored per entry so one bad state does not stop the rest. The null
     * check covers a bridge without handles, whose map is empty anyway, since render adds nothing
     * while renderer is null.
     */
    private void clear() {
        if (dispose != null) for (Entry entry : entries.values()) {
            try { dispose.invoke(entry.state()); } catch (ReflectiveOperationException ignored) {}
        }
        entries.clear();
        level = null;
    }

    /**
     * Returns true only after draw succeeds; false tells the caller to use its own renderer. The
     * cached entry is first dropped when its model differs from the selection, even when the new
     * selection is not a model, so switching away disposes the state before the early returns.
     */
    public boolean render(HumanoidMindEntity mind, float yaw, float partial, PoseStack pose,
            MultiBufferSource buffer, int packedLight) {
        String selection = MindAppearanceSelections.selected(mind);
        // "ysm:foo" gives "foo"; any other selection gives an empty string, which means no model.
        String requested = selection.startsWith("ysm:") ? selection.substring(4) : "";
        Entry selected = entries.get(mind.m_20148_());
        if (selected != null && !selected.model().equals(requested)) {
            try { dispose.invoke(selected.state()); } catch (ReflectiveOperationException ignored) {}
            entries.remove(mind.m_20148_());
        }
        if (requested.isEmpty()) {
            return false;
        }
        if (renderer == null || failed) {
            return false;
        }
        try {
            // An identity comparison: entries from another level hold proxies built in that level,
            // so a level change disposes all of them first.
            if (level != mind.m_9236_()) {
                clear();
                level = mind.m_9236_();
            }
            // Every 100 ticks, drop proxies whose mind is no longer in the level.
            if ((mind.f_19797_ - lastPrune) > 100 || mind.f_19797_ < lastPrune) {
                // The second condition restarts the window when the count goes backwards: with
                // lastPrune 500, a mind at tick 20 prunes at once. The count comes from whichever
                // mind renders, so with several minds the window follows their mixed counts.
                lastPrune = mind.f_19797_;
                var iterator = entries.entrySet().iterator();
                while (iterator.hasNext()) {
                    var stored = iterator.next();
                    Entity live = ((net.minecraft.client.multiplayer.ClientLevel) level).m_6815_(stored.getValue().entityId());
                    // An entry survives only when its numeric id still resolves to an entity with
                    // the same UUID, so an id reused by another entity also causes disposal.
                    if (live == null || !live.m_20148_().equals(stored.getKey())) {
                        dispose.invoke(stored.getValue().state());
                        iterator.remove();
                    }
                }
            }
            // The catalog is checked on every frame, so a model that loads later is picked up.
            @SuppressWarnings("unchecked")
            Map<String, ?> models = (Map<String, ?>) catalog.invoke(null);
            // A missing name falls back without creating a proxy, and the status text names the
            // requested model.
            if (!models.containsKey(requested)) {
                availability = "YSM 模型未就绪，使用原外观：" + requested;
                return false;
            }
            Entry entry = entries.get(mind.m_20148_());
            if (entry == null) {
                // The proxy is only used for rendering and is never added to the level.
                Proxy proxy = new Proxy(mind);
                Object state = proxy.getCapability(attachment)
                        .orElseThrow(() -> new IllegalStateException("YSM player capability absent"));
                // The model is selected once, at creation; a later change of selection is handled
                // by the disposal at the top of this method.
                select.invoke(state, requested, null);
                // crankReady is computed once per entry from the config directory's
                // yes_steve_model/custom folder, so rules installed later apply only after the
                // entry is rebuilt.
                entry = new Entry(proxy, state, mind.m_19879_(), requested,
                        MindYsmCrankPoseRules.installed(FMLPaths.CONFIGDIR.get()
                                .resolve("yes_steve_model/custom"), requested));
                entries.put(mind.m_20148_(), entry);
                com.mojang.logging.LogUtils.getLogger().info(
                        "NATIVE_MIND independent proxy created entity={} proxy={}", mind.m_20148_(), proxy.m_20148_());
            }

            // Position, rotation and the paired fields beside them are copied one to one from the
            // mind on every frame, so the proxy matches the mind at this draw.
            Player player = entry.player();
            player.m_146884_(mind.m_20182_());
            player.f_19854_ = mind.f_19854_;
            player.f_19855_ = mind.f_19855_;
            player.f_19856_ = mind.f_19856_;
            player.f_19790_ = mind.f_19790_;
            player.f_19791_ = mind.f_19791_;
            player.f_19792_ = mind.f_19792_;
            player.m_146922_(mind.m_146908_());
            player.f_19859_ = mind.f_19859_;
            player.m_146926_(mind.m_146909_());
            player.f_19860_ = mind.f_19860_;
            player.f_20883_ = mind.f_20883_;
            player.f_20884_ = mind.f_20884_;
            player.f_20885_ = mind.f_20885_;
            player.f_20886_ = mind.f_20886_;
            // Advance the proxy's walk animation toward the mind's only once per new tick.
            if (player.f_19797_ != mind.f_19797_) {
                // Passes the difference between the mind's and the proxy's m_267756_ values with
                // factor 1.0, e.g. 12.4 minus 12.0 gives 0.4, then copies the mind's m_267731_
                // value.
                player.f_267362_.m_267566_(
                        mind.f_267362_.m_267756_() - player.f_267362_.m_267756_(), 1.0F);
                player.f_267362_.m_267771_(mind.f_267362_.m_267731_());
            }
            // The tick is copied only after the check above, so a second frame in the same tick
            // skips the walk update.
            player.f_19797_ = mind.f_19797_;
            player.f_20921_ = mind.f_20921_;
            player.f_20920_ = mind.f_20920_;
            player.f_20911_ = mind.f_20911_;
            player.f_20913_ = mind.f_20913_;
            player.f_20912_ = mind.f_20912_;
            player.m_20124_(mind.m_20089_());
            player.m_20256_(mind.m_20184_());
            // Also count the mind as grounded when it is not moving vertically and a collision
            // sits just below its feet.
            AABB box = mind.m_20191_();
            // The probe box runs from 0.06 below the bottom of the mind's box to 0.001 above it,
            // so a bottom at 64.0 probes 63.94 to 64.001; the vertical test needs m_20186_ within
            // 0.01 of f_19791_.
            boolean supported = Math.abs(mind.m_20186_() - mind.f_19791_) < 0.01
                    && mind.m_9236_().m_186434_(mind, new AABB(box.f_82288_,
                    box.f_82289_ - 0.06, box.f_82290_, box.f_82291_,
                    box.f_82289_ + 0.001, box.f_82293_)).iterator().hasNext();
            player.m_6853_(mind.m_20096_() || supported);
            player.f_19787_ = mind.f_19787_;
            player.f_19867_ = mind.f_19867_;
            player.m_6858_(mind.m_20142_());
            player.m_20260_(mind.m_6144_());
            player.f_20916_ = mind.f_20916_;
            player.f_20919_ = mind.f_20919_;
            // Copy equipment, leaving armor slots empty when the mind hides its armor.
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                player.m_8061_(slot, slot.m_20743_() == EquipmentSlot.Type.ARMOR && !mind.isShowArmor()
                        ? ItemStack.f_41583_ : mind.m_6844_(slot));
            }

            // A result other than Boolean TRUE, null included, falls back with loading status
            // while the entry stays cached for the next frame.
            refresh.invoke(entry.state());
            if (!Boolean.TRUE.equals(ready.invoke(entry.state()))
                    || !Boolean.TRUE.equals(loaded.invoke(entry.state()))) {
                availability = "YSM 正在加载，使用原外观：" + requested;
                return false;
            }
            // Only entries with crank rules reach this: MindYsmCrankPoseRules.next decides from
            // the mind's state and the current extra animation, where "STOP" stops it, an empty
            // string leaves it alone, and any other value is played by that name.
            if (entry.crankReady()) {
                boolean playing = Boolean.TRUE.equals(extraPlaying.invoke(entry.state()));
                String current = String.valueOf(extraName.invoke(entry.state()));
                String action = MindYsmCrankPoseRules.next(
                        mind.m_6084_(), mind.isCrankWorking(), mind.m_5737_() == net.minecraft.world.entity.HumanoidArm.RIGHT,
                        playing, current);
                if ("STOP".equals(action)) {
                    stopExtra.invoke(entry.state());
                } else if (!action.isEmpty()) {
                    playExtra.invoke(entry.state(), action);
                }
                // Clear the proxy's swing state while cranking.
                if (mind.isCrankWorking()) {
                    player.f_20921_ = 0.0F;
                    player.f_20920_ = 0.0F;
                    player.f_20911_ = false;
                    player.f_20913_ = 0;
                }
            }
            // The push and pop enclose only the riding offset, so the caller's pose is unchanged
            // after draw, even when draw throws.
            pose.m_85836_();
            try {
                if (mind.m_20159_() && mind.m_20202_() != null) {
                    // Shift by the difference between the proxy's and the mind's riding offsets.
                    Vec3 sit = new Vec3(0.0, player.m_6049_() - mind.m_6049_(), 0.0);
                    pose.m_85837_(sit.f_82479_, sit.f_82480_, sit.f_82481_);
                }
                draw.invoke(renderer, player, yaw, partial, pose, buffer, packedLight);
            } finally {
                pose.m_85849_();
            }
            // A successful draw replaces any earlier fallback status with the model name.
            availability = "已启用 YSM：" + requested;
            if (!reported) {
                reported = true;
                com.mojang.logging.LogUtils.getLogger().info(
                        "NATIVE_MIND native render invoked model={} sourceGround={} supported={} walk={}",
                        requested, mind.m_20096_(), supported, mind.f_267362_.m_267731_());
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            failed = true;
            com.mojang.logging.LogUtils.getLogger().error("NATIVE_MIND failed; original renderer retained", e);
            return false;
        }
    }
}
