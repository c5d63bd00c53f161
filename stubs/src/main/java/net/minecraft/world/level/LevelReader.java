// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level;

import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/** Read access to a level's blocks, loaded chunks and heights. */
public interface LevelReader extends BlockGetter, CollisionGetter, LevelHeightAccessor {
    /** getHeight: the y just above the highest block of the column that counts for the heightmap. */
    int m_6924_(Heightmap.Types type, int x, int z);

    /** hasChunk: whether chunk (x, z) is loaded. */
    boolean m_7232_(int chunkX, int chunkZ);

    /** hasChunkAt. */
    default boolean m_46805_(BlockPos pos) {
        return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** isEmptyBlock. */
    default boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    /** getBlockStates: the states of every block the box touches. */
    default Stream<BlockState> m_45556_(AABB box) {
        return BlockShapes.blocksIn(box).stream().map(this::m_8055_);
    }

    /** containsAnyLiquid. */
    default boolean m_46855_(AABB box) {
        return BlockShapes.blocksIn(box).stream().anyMatch(pos -> !m_8055_(pos).m_60819_().m_76178_());
    }
}
