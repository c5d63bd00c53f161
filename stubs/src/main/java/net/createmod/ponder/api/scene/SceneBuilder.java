// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.createmod.ponder.api.scene;

import net.createmod.ponder.api.element.TextElementBuilder;
import net.minecraft.core.Direction;

/** Scripts a ponder scene (its steps are not played here). */
public interface SceneBuilder {
    void title(String sceneId, String title);

    void configureBasePlate(int xOffset, int zOffset, int basePlateSize);

    void showBasePlate();

    void idle(int ticks);

    void markAsFinished();

    WorldInstructions world();

    OverlayInstructions overlay();

    /** Steps that change the scene's blocks. */
    interface WorldInstructions {
        void showSection(Selection selection, Direction fadeInDirection);
    }

    /** Steps that draw on top of the scene. */
    interface OverlayInstructions {
        TextElementBuilder showText(int duration);
    }
}
