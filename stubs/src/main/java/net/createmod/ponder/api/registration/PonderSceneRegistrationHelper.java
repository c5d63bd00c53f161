// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.createmod.ponder.api.registration;

import net.createmod.ponder.api.scene.PonderStoryBoard;
import net.minecraft.resources.ResourceLocation;

/** What a ponder plugin registers its scenes with, keyed by component T. */
public interface PonderSceneRegistrationHelper<T> {
    /** A storyboard for the component, built on the schematic assets/&lt;modid&gt;/ponder/&lt;schematicPath&gt;.nbt. */
    void addStoryBoard(T component, String schematicPath, PonderStoryBoard storyBoard, ResourceLocation... tags);
}
