/*
 * Moves a mind entity to a standing spot near a player who is allowed to recall it. The request is
 * checked for null input, permission, archive, death, dormancy or recovery flags, and a living
 * entity, and a safe spot is searched before any entity state changes. Once a spot is found, crank
 * tasks, farm work, eating and motion are cleared, several entity states are reset, the mind is
 * switched to FOLLOW and then teleported.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MindGirlRecallService {
    /**
     * Offsets are tried in order: the ring at distance 2 (the axes, then the diagonals), then the
     * four adjacent blocks, and the player's own column last.
     */
    private static final int[][] HORIZONTAL_OFFSETS = {
            {2, 0}, {-2, 0}, {0, 2}, {0, -2}, {2, 2}, {2, -2}, {-2, 2}, {-2, -2},
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {0, 0}
    };
    /**
     * Heights are tried as the outer loop: same level, one up, one down, two up, two down. All 13
     * horizontal offsets are tried at one height before the next, giving 65 candidates in total.
     */
    private static final int[] VERTICAL_OFFSETS = {0, 1, -1, 2, -2};

    private MindGirlRecallService() {
    }

    /**
     * Returns NOT_AVAILABLE for null input or a missing or unavailable mind, NOT_AUTHORIZED when
     * permission fails, and NO_SAFE_POSITION when no spot is found or the teleport returns false.
     */
    public static MindGirlRecallResult recallAuthorized(ServerPlayer player, UUID mindId) {
        if (player == null || mindId == null) {
            return MindGirlRecallResult.NOT_AVAILABLE;
        }
        if (!mayRecall(player, mindId)) {
            return MindGirlRecallResult.NOT_AUTHORIZED;
        }

        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(player.f_8924_.m_129783_());
        // Archived, permanently dead, dormant or recovering minds are never moved.
        if (multi.isArchived(mindId) || hive.isPermanentlyDead(mindId)
                || hive.isMindGirlDormant(mindId)
                || hive.isNativeTumorRecovery(mindId)
                || hive.isNativeRecoveryActive(mindId)) {
            return MindGirlRecallResult.NOT_AVAILABLE;
        }

        Entity entity = MindIdentityManager.findMindEntity(player.f_8924_, mindId);
        if (!(entity instanceof HumanoidMindEntity mind) || !mind.m_6084_()) {
            return MindGirlRecallResult.NOT_AVAILABLE;
        }

        // The search runs before any state change, so a failure here leaves the entity untouched.
        Vec3 destination = findSafeDestination(player.m_284548_(), player, mind);
        if (destination == null) {
            return MindGirlRecallResult.NO_SAFE_POSITION;
        }

        // Crank task calls come before the mind's own activity is stopped and its behaviour is set
        // to FOLLOW.
        MindCrankTaskService.continueStanding(mindId);
        MindCrankTaskService.clear(mindId);

        mind.clearFarmWorkArea();
        mind.abortCurrentEating();
        if (mind.m_5803_()) mind.m_5796_();
        if (mind.m_20159_()) mind.m_8127_();
        mind.m_6710_(null);
        mind.m_21573_().m_26573_();
        mind.m_20256_(Vec3.f_82478_);
        mind.setCrankWorking(false);
        mind.setSitting(false);
        mind.setPrimaryBehavior(MindPrimaryBehavior.FOLLOW);

        // Teleports into the player's level, not necessarily the mind's current one, with the yaw
        // turned 180 degrees from the player's.
        boolean teleported = mind.m_264318_(player.m_284548_(),
                destination.f_82479_, destination.f_82480_, destination.f_82481_,
                Set.of(), player.m_146908_() + 180.0f, 0.0f);
        return teleported ? MindGirlRecallResult.SUCCESS : MindGirlRecallResult.NO_SAFE_POSITION;
    }

    /**
     * The mind id must be known to world data. Players who can manage permissions always pass.
     * Anyone else must be the favored player, and for a primary mind with no favored player the
     * current favored one, then the first master, is used instead.
     */
    private static boolean mayRecall(ServerPlayer player, UUID mindId) {
        HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
        if (!hive.getKnownMindIds().contains(mindId)) {
            return false;
        }
        if (MindAIProfilePermissionService.canManagePermissions(player)) {
            return true;
        }
        UUID favored = hive.getFavoredPlayer(mindId);
        if (favored == null && hive.isPrimaryMind(mindId)) {
            favored = hive.getCurrentFavored();
            if (favored == null) favored = hive.getFirstMaster();
        }
        return player.m_20148_().equals(favored);
    }

    private static Vec3 findSafeDestination(ServerLevel level, ServerPlayer player,
                                            HumanoidMindEntity mind) {
        // Each candidate is a feet block. It is skipped when it or the top of the mind's height
        // falls outside the level's vertical limits, when it fails the world border check, or when
        // the block below fails the upward-face test.
        BlockPos origin = player.m_20183_();
        double halfWidth = mind.m_20205_() / 2.0;
        for (int yOffset : VERTICAL_OFFSETS) {
            for (int[] offset : HORIZONTAL_OFFSETS) {
                BlockPos feet = origin.m_7918_(offset[0], yOffset, offset[1]);
                if (feet.m_123342_() <= level.m_141937_()
                        || feet.m_123342_() + mind.m_20206_() >= level.m_151558_()) {
                    continue;
                }
                if (!level.m_6857_().m_61937_(feet)) continue;
                BlockPos floor = feet.m_7495_();
                if (!level.m_8055_(floor).m_60783_(level, floor, Direction.UP)) continue;

                // The box is centred on the block: feet at (10, 64, -3) with width 0.6 give x from
                // 10.2 to 10.8 and z from -2.8 to -2.2.
                double x = feet.m_123341_() + 0.5;
                double y = feet.m_123342_();
                double z = feet.m_123343_() + 0.5;
                AABB box = new AABB(
                        x - halfWidth, y, z - halfWidth,
                        x + halfWidth, y + mind.m_20206_(), z + halfWidth);
                // The first candidate whose box passes both level checks wins, and null means none
                // of the 65 did.
                if (level.m_45756_(mind, box) && !level.m_46855_(box)) {
                    return new Vec3(x, y, z);
                }
            }
        }
        return null;
    }
}
