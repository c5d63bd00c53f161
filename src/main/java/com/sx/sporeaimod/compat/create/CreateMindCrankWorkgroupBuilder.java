/*
 * Groups the hand cranks placed around one shared anchor block into a workgroup led by a given
 * primary crank. build first checks that the primary position passes m_46805_ and holds a
 * HandCrankBlock with a HandCrankBlockEntity. It then derives the anchor from that crank's FACING,
 * probes one crank position per Direction around the anchor, and lets MindCrankWorkgroupRules
 * choose members within the configured simultaneous-crank limit. The result is a Workgroup record
 * whose compact constructor normalises every position and freezes the member list.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.kinetics.crank.HandCrankBlock;
import com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity;
import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.kinetics.MindCrankWorkgroupRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

public final class CreateMindCrankWorkgroupBuilder {
    private CreateMindCrankWorkgroupBuilder() {}

    /**
     * Returns null instead of throwing in four cases: a null level or position, an m_46805_
     * failure, a primary that lacks either the crank block or its block entity, or an empty
     * selection.
     */
    public static Workgroup build(ServerLevel level, BlockPos primaryPos) {
        if (level == null || primaryPos == null || !level.m_46805_(primaryPos)) {
            return null;
        }
        BlockState primaryState = level.m_8055_(primaryPos);
        if (!(primaryState.m_60734_() instanceof HandCrankBlock)
                || !(level.m_7702_(primaryPos) instanceof HandCrankBlockEntity)) {
            return null;
        }
        Direction primaryFacing = primaryState.m_61143_(HandCrankBlock.FACING);
        BlockPos anchor = primaryPos.m_121945_(primaryFacing);
        List<MindCrankWorkgroupRules.Candidate> candidates = new ArrayList<>(Direction.values().length);
        for (Direction facing : Direction.values()) {
            BlockPos crankPos = anchor.m_121945_(facing.m_122424_());
            boolean loaded = level.m_46805_(crankPos);
            BlockState state = loaded ? level.m_8055_(crankPos) : null;
            // A probed spot counts only if it holds a HandCrankBlock whose own FACING equals the
            // direction being probed, so a crank that points elsewhere is flagged false. Invalid
            // spots are still added, so the rules always receive one candidate per Direction.
            boolean valid = loaded
                    && state.m_60734_() instanceof HandCrankBlock
                    && state.m_61143_(HandCrankBlock.FACING) == facing
                    && level.m_7702_(crankPos) instanceof HandCrankBlockEntity;
            candidates.add(new MindCrankWorkgroupRules.Candidate(crankPos.m_123341_(), crankPos.m_123342_(),
                    crankPos.m_123343_(), anchor.m_123341_(), anchor.m_123342_(), anchor.m_123343_(), valid));
        }
        List<MindCrankWorkgroupRules.Candidate> selected = MindCrankWorkgroupRules.build(primaryPos.m_123341_(),
                primaryPos.m_123342_(), primaryPos.m_123343_(), HiveConfig.MAX_SIMULTANEOUS_HAND_CRANKS.get(),
                candidates);
        if (selected.isEmpty()) {
            return null;
        }
        List<BlockPos> members = selected.stream().map(candidate -> new BlockPos(candidate.x(), candidate.y(),
                candidate.z())).toList();
        return new Workgroup(primaryPos.m_7949_(), anchor.m_7949_(), members);
    }

    public record Workgroup(BlockPos primaryPos, BlockPos operatingPos, List<BlockPos> members) {
        /**
         * members.stream() throws NullPointerException on a null list, and List.copyOf rejects
         * null elements; the stored list is unmodifiable.
         */
        public Workgroup {
            primaryPos = primaryPos.m_7949_();
            operatingPos = operatingPos.m_7949_();
            members = List.copyOf(members.stream().map(BlockPos::m_7949_).toList());
        }
    }
}
