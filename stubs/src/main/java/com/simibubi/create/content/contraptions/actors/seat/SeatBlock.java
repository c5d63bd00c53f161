// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.simibubi.create.content.contraptions.actors.seat;

import com.simibubi.create.AllContent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.AABB;

/** Create's seat: an entity sitting down rides an invisible SeatEntity on the block. */
public class SeatBlock extends Block {
    public SeatBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Whether a SeatEntity is on the block. */
    public static boolean isSeatOccupied(Level level, BlockPos pos) {
        return !level.m_45976_(SeatEntity.class, new AABB(pos)).isEmpty();
    }

    /** Living entities other than players can be seated. */
    public static boolean canBePickedUp(Entity passenger) {
        return passenger instanceof LivingEntity && !(passenger instanceof Player);
    }

    /** updateEntityAfterFallOn: a living non-player entity that lands on a free seat sits down on it. */
    @Override
    public void m_5548_(BlockGetter level, Entity entity) {
        BlockPos pos = entity.m_20183_();
        if (!canBePickedUp(entity) || entity.m_20159_() || isSeatOccupied(entity.m_9236_(), pos)) {
            super.m_5548_(level, entity);
            return;
        }
        sitDown(entity.m_9236_(), pos, entity);
    }

    /** Spawns a seat at the block and makes the entity ride it (server side). */
    public static void sitDown(Level level, BlockPos pos, Entity entity) {
        if (level.m_5776_()) {
            return;
        }
        SeatEntity seat = new SeatEntity(AllContent.SEAT.get(), level);
        seat.m_6034_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        level.m_7967_(seat);
        entity.m_7998_(seat, true);
    }
}
