// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;

/** Builds selections of a ponder scene's blocks. */
public interface SelectionUtil {
    Selection position(BlockPos pos);

    Selection layersFrom(int y);
}
