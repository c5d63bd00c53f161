/*
 * Drives a HumanoidMindEntity to a bed near its favored player while that player passes the
 * m_6084_ and m_5803_ checks and fails m_5833_. The bed must not be the one the player is using.
 * m_8036_ picks the owner and a first bed and caches them in fields. m_8056_ sets the path, and
 * m_8037_ re-paths, turns to the bed and calls m_5802_ on it once within reach. m_8045_ keeps the
 * goal running and looks for a new bed under a countdown. m_8041_ stops navigation and clears the
 * cached state. findNearestExtraBed, isUsableBed, isOccupiedBySleeper and isSameBed hold the bed
 * tests shared by all of these.
 */
package com.sx.sporeaimod;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;

public class MindGirlSleepGoal extends Goal {
    /**
     * Horizontal half-width of the scan box around the owner; the vertical half-height is fixed at
     * 4, so one search covers 33 x 9 x 33 = 9801 positions.
     */
    private static final int SEARCH_RADIUS = 16;
    /**
     * Compared squared: the mob is at the bed when its squared distance to the bed's horizontal
     * centre is at most 2.25 * 2.25 = 5.0625.
     */
    private static final double BED_REACH_DISTANCE = 2.25D;

    private final HumanoidMindEntity mob;

    /**
     * Captured in m_8036_; the later methods use this cached player instead of asking
     * HivemindAIController again.
     */
    private ServerPlayer owner;
    private BlockPos targetBed;
    /**
     * Keeps triggerMindGirlSleepDialogue to one call per run, since the in-reach branch that calls
     * m_5802_ can be reached on more than one tick.
     */
    private boolean dialogueSent;
    /**
     * Shared countdown: m_8045_ sets it to 10 after a search and m_8037_ sets it to 5 after a
     * re-path, and both decrement it, so the two throttles shorten each other.
     */
    private int searchCooldown;

    public MindGirlSleepGoal(HumanoidMindEntity mob) {
        this.mob = mob;
        // Takes both MOVE and LOOK because the goal drives the navigation and the look control.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // The favored-player lookup and the bed searches need a ServerLevel, so any other level
        // refuses.
        if (!(mob.m_9236_() instanceof ServerLevel serverLevel)) return false;

        // Yields to eating, sitting, a living m_5448_ target, or a mob already in the m_5803_
        // state.
        if (mob.isEating() || mob.isSitting()) return false;
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;
        if (mob.m_5803_()) return false;

        ServerPlayer favoredPlayer = HivemindAIController.getFavoredPlayer(serverLevel, MindIdentityManager.ensureMindId(mob));
        if (favoredPlayer == null
                || !favoredPlayer.m_6084_()
                || favoredPlayer.m_5833_()
                || !favoredPlayer.m_5803_()) {
            return false;
        }

        // Caches the owner and the first bed and resets both counters for m_8056_ and m_8037_;
        // with no bed found the goal does not start.
        owner = favoredPlayer;
        targetBed = findNearestExtraBed(serverLevel, owner);
        dialogueSent = false;
        searchCooldown = 0;
        return targetBed != null;
    }

    @Override
    public boolean m_8045_() {
        if (!(mob.m_9236_() instanceof ServerLevel serverLevel)) return false;

        if (owner == null || !owner.m_6084_() || owner.m_5833_() || !owner.m_5803_()) {
            return false;
        }

        if (mob.isEating()) return false;
        if (mob.m_5448_() != null && mob.m_5448_().m_6084_()) return false;
        // Sitting ends the goal only while the mob is not m_5803_.
        if (mob.isSitting() && !mob.m_5803_()) return false;

        // Once the mob is m_5803_, the bed is no longer checked.
        if (mob.m_5803_()) {
            return true;
        }

        if (targetBed != null && isUsableBed(serverLevel, targetBed)) {
            return true;
        }

        // With no valid bed the goal stays alive while the counter runs down; e.g. right after a
        // failed search at 10, it survives ten more calls before searching again.
        if (searchCooldown > 0) {
            searchCooldown--;
            return true;
        }

        // The goal ends only when a fresh search finds nothing.
        targetBed = findNearestExtraBed(serverLevel, owner);
        searchCooldown = 10;
        return targetBed != null;
    }

    @Override
    public void m_8056_() {
        dialogueSent = false;
        searchCooldown = 0;
        moveToBed();
    }

    @Override
    public void m_8037_() {
        if (!(mob.m_9236_() instanceof ServerLevel serverLevel) || owner == null) return;

        // If the owner has stopped m_5803_, the mob leaves its own m_5803_ state and the tick
        // stops; m_8045_ then ends the goal on the same owner check.
        if (!owner.m_5803_()) {
            if (mob.m_5803_()) mob.m_5796_();
            return;
        }

        // While m_5803_, navigation is stopped each tick and the mob keeps facing the owner.
        if (mob.m_5803_()) {
            mob.m_21573_().m_26573_();
            mob.m_21563_().m_24960_(owner, 20.0f, mob.m_8132_());
            return;
        }

        // Searches again at once, with no throttle, when the target became invalid; with nothing
        // found the tick does nothing.
        if (targetBed == null || !isUsableBed(serverLevel, targetBed)) {
            targetBed = findNearestExtraBed(serverLevel, owner);
            if (targetBed == null) return;
            moveToBed();
        }

        mob.m_21563_().m_24950_(
                targetBed.m_123341_() + 0.5D,
                targetBed.m_123342_() + 0.5D,
                targetBed.m_123343_() + 0.5D,
                30.0f,
                30.0f
        );

        // Measured at the bed's own y and horizontal centre, the same point moveToBed paths to.
        double distanceSqr = mob.m_20275_(targetBed.m_123341_() + 0.5D, targetBed.m_123342_(), targetBed.m_123343_() + 0.5D);
        if (distanceSqr > BED_REACH_DISTANCE * BED_REACH_DISTANCE) {
            // Out of reach, the path is reissued every sixth tick: at 0 it paths and sets 5, then
            // five ticks count 5 down to 0.
            if (searchCooldown <= 0) {
                moveToBed();
                searchCooldown = 5;
            } else {
                searchCooldown--;
            }
            return;
        }

        // In reach: stops moving, then re-tests the bed, because it may have been broken or taken
        // since it was chosen.
        mob.m_21573_().m_26573_();
        if (isUsableBed(serverLevel, targetBed) && !isOccupiedBySleeper(serverLevel, targetBed, owner)) {
            mob.m_5802_(targetBed);
            if (!dialogueSent) {
                dialogueSent = true;
                HivemindAIController.triggerMindGirlSleepDialogue(owner, mob, targetBed);
            }
        } else {
            // The bed was lost at the last moment, so another is searched for and pathed to if
            // found.
            targetBed = findNearestExtraBed(serverLevel, owner);
            if (targetBed != null) {
                moveToBed();
            }
        }
    }

