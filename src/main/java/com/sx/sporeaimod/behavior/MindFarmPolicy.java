/*
 * Static block and item checks that MindFarmGoal uses to pick farm positions and change them. On
 * null input each method returns false, ItemStack.f_41583_ or the input state rather than
 * throwing.
 */
package com.sx.sporeaimod.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Pure, side-effect-free policy for plantable and ordinary mature crops. */
public final class MindFarmPolicy {
    private MindFarmPolicy() {
    }

    /**
     * The checks run in this order: a non-empty stack, Blocks.f_50093_ at farmlandPos, a space
     * above that passes m_247087_() with a fluid state whose m_76178_() holds, an item that places
     * a CropBlock, and that block's default state passing m_60710_ at the space.
     */
    public static boolean canPlant(LevelReader level, BlockPos farmlandPos, ItemStack stack) {
        if (level == null || farmlandPos == null || stack == null || stack.m_41619_()) {
            return false;
        }
        if (!level.m_8055_(farmlandPos).m_60713_(Blocks.f_50093_)) {
            return false;
        }

        BlockPos plantPos = farmlandPos.m_7494_();
        BlockState space = level.m_8055_(plantPos);
        if (!space.m_247087_() || !space.m_60819_().m_76178_()) {
            return false;
        }
        if (!(stack.m_41720_() instanceof BlockItem blockItem)
                || !(blockItem.m_40614_() instanceof CropBlock)) {
            return false;
        }

        BlockState plantState = blockItem.m_40614_().m_49966_();
        return plantState.m_60710_(level, plantPos);
    }

    public static boolean isMatureOrdinaryCrop(BlockState state) {
        return state != null && state.m_60734_() instanceof CropBlock crop && crop.m_52307_(state);
    }

    /**
     * Gives the crop's m_52289_(0) state; non-crop or null states come back unchanged.
     */
    public static BlockState minimumAgeState(BlockState state) {
        return state != null && state.m_60734_() instanceof CropBlock crop
                ? crop.m_52289_(0) : state;
    }

    /**
     * Asks the crop through m_7397_ for its planting item, which MindFarmGoal.harvest holds back
     * from the drops.
     */
    public static ItemStack plantingItem(BlockState state, LevelReader level, BlockPos pos) {
        return state != null
                        && level != null
                        && pos != null
                        && state.m_60734_() instanceof CropBlock crop
                ? crop.m_7397_(level, pos, state) : ItemStack.f_41583_;
    }
}
