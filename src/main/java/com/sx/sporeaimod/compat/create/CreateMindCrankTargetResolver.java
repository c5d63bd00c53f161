/*
 * Finds the Create hand crank a mind should turn, and register installs this search in
 * MindCrankTargetResolver. resolve returns the preferred position when it holds a
 * HandCrankBlockEntity. Otherwise it scans a 17x9x17 box around the player, and a second box
 * around the mind when the mind shares the player's level. It keeps the crank nearest the mind, or
 * nearest the player when the mind is elsewhere.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.ai.MindCrankTargetResolver;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class CreateMindCrankTargetResolver {
    /**
     * The scan reaches 8 blocks either way horizontally and 4 vertically, giving 17 x 9 x 17
     * positions per scan.
     */
    private static final int SEARCH_RADIUS = 8;
    private static final int SEARCH_VERTICAL_RADIUS = 4;

    private CreateMindCrankTargetResolver() {
    }

    public static void register() {
        MindCrankTargetResolver.register(CreateMindCrankTargetResolver::resolve);
    }

    private static BlockPos resolve(ServerPlayer player, UUID mindId, BlockPos preferredPos) {
        if (player == null || mindId == null) {
            return null;
        }
        ServerLevel level = player.m_284548_();
        // A null preferredPos makes findAt return null, which goes straight to the search.
        BlockPos preferred = findAt(level, preferredPos == null ? null : Vec3.m_82512_(preferredPos));
        if (preferred != null) {
            return preferred;
        }

        Entity mindEntity = MindIdentityManager.findMindEntity(player.f_8924_, mindId);
        boolean mindInSameLevel = mindEntity != null && mindEntity.m_9236_() == level;
        // Distance is measured from the mind when it shares the player's level, otherwise from the
        // player.
        Vec3 distanceOrigin = mindInSameLevel ? mindEntity.m_20182_() : player.m_20182_();
        BlockPos best = findNearestAround(level, player.m_20183_(), distanceOrigin, null);
        if (mindInSameLevel) {
            // The second scan is seeded with the first scan's result, so a crank found near the
            // player still wins if it is closer to the mind than every crank around the mind.
            best = findNearestAround(level, mindEntity.m_20183_(), distanceOrigin, best);
        }
        return best;
    }

    private static BlockPos findNearestAround(ServerLevel level, BlockPos center, Vec3 distanceOrigin,
                                              BlockPos currentBest) {
        BlockPos best = currentBest;
        // With no seed, the best distance starts at Double.MAX_VALUE, so the first crank found is
        // always taken.
        double bestDistance = best == null ? Double.MAX_VALUE : Vec3.m_82512_(best).m_82557_(distanceOrigin);
        BlockPos min = center.m_7918_(-SEARCH_RADIUS, -SEARCH_VERTICAL_RADIUS, -SEARCH_RADIUS);
        BlockPos max = center.m_7918_(SEARCH_RADIUS, SEARCH_VERTICAL_RADIUS, SEARCH_RADIUS);
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            BlockPos candidate = findAt(level, Vec3.m_82512_(pos));
            if (candidate == null) {
                continue;
            }
            double distance = Vec3.m_82512_(candidate).m_82557_(distanceOrigin);
            // ties are broken by the packed position so the choice is deterministic
            if (distance < bestDistance || Double.compare(distance, bestDistance) == 0
                    && (best == null || candidate.m_121878_() < best.m_121878_())) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Converts the point to a block with m_274446_. It returns that position only when
     * level.m_46805_ accepts it and a HandCrankBlockEntity is there, and null otherwise.
     */
    private static BlockPos findAt(ServerLevel level, Vec3 origin) {
        if (origin == null) {
            return null;
        }
        BlockPos candidatePos = BlockPos.m_274446_(origin);
        return level.m_46805_(candidatePos)
                && level.m_7702_(candidatePos) instanceof HandCrankBlockEntity
                ? candidatePos.m_7949_() : null;
    }
}
