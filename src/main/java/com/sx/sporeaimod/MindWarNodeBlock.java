package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Mind War Node block. A player placing it founds a war node of their active mind there: an
 * OUTPOST, or a RESOURCE node when placed while sneaking. Breaking it destroys the node. A block
 * whose node could not be founded stays unbound and has no part in the war.
 */
public final class MindWarNodeBlock extends Block implements EntityBlock {
    public MindWarNodeBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new MindWarNodeBlockEntity(pos, state);
    }

    @Override
    public void m_6402_(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.m_6402_(level, pos, state, placer, stack);
        if (!(level instanceof ServerLevel serverLevel) || !(placer instanceof ServerPlayer player)) return;
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) return;
        TerritoryNodeKind kind = player.m_6144_() ? TerritoryNodeKind.RESOURCE : TerritoryNodeKind.OUTPOST;
        WarTerritoryService.placeWarNode(serverLevel, pos, mindId, kind, serverLevel.m_46467_());
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The node id is read before the block entity goes away with the block.
        if (level instanceof ServerLevel serverLevel && !state.m_60713_(newState.m_60734_())
                && level.m_7702_(pos) instanceof MindWarNodeBlockEntity node) {
            node.nodeId().ifPresent(nodeId ->
                    WarTerritoryService.onAnchorDestroyed(serverLevel, nodeId, serverLevel.m_46467_()));
        }
        super.m_6810_(state, level, pos, newState, movedByPiston);
    }
}
