/*
 * Wires up the mod's client side and keeps the client's copy of the mind state that the HUD and
 * screens read. The constructor registers a config screen factory, mod-bus listeners for
 * renderers, key mappings, particles, menu screens and Create compat, and game-bus listeners for
 * key input, client ticks, GUI rendering, living rendering and logout. ClientData holds static
 * fields for the latest mind list snapshot, the viewed, active and navigation selections, and
 * per-mind AI profile and personality payloads keyed by exact mind uuid. Key presses send packets
 * or open screens. While a mind is being navigated to, the tick handler asks the server for the
 * mind list again every 20 ticks. init must receive the mod event bus early enough for the
 * registration events to reach these listeners.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.compat.CreateCompatLoader;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import org.lwjgl.glfw.GLFW;

public final class SporeaiClient {
    /**
     * Counted in END-phase client ticks, so at the normal 20 ticks per second the mind list is
     * re-requested about once a second while navigating.
     */
    private static final int NAVIGATION_REFRESH_INTERVAL_TICKS = 20;
    /**
     * The key mappings are created when the class loads and only take effect once onKeyRegister
     * registers them; the defaults are U, I, J and F8.
     */
    public static final KeyMapping TOGGLE_UI = new KeyMapping("key.spore_ai.mind_monitor", GLFW.GLFW_KEY_U, "key.categories.spore_ai");
    public static final KeyMapping SELECT_MIND = new KeyMapping("key.spore_ai.select_mind", GLFW.GLFW_KEY_I, "key.categories.spore_ai");
    public static final KeyMapping MOUNT_SKILL = new KeyMapping("key.spore_ai.mount_skill", GLFW.GLFW_KEY_J, "key.categories.spore_ai"); // User can change in options
    public static final KeyMapping APPEARANCE = new KeyMapping("key.spore_ai.appearance", GLFW.GLFW_KEY_F8, "key.categories.spore_ai");

    /**
     * The instance is not stored anywhere; the method-reference listeners bound to it keep it
     * alive, and with it the navigationRefreshTicks counter.
     */
    public static void init(IEventBus modEventBus) {
        new SporeaiClient(modEventBus);
    }

    private SporeaiClient(IEventBus modEventBus) {
        // The factory passes the parent screen to AIConfigurationSectionScreen, so the config
        // button in the mod list opens that screen with a way back.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class, () ->
                new ConfigScreenHandler.ConfigScreenFactory((mc, parent) -> new AIConfigurationSectionScreen(parent)));
        modEventBus.addListener(this::registerRenderers);
        modEventBus.addListener(this::onKeyRegister);
        modEventBus.addListener(this::registerParticleProviders);
        modEventBus.addListener(this::registerScreens);
        // The compat loader is always called, with a flag saying whether a mod with id "create" is
        // loaded, and decides for itself what to register.
        CreateCompatLoader.registerClient(ModList.get().isLoaded("create"), modEventBus);

        // These five go on the game event bus, unlike the four registration listeners above, which
        // go on the mod bus.
        MinecraftForge.EVENT_BUS.addListener(this::onKeyInput);
        MinecraftForge.EVENT_BUS.addListener(this::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(this::onRenderGui);
        MinecraftForge.EVENT_BUS.addListener(this::onRenderLivingPre);
        MinecraftForge.EVENT_BUS.addListener(this::onClientLogout);
    }

    /**
     * Flipped by the TOGGLE_UI key; gates only the status panel in onRenderGui, not the navigation
     * banner.
     */
    public static boolean showUI = false;


    /**
     * Static client-side state shared by the HUD, the screens and the navigation text; every
     * lookup by uuid treats null or blank as "none".
     */
    public static class ClientData {
        public static double affection = 50.0;
        public static int hivePoints = 0;
        public static int playerPoints = 0;
        public static String mindName = "心智";
        public static String shortId = "";
        public static String mindUuid = "";
        public static int mindCount = 0;
        public static boolean detailedIdentity = false;
        public static boolean humanForm = false;
        /**
         * These HUD fields keep their defaults until they are set; applyMindList overwrites them
         * with placeholder values only when no active mind is reported.
         */
        public static String targetPos = "未找到 (可能已战死或休眠)";
        /**
         * Replaced wholesale by applyMindList with an unmodifiable copy; indices into it are valid
         * only for the current snapshot.
         */
        public static List<Sporeai.MindListEntry> minds = List.of();
        /**
         * -1 means no mind is viewed; viewedMind bounds-checks it, so a stale index yields null
         * rather than an exception.
         */
        public static int viewedMindIndex = -1;
        public static String activeMindUuid = "";
        public static String navigationMindUuid = "";
        /**
         * Mutually exclusive with navigationMindUuid: setWarNavigationTarget clears the uuid, and
         * choosing a mind in toggleNavigation clears this target.
         */
        private static WarOverviewTrackingRules.Selectable warNavigationTarget;
        /**
         * Server and client game times taken at the same moment, so countdownText can add the
         * client ticks elapsed since the snapshot to the server time.
         */
        public static long mindListSnapshotServerTick = 0L;
        public static long mindListSnapshotClientTick = 0L;
        /**
         * One payload per exact mind uuid, and a newer payload replaces the older one; only the
         * two result maps have removal methods.
         */
        private static final Map<String, MindAIProfilePayloads.SyncMindAIProfilePayload> mindAIProfiles = new HashMap<>();
        private static final Map<String, MindAIProfilePayloads.MindAIProfileResultPayload> mindAIProfileResults = new HashMap<>();
        private static final Map<String, MindPersonalityPayloads.SyncMindPersonalityPayload> mindPersonalities = new HashMap<>();
        private static final Map<String, MindPersonalityPayloads.MindPersonalityResultPayload> mindPersonalityResults = new HashMap<>();

        /**
         * The viewed uuid is read before minds is replaced, so the selection follows the same mind
         * even if its index moves. Example: viewing uuid B at index 2, new list [B, C] gives index
         * 0. If B is gone, the active mind's index is used, then 0, then -1 for an empty list.
         */
        public static void applyMindList(List<Sporeai.MindListEntry> entries, String activeUuid, int privatePlayerPoints, long serverGameTime) {
            String viewedUuid = viewedMind() == null ? "" : viewedMind().mindUuid();
            // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
            // leak in; it throws if any entry is null.
            minds = entries == null ? List.of() : List.copyOf(entries);
            activeMindUuid = activeUuid == null ? "" : activeUuid;
            playerPoints = privatePlayerPoints;
            mindCount = minds.size();
            mindListSnapshotServerTick = serverGameTime;
            // Recorded together with the server tick above; both form the baseline that
            // countdownText extrapolates from.
            mindListSnapshotClientTick = currentClientGameTime();
            int preserved = indexOf(viewedUuid);
            int activeIndex = indexOf(activeMindUuid);
            viewedMindIndex = preserved >= 0 ? preserved : activeIndex >= 0 ? activeIndex : minds.isEmpty() ? -1 : 0;
            // Navigation is dropped when its mind is missing from the new list, archived or
            // permanently dead, so the banner never points at a mind that is gone.
            Sporeai.MindListEntry navigationTarget = navigationMind();
            if (!navigationMindUuid.isBlank() && (navigationTarget == null || navigationTarget.archived() || navigationTarget.permanentlyDead())) {
                navigationMindUuid = "";
            }
            // With no active mind the HUD fields fall back to placeholders; when there is an
            // active mind, this method leaves them unchanged.
            if (activeMindUuid.isBlank()) {
                mindName = "无可用心智";
                shortId = "";
                mindUuid = "";
                hivePoints = 0;
                affection = 0.0;
                humanForm = false;
                targetPos = "未连接";
            }
        }


        public static void applyMindAIProfile(MindAIProfilePayloads.SyncMindAIProfilePayload payload) {
            // Null payloads and blank uuids are ignored; a repeated uuid overwrites the stored
            // payload.
            if (payload == null || payload.mindUuid().isBlank()) return;
            mindAIProfiles.put(payload.mindUuid(), payload);
        }

        public static void applyMindAIProfileResult(MindAIProfilePayloads.MindAIProfileResultPayload payload) {
            if (payload == null || payload.mindUuid().isBlank()) return;
            mindAIProfileResults.put(payload.mindUuid(), payload);
        }

        /**
         * Returns null both for a null or blank uuid and for a uuid that has no payload yet.
         */
        public static MindAIProfilePayloads.SyncMindAIProfilePayload mindAIProfile(String exactMindUuid) {
            return exactMindUuid == null || exactMindUuid.isBlank() ? null : mindAIProfiles.get(exactMindUuid);
        }

        public static MindAIProfilePayloads.MindAIProfileResultPayload mindAIProfileResult(String exactMindUuid) {
            return exactMindUuid == null || exactMindUuid.isBlank() ? null : mindAIProfileResults.get(exactMindUuid);
        }

        /**
         * A null argument is ignored; removing a uuid that is not present changes nothing.
         */
        public static void clearMindAIProfileResult(String exactMindUuid) {
            if (exactMindUuid != null) mindAIProfileResults.remove(exactMindUuid);
        }

        public static void applyMindPersonality(MindPersonalityPayloads.SyncMindPersonalityPayload payload) {
            if (payload == null || payload.mindUuid().isBlank()) return;
            mindPersonalities.put(payload.mindUuid(), payload);
        }

        public static void applyMindPersonalityResult(MindPersonalityPayloads.MindPersonalityResultPayload payload) {
            if (payload == null || payload.mindUuid().isBlank()) return;
            mindPersonalityResults.put(payload.mindUuid(), payload);
        }

        public static MindPersonalityPayloads.SyncMindPersonalityPayload mindPersonality(String exactMindUuid) {
            return exactMindUuid == null || exactMindUuid.isBlank() ? null : mindPersonalities.get(exactMindUuid);
        }

        public static MindPersonalityPayloads.MindPersonalityResultPayload mindPersonalityResult(String exactMindUuid) {
            return exactMindUuid == null || exactMindUuid.isBlank() ? null : mindPersonalityResults.get(exactMindUuid);
        }

        public static void clearMindPersonalityResult(String exactMindUuid) {
            if (exactMindUuid != null) mindPersonalityResults.remove(exactMindUuid);
        }

        /**
         * Returns null when the index is -1 or past the end of the current list.
         */
        public static Sporeai.MindListEntry viewedMind() {
            return viewedMindIndex >= 0 && viewedMindIndex < minds.size() ? minds.get(viewedMindIndex) : null;
        }

        /**
         * The wrapping and direction rules are in MindUiRules.cycleViewedIndex; this only stores
         * its result against the current list size.
         */
        public static void cycleViewedMind(int direction) {
            viewedMindIndex = MindUiRules.cycleViewedIndex(viewedMindIndex, minds.size(), direction);
        }

        /**
         * Acts as a toggle: passing the navigated uuid again turns navigation off, a different
         * uuid switches to it, and null or blank clears it. Turning navigation off does not
         * restore a war target cleared earlier.
         */
        public static void toggleNavigation(String exactMindUuid) {
            if (exactMindUuid == null || exactMindUuid.isBlank()) {
                navigationMindUuid = "";
                return;
            }
            navigationMindUuid = exactMindUuid.equals(navigationMindUuid) ? "" : exactMindUuid;
            if (!navigationMindUuid.isBlank()) {
                warNavigationTarget = null;
            }
        }

        public static boolean isNavigating(String exactMindUuid) {
            return exactMindUuid != null && exactMindUuid.equals(navigationMindUuid);
        }

        /**
         * Linear search in the latest snapshot; null when nothing is navigated or the mind is not
         * in the current list.
         */
        public static Sporeai.MindListEntry navigationMind() {
            if (navigationMindUuid.isBlank()) return null;
            for (Sporeai.MindListEntry entry : minds) {
                if (navigationMindUuid.equals(entry.mindUuid())) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * A war target takes precedence over mind navigation; an empty result means onRenderGui
         * draws no banner.
         */
        public static String navigationText() {
            String war = warNavigationText();
            if (!war.isEmpty()) return war;
            Sporeai.MindListEntry entry = navigationMind();
            Minecraft mc = Minecraft.m_91087_();
            // No text without a navigated entry or without f_91074_.
            if (entry == null || mc.f_91074_ == null) return "";
            String playerDimension = mc.f_91074_.m_9236_().m_46472_().m_135782_().toString();
            return MindUiRules.navigationText(
                    entry.locationKind(),
                    entry.locationDimension(),
                    entry.locationX(),
                    entry.locationY(),
                    entry.locationZ(),
                    playerDimension,
                    mc.f_91074_.m_20185_(),
                    mc.f_91074_.m_20189_(),
                    mc.f_91074_.m_146908_());
        }

        /**
         * Selecting a war target cancels mind navigation, keeping the two targets exclusive.
         */
        public static void setWarNavigationTarget(WarOverviewTrackingRules.Selectable target) {
            warNavigationTarget = target;
            navigationMindUuid = "";
        }

        public static void clearWarNavigationTarget() {
            warNavigationTarget = null;
        }

        public static String warNavigationText() {
            Minecraft mc = Minecraft.m_91087_();
            WarOverviewTrackingRules.Selectable target = warNavigationTarget;
            if (target == null || mc.f_91074_ == null) return "";
            String playerDimension = mc.f_91074_.m_9236_().m_46472_().m_135782_().toString();
            // War targets are always shown with the fixed kind "LAST_KNOWN". Coordinates are
            // rounded to ints with Math.round, so 10.5 becomes 11 and -10.5 becomes -10.
            return MindUiRules.navigationText(
                    "LAST_KNOWN",
                    target.dimension(),
                    (int) Math.round(target.x()),
                    (int) Math.round(target.y()),
                    (int) Math.round(target.z()),
                    playerDimension,
                    mc.f_91074_.m_20185_(),
                    mc.f_91074_.m_20189_(),
                    mc.f_91074_.m_146908_());
        }


        /**
         * Tumor countdowns pass the target tick through as given, without extrapolation. NONE or a
         * negative target gives no text. Any other kind adds the elapsed client ticks to the
         * snapshot before asking MindUiRules for the remaining ticks.
         */
        public static String countdownText(Sporeai.MindListEntry entry) {
            if (entry == null) return "";
            if ("TUMOR_UNKNOWN".equals(entry.countdownKind()) || "TUMOR_GROWTH".equals(entry.countdownKind())) {
                return MindUiRules.countdownText(entry.countdownKind(), entry.countdownTargetTick());
            }
            if ("NONE".equals(entry.countdownKind()) || entry.countdownTargetTick() < 0L) {
                return "";
            }
            // Example: snapshot client tick 5000, current 5100 gives 100 elapsed. If the client
            // time reads 0 because there is no f_91073_, 0 - 5000 is clamped to 0.
            long elapsedClientTicks = Math.max(0L, currentClientGameTime() - mindListSnapshotClientTick);
            long remaining = MindUiRules.remainingCountdownTicks(entry.countdownTargetTick(), mindListSnapshotServerTick, elapsedClientTicks);
            return MindUiRules.countdownText(entry.countdownKind(), remaining);
        }

        /**
         * Returns 0 when f_91073_ is null, which countdownText clamps against.
         */
        private static long currentClientGameTime() {
            Minecraft mc = Minecraft.m_91087_();
            return mc.f_91073_ == null ? 0L : mc.f_91073_.m_46467_();
        }

        /**
         * Returns the first matching index, or -1 for a null, blank or unknown uuid.
         */
        private static int indexOf(String uuid) {
            if (uuid == null || uuid.isBlank()) return -1;
            for (int i = 0; i < minds.size(); i++) {
                if (uuid.equals(minds.get(i).mindUuid())) return i;
            }
            return -1;
        }
    }

    /**
     * Builds a fresh HIVE_TOTEM stack and passes it to m_109113_, but only when f_91074_ is
     * present.
     */
    public static void playHiveTotemAnimation() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) {
            mc.f_91063_.m_109113_(new ItemStack(Sporeai.HIVE_TOTEM.get()));
        }
    }

    private void registerScreens(FMLClientSetupEvent event) {
        // FMLClientSetupEvent handlers may run in parallel with other mods, so the screen
        // registration is queued with enqueueWork to run on the main thread.
        event.enqueueWork(() -> MenuScreens.m_96206_(Sporeai.MIND_GIRL_MENU.get(), MindGirlScreen::new));
    }

    private void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Sporeai.MIND_GIRL.get(), HumanoidMindRenderer::new);
    }

    private void registerParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(Sporeai.MAGIC_CIRCLE.get(), MagicCircleParticle.Provider::new);
    }

    /**
     * Only registered mappings show up in the controls menu and get their rebinding saved.
     */
    private void onKeyRegister(RegisterKeyMappingsEvent event) {
        event.register(TOGGLE_UI);
        event.register(SELECT_MIND);
        event.register(MOUNT_SKILL);
        event.register(APPEARANCE);
    }

    /**
     * Each key is checked separately, so one input event can trigger more than one of these
     * branches.
     */
    private void onKeyInput(InputEvent.Key event) {
        if (TOGGLE_UI.m_90859_()) {
            showUI = !showUI;
            // 发送开关状态指令给服务器，并附带当前锁定的 mindUuid
            PacketDistributor.sendToServer(new Sporeai.ToggleGlowPayload(showUI, ClientData.mindUuid));
        }

        if (SELECT_MIND.m_90859_()) {
            Minecraft mc = Minecraft.m_91087_();
            // The monitor screen opens only when f_91074_ is present and f_91080_ is null.
            if (mc.f_91074_ != null && mc.f_91080_ == null) {
                mc.m_91152_(new MindMonitorScreen());
            }
        }

        if (APPEARANCE.m_90859_()) {
            Minecraft mc = Minecraft.m_91087_();
            // The appearance screen picks the mind under the crosshair itself.
            if (mc.f_91074_ != null && mc.f_91080_ == null) {
                mc.m_91152_(new MindAppearanceScreen(null));
            }
        }

        if (MOUNT_SKILL.m_90859_()) {
            Minecraft mc = Minecraft.m_91087_();
            // The mount skill packet carries the id from m_19879_ of the entity returned by
            // m_20202_, and is sent only when SporeRideManager reports a manual rider.
            if (mc.f_91074_ != null && mc.f_91074_.m_20202_() != null && SporeRideManager.isManualRider(mc.f_91074_.m_20202_(), mc.f_91074_)) {
                PacketDistributor.sendToServer(new Sporeai.UseMountSkillPayload(mc.f_91074_.m_20202_().m_19879_()));
            }
        }
    }

    /**
     * Per-instance tick counter; reset whenever the refresh conditions stop holding.
     */
    private int navigationRefreshTicks = 0;

    private void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both START and END phases, so filtering to END counts each tick
        // once.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // The counter is reset when navigation is off or MindMonitorScreen is open, so after
        // navigation resumes the first request comes a full 20 ticks later.
        if (mc.f_91074_ == null || ClientData.navigationMindUuid.isBlank() || mc.f_91080_ instanceof MindMonitorScreen) {
            navigationRefreshTicks = 0;
            return;
        }
        if (++navigationRefreshTicks >= NAVIGATION_REFRESH_INTERVAL_TICKS) {
            navigationRefreshTicks = 0;
            PacketDistributor.sendToServer(new Sporeai.RequestMindListPayload());
        }
    }

    /**
     * Clears the war overview and token usage snapshots and the war target so the next session
     * does not show stale data; the rest of ClientData is left as it is.
     */
    private void onClientLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        WarOverviewPayloads.clearClientSnapshots();
        TokenUsagePayloads.clearClientSnapshot();
        ClientData.clearWarNavigationTarget();
    }


    /**
     * Cancelling the Pre event skips the normal render of that entity for this frame.
     */
    private void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
        if (hidesMount(event.getEntity())) event.setCanceled(true);
    }

    /**
     * The entity is the local player's manually ridden mount and the camera is in first
     * person with HIDE_MOUNT_IN_FIRST_PERSON on. The calamity renderer mixins that draw a YSM
     * model before RenderLivingEvent.Pre is posted ask this too.
     */
    public static boolean hidesMount(Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        // 仅在第一人称视角生效
        if (mc.f_91074_ != null && mc.f_91066_.m_92176_().m_90612_()) {
            // 从集中配置读取开关，未加载配置时默认隐藏
            if (HiveConfig.HIDE_MOUNT_IN_FIRST_PERSON == null || HiveConfig.HIDE_MOUNT_IN_FIRST_PERSON.get()) {
                // Only the exact entity returned by m_20202_ is hidden; other entities never are.
                if (entity == mc.f_91074_.m_20202_()) {
                    return SporeRideManager.isManualRider(entity, mc.f_91074_);
                }
            }
        }
        return false;
    }

    /**
     * Draws two independent overlays: the status panel when showUI is on, and the centered
     * navigation banner whenever there is navigation text. Both are suppressed while
     * MindMonitorScreen is open.
     */
    private void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        if (showUI && !(mc.f_91080_ instanceof MindMonitorScreen)) {
            GuiGraphics guiGraphics = event.getGuiGraphics();
            Font font = mc.f_91062_;

            double affection = ClientData.affection;
            boolean isHuman = ClientData.humanForm;
            // Falls back to 150 when the config value is not loaded.
            int yandereThresh = HiveConfig.YANDERE_AFFECTION_THRESHOLD != null ? HiveConfig.YANDERE_AFFECTION_THRESHOLD.get() : 150;
            
            // 计算好感度百分比，使用配置中的动态阈值
            double ratio = affection / Math.max(1, yandereThresh);
            // Example: affection 50 with threshold 150 gives ratio 0.333 and 33%; affection 200
            // gives 1.33, which is clamped to 100. Math.max(1, …) keeps a zero or negative
            // threshold from dividing by it.
            int percent = Math.max(0, Math.min(100, (int) Math.round(ratio * 100)));

            String titlePrefix;
            // Tiers are tested from the top at 1.0, 0.66, 0.33 and 0.1, so the 0.333 ratio above
            // lands in the 0.33 tier; the § prefixes are Minecraft formatting codes.
            if (isHuman) {
                if (ratio >= 1.0) titlePrefix = "§4[至死不渝的爱恋]";
                else if (ratio >= 0.66) titlePrefix = "§d[炽热的羁绊]";
                else if (ratio >= 0.33) titlePrefix = "§6[悸动的少女]";
                else if (ratio >= 0.1) titlePrefix = "§e[温热的灵魂链接]";
                else titlePrefix = "§7[断裂的契约残响]";
            } else {
                if (ratio >= 1.0) titlePrefix = "§4[血肉共鸣]";
                else if (ratio >= 0.66) titlePrefix = "§c[躁动的链接]";
                else if (ratio >= 0.33) titlePrefix = "§5[来自她的注视]";
                else if (ratio >= 0.1) titlePrefix = "§8[冰冷的真菌意志]";
                else titlePrefix = "§7[微弱的异星脑波]";
            }

            // detailedIdentity chooses between a line with the mind name, short id and count and a
            // generic title.
            String nameLine = ClientData.detailedIdentity
                    ? String.format("§d当前心智：%s §8#%s §7(%d个心智)", ClientData.mindName, ClientData.shortId, ClientData.mindCount)
                    : (isHuman ? "§d心智娘状态" : "§5心智状态");
            String line1 = String.format("%s §f好感度：%.1f §7(%d%%)", titlePrefix, affection, percent);
            String line2 = String.format("§7私人养分：§f%d  §7当前心智养分：§f%d", ClientData.playerPoints, ClientData.hivePoints);

            // Both panel coordinates default to 10 when the config is not loaded.
            int x = HiveConfig.UI_POS_X != null ? HiveConfig.UI_POS_X.get() : 10;
            int y = HiveConfig.UI_POS_Y != null ? HiveConfig.UI_POS_Y.get() : 10;

            String aiText;
            // Fewer tiers than the title: human form splits at 1.0 and 0.66, the other form only
            // at 0.66.
            if (isHuman) {
                if (ratio >= 1.0) aiText = "§4[爱的信标] 绝对锁定 - 她的眼里只有你一个人";
                else if (ratio >= 0.66) aiText = "§d[灵魂羁绊] 雷达已激活 - 她正在乖乖等你回家";
                else aiText = "§a[真菌雷达] 视觉增强已启动 - 正在高亮心智娘位置";
            } else {
                if (ratio >= 0.66) aiText = "§4[血肉共鸣] 视网膜已覆盖 - 她正在狂热地注视着你";
                else aiText = "§a[真菌网络] 神经连接已激活 - 正在定位当前心智";
            }

            String line3 = (isHuman ? "§d心智娘" : "§cProto核心") + " 坐标：§f" + ClientData.targetPos;

            // 动态计算背景宽度，防止文字溢出
            int w1 = font.m_92895_(nameLine);
            int w2 = font.m_92895_(line1);
            int w3 = font.m_92895_(line2);
            int w4 = font.m_92895_(aiText);
            int w5 = font.m_92895_(line3);
            // The panel is as wide as its widest line, so a long name or position string widens
            // the background instead of spilling over.
            int maxW = Math.max(Math.max(w1, w2), Math.max(w3, Math.max(w4, w5)));
            
            // Five lines at 10-pixel steps end at y+40, so the box from y-5 to y+51 leaves a
            // margin of about 5 pixels; the second fill is a 2-pixel accent strip along the top
            // edge.
            guiGraphics.m_280509_(x - 5, y - 5, x + maxW + 5, y + 51, 0xA0100C12);
            guiGraphics.m_280509_(x - 5, y - 5, x + maxW + 5, y - 3, 0xFF7A2948);

            // The white base color applies only until a § code in the string changes it.
            guiGraphics.m_280488_(font, nameLine, x, y, 0xFFFFFF);
            guiGraphics.m_280488_(font, line1, x, y + 10, 0xFFFFFF);
            guiGraphics.m_280488_(font, line2, x, y + 20, 0xFFFFFF);
            guiGraphics.m_280488_(font, aiText, x, y + 30, 0xFFFFFF);
            guiGraphics.m_280488_(font, line3, x, y + 40, 0xFFFFFF);
        }
        if (!(mc.f_91080_ instanceof MindMonitorScreen)) {
            String navigationText = ClientData.navigationText();
            if (!navigationText.isEmpty()) {
                GuiGraphics guiGraphics = event.getGuiGraphics();
                Font font = mc.f_91062_;
                int width = font.m_92895_(navigationText);
                // Centered by halving (m_85445_ value minus text width); for example 400 and 100
                // give x = 150.
                int x = (mc.m_91268_().m_85445_() - width) / 2;
                int y = 12;
                guiGraphics.m_280509_(x - 6, y - 4, x + width + 6, y + 12, 0xB0141712);
                guiGraphics.m_280056_(font, navigationText, x, y, 0xFFE7D8B8, false);
            }
        }
    }
}
