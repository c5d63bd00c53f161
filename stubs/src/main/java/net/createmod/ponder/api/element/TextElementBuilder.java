// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.createmod.ponder.api.element;

import net.minecraft.world.phys.Vec3;

/** A text box of a ponder scene; its text is the default lang entry of the step. */
public interface TextElementBuilder {
    TextElementBuilder text(String defaultText);

    TextElementBuilder pointAt(Vec3 vec);

    TextElementBuilder placeNearTarget();

    TextElementBuilder attachKeyFrame();
}
