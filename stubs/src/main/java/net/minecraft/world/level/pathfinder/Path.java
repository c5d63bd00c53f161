// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/**
 * A path to a target block. There is no pathfinding here: a mob walks straight toward the target, so
 * every path reaches it.
 */
public class Path {
    private final BlockPos target;
    private final int accuracy;

    public Path(BlockPos target, int accuracy) {
        this.target = target;
        this.accuracy = accuracy;
    }

    /** getTarget. */
    public BlockPos m_77406_() {
        return target;
    }

    /** How close (in blocks) counts as arrived. */
    public int accuracy() {
        return accuracy;
    }

    /** canReach. */
    public boolean m_77403_() {
        return true;
    }
}
