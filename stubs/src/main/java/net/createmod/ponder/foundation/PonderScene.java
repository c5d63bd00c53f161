// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.createmod.ponder.foundation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.createmod.ponder.api.element.TextElementBuilder;
import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.createmod.ponder.api.scene.PositionUtil;
import net.createmod.ponder.api.scene.Selection;
import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.createmod.ponder.api.scene.SelectionUtil;
import net.createmod.ponder.api.scene.VectorUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/**
 * One ponder scene as its storyboard writes it: the schematic's blocks placed into the scene's
 * world (hidden until a step shows them), and the steps in order, each at the tick it starts
 * ({@code idle} moves the time on). Nothing is drawn or animated; {@link #lines()} tells the scene.
 */
public final class PonderScene implements SceneBuilder {
    private final Map<BlockPos, BlockState> world = new LinkedHashMap<>();
    private final Set<BlockPos> shown = new HashSet<>();
    /** The steps' lines: strings, and text boxes (whose text is read when the scene is told). */
    private final List<Object> steps = new ArrayList<>();
    private String title = "";
    private int baseX;
    private int baseZ;
    private int baseSize;
    private int time;

    private PonderScene() {
    }

    /**
     * Loads the schematic (a structure file: palette of block names and properties, blocks by
     * position and palette index) into a new scene's world, then runs the storyboard on it. A block
     * the game does not know is air; a missing schematic is an empty world.
     */
    static PonderScene play(ResourceLocation schematic, PonderStoryBoard storyBoard) {
        PonderScene scene = new PonderScene();
        String file = "assets/" + schematic.m_135827_() + "/ponder/" + schematic.m_135815_() + ".nbt";
        try (InputStream in = PonderScene.class.getClassLoader().getResourceAsStream(file)) {
            if (in != null) {
                scene.place(NbtIo.readCompressed(in));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unreadable schematic " + file, e);
        }
        storyBoard.program(scene, scene.util());
        return scene;
    }

    private void place(CompoundTag structure) {
        ListTag palette = structure.m_128437_("palette", Tag.TAG_COMPOUND);
        List<BlockState> states = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            states.add(state(palette.m_128728_(i)));
        }
        ListTag blocks = structure.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = blocks.m_128728_(i);
            ListTag pos = block.m_128437_("pos", Tag.TAG_INT);
            world.put(new BlockPos(coordinate(pos, 0), coordinate(pos, 1), coordinate(pos, 2)),
                    states.get(block.m_128451_("state")));
        }
    }

    private static int coordinate(ListTag pos, int index) {
        return ((NumericTag) pos.get(index)).getAsInt();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState state(CompoundTag saved) {
        Block block = BuiltInRegistries.BLOCK.m_7745_(new ResourceLocation(saved.m_128461_("Name")));
        BlockState state = block.m_49966_();
        CompoundTag properties = saved.m_128469_("Properties");
        for (String name : properties.m_128431_()) {
            Property property = block.m_49965_().m_61081_(name);
            Optional<Comparable> value = property == null ? Optional.empty() : property.m_6215_(properties.m_128461_(name));
            if (value.isPresent()) {
                state = state.m_61124_(property, value.get());
            }
        }
        return state;
    }

    private SceneBuildingUtil util() {
        SelectionUtil select = new SelectionUtil() {
            @Override
            public Selection position(BlockPos pos) {
                return new Positions(Set.of(pos));
            }

            @Override
            public Selection layersFrom(int y) {
                Set<BlockPos> layers = new HashSet<>();
                world.keySet().stream().filter(pos -> pos.m_123342_() >= y).forEach(layers::add);
                return new Positions(layers);
            }
        };
        VectorUtil vector = new VectorUtil() {
            @Override
            public Vec3 topOf(BlockPos pos) {
                return new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5);
            }

            @Override
            public Vec3 blockSurface(BlockPos pos, Direction face) {
                return Vec3.m_82512_(pos).m_82520_(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
            }
        };
        return new SceneBuildingUtil() {
            @Override
            public SelectionUtil select() {
                return select;
            }

            @Override
            public PositionUtil grid() {
                return BlockPos::new;
            }

            @Override
            public VectorUtil vector() {
                return vector;
            }
        };
    }

    /** The scene's title (its default text). */
    public String title() {
        return title;
    }

    /** The steps in order, one line each ("[tick] what happens"), the text boxes with their text. */
    public List<String> lines() {
        return steps.stream().map(String::valueOf).toList();
    }

    private void step(String what) {
        steps.add("[" + time + "] " + what);
    }

    @Override
    public void title(String sceneId, String title) {
        // The scene id is ignored in this stub, while Ponder uses it to key the lang entry of the
        // scene's title.
        this.title = title;
    }

    @Override
    public void configureBasePlate(int xOffset, int zOffset, int basePlateSize) {
        this.baseX = xOffset;
        this.baseZ = zOffset;
        this.baseSize = basePlateSize;
    }

    @Override
    public void showBasePlate() {
        Set<BlockPos> plate = new HashSet<>();
        world.keySet().stream().filter(pos -> pos.m_123342_() == 0
                && pos.m_123341_() >= baseX && pos.m_123341_() < baseX + baseSize
                && pos.m_123343_() >= baseZ && pos.m_123343_() < baseZ + baseSize).forEach(plate::add);
        step("base plate shown: " + show(plate));
    }

    @Override
    public void idle(int ticks) {
        // Only the tick counter moves here, while in Ponder idle adds a wait step that the scene
        // plays through.
        time += ticks;
    }

    @Override
    public void markAsFinished() {
        step("finished");
    }

    @Override
    public WorldInstructions world() {
        return (selection, fadeInDirection) ->
                step("section shown from " + fadeInDirection + ": " + show(((Positions) selection).positions()));
    }

    @Override
    public OverlayInstructions overlay() {
        return duration -> {
            TextBox box = new TextBox(time, duration);
            steps.add(box);
            return box;
        };
    }

    /** Shows the positions; tells the blocks there (all but air), sorted by position. */
    private String show(Set<BlockPos> positions) {
        shown.addAll(positions);
        List<String> blocks = new ArrayList<>();
        positions.stream().filter(world::containsKey)
                .sorted((a, b) -> a.m_123342_() != b.m_123342_() ? a.m_123342_() - b.m_123342_()
                        : a.m_123343_() != b.m_123343_() ? a.m_123343_() - b.m_123343_() : a.m_123341_() - b.m_123341_())
                .forEach(pos -> {
                    BlockState state = world.get(pos);
                    if (!state.m_60795_()) {
                        blocks.add(state + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
                    }
                });
        return blocks.size() > 4 ? blocks.size() + " blocks" : String.join(", ", blocks);
    }

    private record Positions(Set<BlockPos> positions) implements Selection {
    }

    /** A text box step: shown at its tick for its duration, pointing at a place (drawn near it). */
    private static final class TextBox implements TextElementBuilder {
        private final int time;
        private final int duration;
        private String text = "";
        private Vec3 target;
        private boolean keyFrame;

        private TextBox(int time, int duration) {
            this.time = time;
            this.duration = duration;
        }

        @Override
        public TextElementBuilder text(String defaultText) {
            this.text = defaultText;
            return this;
        }

        @Override
        public TextElementBuilder pointAt(Vec3 vec) {
            this.target = vec;
            return this;
        }

        @Override
        public TextElementBuilder placeNearTarget() {
            // The body is empty, so this stub records no placement, while Ponder draws the text
            // box beside its target.
            return this;
        }

        @Override
        public TextElementBuilder attachKeyFrame() {
            this.keyFrame = true;
            return this;
        }

        @Override
        public String toString() {
            return "[" + time + "] " + (keyFrame ? "key frame, " : "") + "text for " + duration + " ticks"
                    + (target == null ? "" : " pointing at " + target.f_82479_ + " " + target.f_82480_ + " " + target.f_82481_) + ": " + text;
        }
    }
}
