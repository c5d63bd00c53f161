// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.createmod.ponder.api.scene;

import net.minecraft.core.BlockPos;

/** Block positions in a ponder scene's grid. */
public interface PositionUtil {
    BlockPos at(int x, int y, int z);
}
