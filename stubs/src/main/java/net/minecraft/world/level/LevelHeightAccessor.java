// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** The vertical extent of a level: y from getMinBuildHeight (inclusive) to getMaxBuildHeight (exclusive). */
public interface LevelHeightAccessor {
    /** getMinBuildHeight. */
    int m_141937_();

    /** getMaxBuildHeight. */
    int m_151558_();

    /** isOutsideBuildHeight. */
    default boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }
}