    @Override
    public void m_8041_() {
        // Clears all cached state so the next run starts from a fresh choice in m_8036_.
        mob.m_21573_().m_26573_();
        if (mob.m_5803_()) mob.m_5796_();
        owner = null;
        targetBed = null;
        dialogueSent = false;
        searchCooldown = 0;
    }

    private void moveToBed() {
        // Paths to the centre of the bed block at its floor height, at speed 1.0.
        if (targetBed == null) return;
        mob.m_21573_().m_26519_(targetBed.m_123341_() + 0.5D, targetBed.m_123342_(), targetBed.m_123343_() + 0.5D, 1.0D);
    }

    /**
     * Scans every block in the box around the owner's position and returns the usable bed half
     * nearest to it by squared distance. Halves of the owner's own sleeping bed and beds with
     * another sleeper are skipped, and ties keep the first position scanned. Returns null when
     * none qualify. Either half, head or foot, can be returned.
     */
    private BlockPos findNearestExtraBed(ServerLevel level, ServerPlayer owner) {
        BlockPos ownerSleepingPos = owner.m_21257_().orElse(null);
        BlockPos center = owner.m_20183_();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;

        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-SEARCH_RADIUS, -4, -SEARCH_RADIUS),
                center.m_7918_(SEARCH_RADIUS, 4, SEARCH_RADIUS))) {
            if (!isUsableBed(level, pos)
                    || (ownerSleepingPos != null && isSameBed(level, pos, ownerSleepingPos))
                    || isOccupiedBySleeper(level, pos, owner)
                    ) {
                continue;
            }

            double distance = pos.m_123331_(center);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = pos.m_7949_();
            }
        }

        return best;
    }

    /**
     * A position counts when its block is a BedBlock, the state's isBed check for this mob passes,
     * and level.m_46859_ holds for the block above.
     */
    private boolean isUsableBed(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_60734_() instanceof BedBlock
                && state.isBed(level, pos, mob)
                && level.m_46859_(pos.m_7494_());
    }

    /**
     * Lists entities in the m_5803_ state within the bed block grown by 1.25 horizontally and 1.0
     * vertically, skipping this mob. The bed is taken when any of them, the owner included, has an
     * m_21257_ position that isSameBed matches to bedPos.
     */
    private boolean isOccupiedBySleeper(ServerLevel level, BlockPos bedPos, ServerPlayer owner) {
        AABB area = new AABB(bedPos).m_82377_(1.25D, 1.0D, 1.25D);
        for (LivingEntity sleeper : level.m_6443_(LivingEntity.class, area, LivingEntity::m_5803_)) {
            if (sleeper == mob) continue;

            if (sleeper == owner) {
                Optional<BlockPos> sleepingPos = sleeper.m_21257_();
                if (sleepingPos.isPresent() && isSameBed(level, bedPos, sleepingPos.get())) {
                    return true;
                }
                continue;
            }

            Optional<BlockPos> sleepingPos = sleeper.m_21257_();
            if (sleepingPos.isPresent() && isSameBed(level, bedPos, sleepingPos.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Two positions are one bed when equal, or when both hold the same bed block type and the
     * second is exactly the neighbour where the first half's partner must be. The partner is found
     * from the first half's part (HEAD or FOOT) and its facing. The partner must also have the
     * other part and the same facing.
     */
    private boolean isSameBed(ServerLevel level, BlockPos first, BlockPos second) {
        if (first.equals(second)) return true;

        BlockState stateA = level.m_8055_(first);
        BlockState stateB = level.m_8055_(second);
        if (!(stateA.m_60734_() instanceof BedBlock bedA) || !(stateB.m_60734_() instanceof BedBlock bedB)) {
            return false;
        }
        // Block instances are compared, so halves of two different bed block types never match.
        if (bedA != bedB) return false;

        BedPart partA = stateA.m_61143_(BedBlock.f_49440_);
        Direction facingA = stateA.m_61143_(BedBlock.f_54117_);
        BlockPos expectedOther;

        if (partA == BedPart.HEAD) {
            expectedOther = first.m_121945_(facingA.m_122424_());
        } else {
            expectedOther = first.m_121945_(facingA);
        }

        return expectedOther.equals(second)
                && stateB.m_61143_(BedBlock.f_49440_) != partA
                && stateB.m_61143_(BedBlock.f_54117_) == facingA;
    }
}
