// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;

/** Read access to blocks, block entities and fluids. */
public interface BlockGetter extends LevelHeightAccessor {
    /** getBlockEntity. */
    BlockEntity m_7702_(BlockPos pos);

    /** getBlockState. */
    BlockState m_8055_(BlockPos pos);

    /** getFluidState. */
    default FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** clip: the first block (or fluid, as the context asks) on the segment from-to, else a miss. */
    default BlockHitResult m_45547_(ClipContext context) {
        return BlockShapes.clip(this, context);
    }
}
