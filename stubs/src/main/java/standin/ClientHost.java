// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package standin;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import org.lwjgl.glfw.GLFW;

import com.mojang.blaze3d.vertex.PoseStack;

import net.createmod.ponder.foundation.PonderIndex;
import net.createmod.ponder.foundation.PonderScene;
import net.createmod.ponder.foundation.PonderUI;
import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.ModList;

/**
 * The client half of the single-player game: joins Minecraft.getInstance() to the host's world
 * as the twin of the host's player, runs the client tick and draws a frame after it (HUD and
 * screen; drawing records text), and takes the console's client lines:
 * {@code key <mapping>}, {@code screen}, {@code click <label>}, {@code type <text>}, {@code config <modid>},
 * {@code ponder <item id>}, {@code creative <tab id>}, {@code draw}.
 */
public final class ClientHost {
    private static final Deque<Integer> PENDING_KEYS = new ArrayDeque<>();
    private static final Random RANDOM = new Random();
    /** Keys by GLFW name (the GLFW class itself is not loaded: it needs its native library). */
    private static final Map<String, Integer> NAMED_KEYS = Map.ofEntries(
            Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE), Map.entry("ENTER", GLFW.GLFW_KEY_ENTER),
            Map.entry("TAB", GLFW.GLFW_KEY_TAB), Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE),
            Map.entry("DELETE", GLFW.GLFW_KEY_DELETE), Map.entry("SPACE", GLFW.GLFW_KEY_SPACE),
            Map.entry("LEFT", GLFW.GLFW_KEY_LEFT), Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT),
            Map.entry("UP", GLFW.GLFW_KEY_UP), Map.entry("DOWN", GLFW.GLFW_KEY_DOWN),
            Map.entry("HOME", GLFW.GLFW_KEY_HOME), Map.entry("END", GLFW.GLFW_KEY_END));
    /** How far from the camera entities are drawn. */
    private static final double ENTITY_VIEW_DISTANCE = 64.0;
    /** Full light, as the packed light value. */
    private static final int FULL_BRIGHT = 0xF000F0;
    /** How many particles of a type received since the last draw line are printed each (the first). */
    private static final int KEPT_PARTICLES = 16;
    /** The particles the client level received since the last draw line, as printed (the first of each type). */
    private static final List<String> PARTICLES = new ArrayList<>();
    /** How many particles of each type the client level received since the last draw line. */
    private static final Map<String, Integer> PARTICLE_COUNTS = new LinkedHashMap<>();
    /** What the renderers noted of the entity being drawn while the draw line records, else null. */
    private static List<String> drawing;
    private static Host host;
    /** The server player the client's player is the twin of (Dev; a new one after a respawn). */
    private static ServerPlayer twin;

    private ClientHost() {
    }

    /**
     * Starts the client for the host's player: the resource reload (entity and block entity
     * renderers, ponder scenes, YSM's model menu key), then the world is joined.
     */
    public static void start(Host started) {
        host = started;
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91069_ = started.gameDir().toFile();
        ResourceManager resources = ResourceManager.classPath(ClientHost.class.getClassLoader());
        minecraft.m_91290_().m_6213_(resources);
        minecraft.m_167982_().m_6213_();
        PonderIndex.registerAll();
        com.elfmcys.yesstevemodel.O0o0oOO0OOO0O0OooOooOo0o.register();
        join(started.player());
    }

    /** The client leaves the world (ClientPlayerNetworkEvent.LoggingOut); for the host's stop. */
    public static void stop() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            return;
        }
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.f_91074_));
        minecraft.m_91152_(null);
        minecraft.f_91073_.m_171642_(minecraft.f_91074_.m_19879_(), Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        minecraft.setWorld(null, null, null, null);
    }

    /**
     * One client tick, shown in the client level (ClientLevel.show): the key presses, ClientTickEvent
     * START (which runs the queued client work of standin.Network), the perspective key turns the
     * camera, the player follows its twin, the open screen ticks, renderers tick, the entities make
     * their client-side effects (Entity.clientTick), particles tick, ClientTickEvent END; then a
     * frame is drawn.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.show(() -> tick(minecraft));
        } else {
            tick(minecraft);
        }
    }

    private static void tick(Minecraft minecraft) {
        while (!PENDING_KEYS.isEmpty()) {
            int key = PENDING_KEYS.poll();
            keyPress(minecraft, key, GLFW.GLFW_PRESS);
            keyPress(minecraft, key, GLFW.GLFW_RELEASE);
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (minecraft.f_91074_ != null && host != null) {
            while (minecraft.f_91066_.keyTogglePerspective.m_90859_()) {
                minecraft.f_91066_.setCameraType(minecraft.f_91066_.m_92176_().cycle());
            }
            followTwin(minecraft, host.player());
        }
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_86600_();
        }
        if (minecraft.f_91073_ != null) {
            minecraft.f_91063_.m_109148_();
            minecraft.f_91073_.m_104735_().forEach(Entity::clientTick);
            minecraft.f_91061_.m_107388_();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        render(minecraft);
    }

    /**
     * Shows particles the server level sent (ServerLevel.sendParticles), on the client's next tick,
     * when the client is in that level: count particles spread by a normal distribution over the
     * distances, or one particle moving with speed times the distances when count is 0.
     */
    public static void levelParticles(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                                      int count, double xDist, double yDist, double zDist, double speed) {
        Network.enqueue(LogicalSide.CLIENT, () -> {
            ClientLevel clientLevel = Minecraft.m_91087_().f_91073_;
            if (clientLevel == null || clientLevel.source() != level) {
                return;
            }
            if (count == 0) {
                clientLevel.m_7106_(particle, x, y, z, speed * xDist, speed * yDist, speed * zDist);
                return;
            }
            for (int i = 0; i < count; i++) {
                clientLevel.m_7106_(particle,
                        x + RANDOM.nextGaussian() * xDist, y + RANDOM.nextGaussian() * yDist, z + RANDOM.nextGaussian() * zDist,
                        RANDOM.nextGaussian() * speed, RANDOM.nextGaussian() * speed, RANDOM.nextGaussian() * speed);
            }
        });
    }

    /** A particle the client level received (ClientLevel.addParticle), for the next draw line. */
    public static void particle(ParticleOptions particle, double x, double y, double z) {
        String type = String.valueOf(BuiltInRegistries.PARTICLE_TYPE.m_7981_(particle.getType()));
        if (PARTICLE_COUNTS.merge(type, 1, Integer::sum) <= KEPT_PARTICLES) {
            PARTICLES.add("particle " + type + " at " + xyz(x, y, z));
        }
    }

    /** A renderer's note of what it did with the entity it draws; kept only while the draw line records. */
    public static void drew(String what) {
        if (drawing != null) {
            drawing.add(what);
        }
    }

    /** A console line for the client; false when it is not one. */
    public static boolean handleConsole(String line, PrintStream out) {
        if (line.equals("screen")) {
            printScreen(out);
            return true;
        }
        if (line.equals("draw")) {
            printDraw(out);
            return true;
        }
        if (line.startsWith("key ")) {
            pressKey(line.substring(4).strip(), out);
            return true;
        }
        if (line.startsWith("click ")) {
            click(line.substring(6).strip(), out);
            return true;
        }
        if (line.startsWith("type ")) {
            type(line.substring(5), out);
            return true;
        }
        if (line.startsWith("config ")) {
            openConfig(line.substring(7).strip(), out);
            return true;
        }
        if (line.startsWith("ponder ")) {
            openPonder(new ResourceLocation(line.substring(7).strip()), out);
            return true;
        }
        if (line.startsWith("creative ")) {
            openCreativeTab(new ResourceLocation(line.substring(9).strip()), out);
            return true;
        }
        return false;
    }

    /** The Ponder key held over the item: Ponder's screen with the item's scenes, when it has any. */
    private static void openPonder(ResourceLocation itemId, PrintStream out) {
        List<PonderScene> scenes = PonderIndex.scenes(itemId);
        if (!BuiltInRegistries.ITEM.m_7804_(itemId) || scenes.isEmpty()) {
            out.println("No Ponder scenes for " + itemId + ".");
            return;
        }
        Minecraft.m_91087_().m_91152_(new PonderUI(new ItemStack(BuiltInRegistries.ITEM.m_7745_(itemId)), scenes));
        out.println("Opened Ponder for " + itemId + " (" + scenes.size() + " scene(s)).");
    }

    /** The creative inventory opened at the tab (its items listed as the tab's generator fills it). */
    private static void openCreativeTab(ResourceLocation tabId, PrintStream out) {
        Minecraft minecraft = Minecraft.m_91087_();
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.m_7745_(tabId);
        if (tab == null) {
            out.println("No creative tab " + tabId + ".");
            return;
        }
        minecraft.m_91152_(new CreativeModeInventoryScreen(tab, minecraft.f_91074_.m_20310_(2)));
        out.println("Opened the creative tab " + tabId + ".");
    }

    /** The mods list's Config button for the mod: the screen its ConfigScreenFactory makes, over the open one. */
    private static void openConfig(String modId, PrintStream out) {
        Minecraft minecraft = Minecraft.m_91087_();
        Optional<ConfigScreenHandler.ConfigScreenFactory> factory = ModList.get().getModContainerById(modId)
                .flatMap(container -> container.getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class));
        if (factory.isEmpty()) {
            out.println("No mod '" + modId + "' with a Config button.");
            return;
        }
        minecraft.m_91152_(factory.get().screenFunction().apply(minecraft, minecraft.f_91080_));
        out.println("Opened the configuration of " + modId + ".");
    }

    // ---- world

    private static void join(ServerPlayer joined) {
        twin = joined;
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = new ClientLevel(joined.m_284548_());
        LocalPlayer player = new LocalPlayer(minecraft, level, joined);
        level.m_104630_(joined.m_19879_(), player);
        IntegratedServer server = joined.f_8924_ instanceof IntegratedServer integrated ? integrated : null;
        minecraft.setWorld(level, player, new ClientPacketListener(), server);
    }

    /**
     * The player follows its twin; a twin in another dimension, or a new twin (a respawn), takes the
     * client there.
     */
    private static void followTwin(Minecraft minecraft, ServerPlayer current) {
        boolean respawned = current != twin;
        if (minecraft.f_91073_.source() != current.ownLevel() || respawned) {
            twin = current;
            AbstractContainerMenu open = minecraft.f_91074_.f_36096_;
            minecraft.f_91073_.m_171642_(minecraft.f_91074_.m_19879_(), Entity.RemovalReason.CHANGED_DIMENSION);
            ClientLevel level = new ClientLevel(twin.m_284548_());
            LocalPlayer player = new LocalPlayer(minecraft, level, twin);
            level.m_104630_(twin.m_19879_(), player);
            if (open != minecraft.f_91074_.f_36095_ && !respawned) {
                player.f_36096_ = open;
            }
            minecraft.setWorld(level, player, minecraft.m_91403_(), minecraft.m_91092_());
        }
        minecraft.f_91074_.follow();
        Vec3 eye = minecraft.f_91074_.m_146892_();
        CameraType camera = minecraft.f_91066_.m_92176_();
        // Third person: 4 blocks behind the eyes, or in front of them looking back.
        Vec3 back = camera.m_90612_() ? Vec3.f_82478_ : minecraft.f_91074_.m_20154_().m_82490_(camera == CameraType.THIRD_PERSON_BACK ? -4.0 : 4.0);
        minecraft.f_91063_.m_109153_().setPosition(eye.m_82549_(back));
        minecraft.f_91077_ = pick(minecraft.f_91074_, eye);
    }

    /**
     * The entity under the crosshair within 3 blocks, else null (no block picking here); an entity
     * the eye is inside is not picked.
     */
    private static EntityHitResult pick(LocalPlayer player, Vec3 eye) {
        Vec3 look = player.m_20154_();
        double reach = 3.0;
        Vec3 end = eye.m_82520_(look.f_82479_ * reach, look.f_82480_ * reach, look.f_82481_ * reach);
        AABB area = new AABB(eye, end).m_82400_(1.0);
        EntityHitResult best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Entity entity : player.m_9236_().m_6249_(player, area, e -> !e.m_5833_())) {
            AABB box = entity.m_20191_().m_82400_(0.3);
            if (entity.m_20148_().equals(player.m_20148_()) || entity == player.m_20202_() || box.contains(eye)) {
                continue;
            }
            double distance = rayDistance(box, eye, look);
            if (distance >= 0.0 && distance <= reach && distance < bestDistance) {
                bestDistance = distance;
                best = new EntityHitResult(entity, eye.m_82520_(look.f_82479_ * distance, look.f_82480_ * distance, look.f_82481_ * distance));
            }
        }
        return best;
    }

    /** How far along the ray from origin in direction the box is first met (0 when inside), -1 when missed. */
    private static double rayDistance(AABB box, Vec3 origin, Vec3 direction) {
        double[] min = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] max = {box.f_82291_, box.f_82292_, box.f_82293_};
        double[] from = {origin.f_82479_, origin.f_82480_, origin.f_82481_};
        double[] dir = {direction.f_82479_, direction.f_82480_, direction.f_82481_};
        double near = 0.0;
        double far = Double.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(dir[axis]) < 1.0E-9) {
                if (from[axis] < min[axis] || from[axis] > max[axis]) {
                    return -1.0;
                }
                continue;
            }
            double t1 = (min[axis] - from[axis]) / dir[axis];
            double t2 = (max[axis] - from[axis]) / dir[axis];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) {
                return -1.0;
            }
        }
        return near;
    }

    // ---- input

    /** What the keyboard handler does with a key: the screen first, else the key mappings; then InputEvent.Key. */
    private static void keyPress(Minecraft minecraft, int key, int action) {
        Screen screen = minecraft.f_91080_;
        if (screen != null) {
            boolean handled = action == GLFW.GLFW_RELEASE ? screen.m_7920_(key, 0, 0) : screen.m_7933_(key, 0, 0);
            if (handled) {
                return;
            }
        }
        if (minecraft.f_91080_ == null) {
            if (action == GLFW.GLFW_RELEASE) {
                KeyMapping.set(key, false);
            } else {
                KeyMapping.set(key, true);
                KeyMapping.click(key);
            }
        }
        MinecraftForge.EVENT_BUS.post(new InputEvent.Key(key, 0, action, 0));
    }

    /** key: by mapping name (translation key) or translated name, else a key name such as E or ESCAPE. */
    private static void pressKey(String name, PrintStream out) {
        KeyMapping mapping = null;
        for (KeyMapping candidate : KeyMapping.all()) {
            if (candidate.m_90860_().equalsIgnoreCase(name) || I18n.m_118938_(candidate.m_90860_()).equalsIgnoreCase(name)) {
                mapping = candidate;
                break;
            }
        }
        int key = mapping != null ? mapping.keyCode() : glfwKey(name);
        if (key == GLFW.GLFW_KEY_UNKNOWN) {
            List<String> names = new ArrayList<>();
            for (KeyMapping candidate : KeyMapping.all()) {
                names.add(candidate.m_90860_());
            }
            out.println("No key mapping or key named '" + name + "'. Mappings: " + String.join(", ", names));
            return;
        }
        PENDING_KEYS.add(key);
        out.println("Pressed " + (mapping != null ? mapping.m_90860_() + " (" + keyName(key) + ")" : keyName(key))
                + "; it is handled on the next tick.");
    }

    /** A key by name: a letter, a digit, F1..F12 or one of {@link #NAMED_KEYS}; GLFW_KEY_UNKNOWN otherwise. */
    private static int glfwKey(String name) {
        String upper = name.toUpperCase(Locale.ROOT).replace(' ', '_');
        if (upper.length() == 1 && (upper.charAt(0) >= 'A' && upper.charAt(0) <= 'Z' || upper.charAt(0) >= '0' && upper.charAt(0) <= '9')) {
            return upper.charAt(0);
        }
        if (upper.matches("F([1-9]|1[0-2])")) {
            return GLFW.GLFW_KEY_F1 + Integer.parseInt(upper.substring(1)) - 1;
        }
        return NAMED_KEYS.getOrDefault(upper, GLFW.GLFW_KEY_UNKNOWN);
    }

    private static String keyName(int key) {
        if (key >= 'A' && key <= 'Z' || key >= '0' && key <= '9') {
            return String.valueOf((char) key);
        }
        if (key >= GLFW.GLFW_KEY_F1 && key <= GLFW.GLFW_KEY_F12) {
            return "F" + (key - GLFW.GLFW_KEY_F1 + 1);
        }
        for (Map.Entry<String, Integer> named : NAMED_KEYS.entrySet()) {
            if (named.getValue() == key) {
                return named.getKey();
            }
        }
        return "key " + key;
    }

    private static void click(String label, PrintStream out) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) {
            out.println("No screen is open.");
            return;
        }
        Optional<AbstractWidget> found = findWidget(screen, label);
        if (found.isEmpty()) {
            out.println("No widget labelled '" + label + "' on " + plain(screen.m_96636_()) + ".");
            return;
        }
        AbstractWidget widget = found.get();
        if (!widget.f_93624_ || !widget.f_93623_) {
            out.println("'" + plain(widget.m_6035_()) + "' is " + (widget.f_93624_ ? "inactive" : "hidden") + "; nothing happens.");
            return;
        }
        double x = widget.m_252754_() + widget.f_93618_ / 2.0;
        double y = widget.m_252907_() + widget.f_93619_ / 2.0;
        boolean handled = screen.m_6375_(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        screen.m_6348_(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        out.println(handled ? "Clicked '" + plain(widget.m_6035_()) + "'." : "The screen did not take the click on '" + plain(widget.m_6035_()) + "'.");
    }

    /** The visible widget whose message is the label (ignoring case and formatting), else the only one containing it. */
    private static Optional<AbstractWidget> findWidget(Screen screen, String label) {
        List<AbstractWidget> containing = new ArrayList<>();
        AbstractWidget exact = null;
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget widget && widget.m_6035_() != null) {
                String message = plain(widget.m_6035_()).strip();
                if (message.equalsIgnoreCase(label)) {
                    if (exact == null || !exact.f_93624_ && widget.f_93624_) {
                        exact = widget;
                    }
                } else if (message.toLowerCase(Locale.ROOT).contains(label.toLowerCase(Locale.ROOT))) {
                    containing.add(widget);
                }
            }
        }
        if (exact != null) {
            return Optional.of(exact);
        }
        List<AbstractWidget> visible = containing.stream().filter(widget -> widget.f_93624_).toList();
        return visible.size() == 1 ? Optional.of(visible.get(0)) : containing.size() == 1 ? Optional.of(containing.get(0)) : Optional.empty();
    }

    /** type: into the focused edit box, else the first visible one (which gets the focus, as a click would). */
    private static void type(String text, PrintStream out) {
        Screen screen = Minecraft.m_91087_().f_91080_;
        if (screen == null) {
            out.println("No screen is open.");
            return;
        }
        EditBox box = screen.m_7222_() instanceof EditBox focused && focused.f_93624_ ? focused : null;
        if (box == null) {
            for (GuiEventListener child : screen.m_6702_()) {
                if (child instanceof EditBox candidate && candidate.f_93624_) {
                    box = candidate;
                    break;
                }
            }
        }
        if (box == null) {
            out.println("No text box on " + plain(screen.m_96636_()) + ".");
            return;
        }
        if (screen.m_7222_() != box) {
            screen.m_7522_(box);
        }
        for (char c : text.toCharArray()) {
            screen.m_5534_(c, 0);
        }
        out.println("Typed into '" + plain(box.m_6035_()) + "': now \"" + box.m_94155_() + "\"");
    }

    // ---- drawing

    /**
     * One frame: the entities in view (each through EntityRenderDispatcher.render), the HUD
     * (RenderGuiEvent.Post) while in a world, then the open screen; returns what the HUD and the
     * screen drew.
     */
    private static List<List<String>> render(Minecraft minecraft) {
        GuiGraphics hud = new GuiGraphics();
        if (minecraft.f_91073_ != null) {
            minecraft.f_91073_.show(() -> renderEntities(minecraft, null));
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(hud));
        }
        GuiGraphics screenGraphics = new GuiGraphics();
        if (minecraft.f_91080_ != null) {
            minecraft.f_91080_.m_88315_(screenGraphics, -1, -1, 0.0F);
        }
        return List.of(hud.drawnText(), screenGraphics.drawnText());
    }

    /**
     * The level's entities within the view distance of the camera, as the level renderer draws
     * them; the client's own player only when the camera is not first person. With a record, each
     * entity's line and what its renderers noted go there, then each buffer's vertex count.
     */
    private static void renderEntities(Minecraft minecraft, List<String> record) {
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        for (Entity entity : minecraft.f_91073_.m_104735_()) {
            if (entity == minecraft.f_91074_ && minecraft.f_91066_.m_92176_().m_90612_()
                    || entity.m_20182_().m_82557_(camera) > ENTITY_VIEW_DISTANCE * ENTITY_VIEW_DISTANCE) {
                continue;
            }
            List<String> notes = new ArrayList<>();
            drawing = record == null ? null : notes;
            try {
                minecraft.m_91290_().m_114384_(entity, entity.m_20185_() - camera.f_82479_, entity.m_20186_() - camera.f_82480_,
                        entity.m_20189_() - camera.f_82481_, entity.m_146908_(), 1.0F, pose, buffers, FULL_BRIGHT);
            } finally {
                drawing = null;
            }
            if (record != null) {
                // The dispatcher's note (its renderer) is the first, unless its render call was cancelled.
                record.add(BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_()) + " " + entity.m_19879_() + " at "
                        + xyz(entity.m_20185_(), entity.m_20186_(), entity.m_20189_()) + ", "
                        + (notes.isEmpty() ? "not drawn: its render call was cancelled" : notes.remove(0)));
                notes.forEach(note -> record.add("  " + note));
            }
        }
        buffers.m_109911_();
        if (record != null) {
            buffers.vertexCounts().forEach((type, vertices) -> record.add("buffer " + type + ": " + vertices + " vertices"));
        }
    }

    /**
     * The draw line: one render pass of the entities in view, as a frame draws them, printed one
     * line per thing drawn: the camera, each entity with what its renderers noted, each buffer's
     * vertex count, then the particles received since the last draw line (the first of each type,
     * then how many more).
     */
    private static void printDraw(PrintStream out) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) {
            out.println("No world to draw.");
            return;
        }
        List<String> record = new ArrayList<>();
        minecraft.f_91073_.show(() -> renderEntities(minecraft, record));
        Vec3 camera = minecraft.f_91063_.m_109153_().m_90583_();
        out.println("camera " + minecraft.f_91066_.m_92176_().name().toLowerCase(Locale.ROOT).replace('_', ' ') + " at "
                + xyz(camera.f_82479_, camera.f_82480_, camera.f_82481_));
        record.forEach(out::println);
        PARTICLES.forEach(out::println);
        PARTICLE_COUNTS.forEach((type, count) -> {
            if (count > KEPT_PARTICLES) {
                out.println("particle " + type + ": " + (count - KEPT_PARTICLES) + " more");
            }
        });
        PARTICLES.clear();
        PARTICLE_COUNTS.clear();
    }

    private static String xyz(double x, double y, double z) {
        return String.format(Locale.ROOT, "%.2f %.2f %.2f", x, y, z);
    }

    private static void printScreen(PrintStream out) {
        Minecraft minecraft = Minecraft.m_91087_();
        List<List<String>> frame = render(minecraft);
        ItemStack activation = minecraft.f_91063_.itemActivationItem();
        if (activation != null) {
            out.println("Item activation: " + plain(activation.m_41786_()));
        }
        if (!frame.get(0).isEmpty()) {
            out.println("HUD:");
            frame.get(0).forEach(text -> out.println("  " + plain(text)));
        }
        Screen screen = minecraft.f_91080_;
        if (screen == null) {
            out.println("No screen is open.");
            return;
        }
        out.println("Screen: " + plain(screen.m_96636_()) + " (" + kind(screen.getClass()) + ")");
        out.println("Text:");
        frame.get(1).forEach(text -> out.println("  " + plain(text)));
        out.println("Widgets:");
        for (GuiEventListener child : screen.m_6702_()) {
            if (child instanceof AbstractWidget widget) {
                StringBuilder line = new StringBuilder("  [").append(kind(widget.getClass())).append("] ")
                        .append(widget.m_6035_() == null ? "" : plain(widget.m_6035_()));
                if (widget instanceof EditBox box) {
                    line.append(" = \"").append(box.m_94155_()).append('"');
                }
                if (!widget.f_93624_) {
                    line.append(" (hidden)");
                } else if (!widget.f_93623_) {
                    line.append(" (inactive)");
                }
                if (widget.m_93696_()) {
                    line.append(" (focused)");
                }
                Tooltip tooltip = widget.m_278622_();
                if (tooltip != null && tooltip.message() != null) {
                    line.append(" -- ").append(plain(tooltip.message()).replace('\n', ' '));
                }
                out.println(line);
            }
        }
        if (screen instanceof AbstractContainerScreen<?> container) {
            // The items the game draws in the slots, numbered as the menu line clicks them.
            AbstractContainerMenu menu = container.m_6262_();
            out.println("Slots:");
            for (Slot slot : menu.f_38839_) {
                if (slot.m_6659_() && slot.m_6657_()) {
                    out.println("  " + slot.f_40219_ + ": " + plain(slot.m_7993_().m_41786_()) + " x" + slot.m_7993_().m_41613_());
                }
            }
            if (!menu.m_142621_().m_41619_()) {
                out.println("Carried: " + plain(menu.m_142621_().m_41786_()) + " x" + menu.m_142621_().m_41613_());
            }
        }
    }

    /** The simple name of the class, or of its superclass for an anonymous one. */
    public static String kind(Class<?> type) {
        return type.isAnonymousClass() ? type.getSuperclass().getSimpleName() : type.getSimpleName();
    }

    private static String plain(Component component) {
        return component == null ? "" : plain(component.getString());
    }

    /** Without formatting codes (section sign and the next character). */
    private static String plain(String text) {
        return text.replaceAll("\u00a7.", "");
    }
}
