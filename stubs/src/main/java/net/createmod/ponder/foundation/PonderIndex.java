// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.createmod.ponder.foundation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.createmod.ponder.api.registration.PonderPlugin;
import net.createmod.ponder.api.registration.PonderSceneRegistrationHelper;
import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

/** The ponder plugins, and the scenes they register when the index is (re)built. */
public class PonderIndex {
    private static final List<PonderPlugin> PLUGINS = new ArrayList<>();
    private static final Map<ResourceLocation, List<StoryBoard>> SCENES = new LinkedHashMap<>();

    private PonderIndex() {
    }

    public static void addPlugin(PonderPlugin plugin) {
        PLUGINS.add(plugin);
    }

    /** Rebuilds the scenes from every plugin (what a resource reload does). */
    public static void registerAll() {
        SCENES.clear();
        for (PonderPlugin plugin : PLUGINS) {
            String modId = plugin.getModId();
            PonderSceneRegistrationHelper<ResourceLocation> helper = (component, schematicPath, storyBoard, tags) ->
                    SCENES.computeIfAbsent(component, key -> new ArrayList<>())
                            .add(new StoryBoard(new ResourceLocation(modId, schematicPath), storyBoard));
            plugin.registerScenes(helper);
        }
    }

    /** The component's scenes, each storyboard run anew on its schematic (what opening Ponder for it does). */
    public static List<PonderScene> scenes(ResourceLocation component) {
        List<PonderScene> scenes = new ArrayList<>();
        for (StoryBoard storyBoard : SCENES.getOrDefault(component, List.of())) {
            scenes.add(PonderScene.play(storyBoard.schematic(), storyBoard.storyBoard()));
        }
        return scenes;
    }

    private record StoryBoard(ResourceLocation schematic, PonderStoryBoard storyBoard) {
    }
}
