// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.simibubi.create.content.kinetics.crank;

import com.simibubi.create.AllContent;
import com.simibubi.create.content.kinetics.base.DirectionalKineticBlock;
import com.simibubi.create.foundation.block.IBE;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** Create's hand crank: using it turns it (sneaking: backwards). */
public class HandCrankBlock extends DirectionalKineticBlock implements IBE<HandCrankBlockEntity> {
    public HandCrankBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** RPM while turned. */
    public int getRotationSpeed() {
        return 32;
    }

    /**
     * Unlike Create's crank, which makes the player hungrier for each turn, this stub only passes
     * the sneak state to the block entity and always returns SUCCESS.
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
            BlockHitResult hit) {
        if (level.m_7702_(pos) instanceof HandCrankBlockEntity crank) {
            crank.turn(player.m_6144_());
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public Class<HandCrankBlockEntity> getBlockEntityClass() {
        return HandCrankBlockEntity.class;
    }

    @Override
    public BlockEntityType<? extends HandCrankBlockEntity> getBlockEntityType() {
        return AllContent.HAND_CRANK_BLOCK_ENTITY.get();
    }
}
