/*
 * Makes a Mind plant seeds on, or harvest mature crops from, positions inside its farm work area.
 * m_8036_ drives the scan. It builds a MindFarmSearch with isEligible as the predicate and pulls
 * at most 32 positions per call, so a large area is covered over several calls. The first position
 * with a usable path becomes target and path. m_8056_ starts that path, m_8037_ steers and acts
 * once on arrival, and m_8041_ clears the target. Failed positions wait 100 ticks in
 * unreachableUntil, and status records the phase for status().
 */
package com.sx.sporeaimod.behavior;

import com.mojang.authlib.GameProfile;
import com.sx.sporeaimod.HumanoidMindEntity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.ForgeEventFactory;

public final class MindFarmGoal extends Goal {
    private static final int SCAN_BUDGET = 32;
    private static final int RETRY_TICKS = 100;
    private static final int RESCAN_TICKS = 20;
    /**
     * 6.25 is 2.5 squared, so the action fires within 2.5 blocks of the target block's centre. For
     * example, 2.4 blocks gives 5.76 and acts, while 2.6 gives 6.76 and keeps walking.
     */
    private static final double ARRIVAL_DISTANCE_SQR = 6.25D;
    private static final Direction[] HORIZONTAL = {
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
    };

    private final HumanoidMindEntity mind;
    /**
     * The key is the position's m_121878_() value and the value is an m_46467_() reading.
     * isEligible rejects the position while that value is above the current reading. Entries are
     * only overwritten here, never removed.
     */
    private final Map<Long, Long> unreachableUntil = new HashMap<>();

    private MindFarmSearch search;
    private BlockPos target;
    private Path path;
    private int scanCooldown;
    /**
     * Set once the single attempt at the current target has acted or given up; it makes m_8045_
     * false, so each target gets at most one attempt.
     */
    private boolean acted;
    private MindFarmStatus status = MindFarmStatus.IDLE;
    /**
     * Set by harvest when a drop didn't fit; only status() clears it, once the inventory has room
     * again.
     */
    private boolean inventoryOverflowed;

    public MindFarmGoal(HumanoidMindEntity mind) {
        this.mind = mind;
        mind.attachFarmGoal(this);
        m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        if (!canWork()) {
            return false;
        }
        // After an empty pass this returns false without scanning for the next 20 calls that pass
        // canWork.
        if (scanCooldown > 0) {
            scanCooldown--;
            return false;
        }

        ServerLevel level = (ServerLevel) mind.m_9236_();
        if (search == null || search.exhausted()) {
            search = new MindFarmSearch(level, mind.getFarmWorkArea(), mind.m_20183_(), this::isEligible);
            status = MindFarmStatus.SEARCHING;
        }
        // Example: radius 2 gives 13 columns times 5 layers, or 65 positions. Calls then check 32,
        // 32 and 1 position before the search is exhausted, unless an eligible one turns up first.
        BlockPos candidate = search.scanNext(SCAN_BUDGET);
        if (candidate != null) {
            Path candidatePath = createPath(candidate);
            if (candidatePath != null) {
                target = candidate;
                path = candidatePath;
                acted = false;
                status = MindFarmStatus.MOVING;
                return true;
            }
            // The search cursor has already moved past this pathless position, so the next call
            // goes on with the next one while this one waits out RETRY_TICKS.
            unreachableUntil.put(candidate.m_121878_(), level.m_46467_() + RETRY_TICKS);
            return false;
        }
        if (search.exhausted()) {
            search = null;
            scanCooldown = RESCAN_TICKS;
            // In plant mode, a NO_SEEDS status set by isEligible during the pass stays visible
            // instead of becoming NO_TARGET.
            if (mind.getPrimaryBehavior() != MindPrimaryBehavior.PLANT
                    || status != MindFarmStatus.NO_SEEDS) {
                status = MindFarmStatus.NO_TARGET;
            }
        }
        return false;
    }

    @Override
    public boolean m_8045_() {
        // isEligible is checked again on every call, so a target that stops qualifying ends the
        // goal. In plant mode this recheck can also set NO_SEEDS.
        return canWork() && target != null && !acted && isEligible(target);
    }

    @Override
    public void m_8056_() {
        if (path != null) {
            mind.m_21573_().m_26536_(path, 1.0D);
        }
    }

    @Override
    public void m_8037_() {
        if (target == null || acted) {
            return;
        }
        mind.m_21563_().m_24950_(target.m_123341_() + 0.5D,
                target.m_123342_() + 0.5D,
                target.m_123343_() + 0.5D,
                30.0F,
                30.0F);
        if (mind.m_20238_(Vec3.m_82512_(target)) <= ARRIVAL_DISTANCE_SQR) {
            acted = true;
            status = MindFarmStatus.WORKING;
            performAction();
        } else if (mind.m_21573_().m_26571_()) {
            unreachableUntil.put(target.m_121878_(),
                    ((ServerLevel) mind.m_9236_()).m_46467_() + RETRY_TICKS);
            acted = true;
        }
    }

    @Override
    public void m_8041_() {
        target = null;
        path = null;
        mind.m_21573_().m_26573_();
        // Statuses set while running, such as NO_SEEDS, INVENTORY_FULL or RESELECT_WORK_AREA, are
        // left in place.
        if (status == MindFarmStatus.MOVING || status == MindFarmStatus.WORKING) {
            status = MindFarmStatus.IDLE;
        }
    }

    @Override
    public boolean m_183429_() {
        return true;
    }

    public MindFarmStatus status() {
        // The overflow flag outranks the stored status until MindFarmInventory.hasCapacity reports
        // room.
        if (inventoryOverflowed && MindFarmInventory.hasCapacity(mind.getMindInventory())) {
            inventoryOverflowed = false;
        }
        return inventoryOverflowed ? MindFarmStatus.INVENTORY_FULL : status;
    }

    /**
     * Shared gate for m_8036_ and m_8045_. The mind must pass its own state checks, be in a
     * ServerLevel, be in PLANT or HARVEST mode and have a work area in its current dimension.
     */
    private boolean canWork() {
        boolean lifecycleReady = mind.m_6084_()
                && mind.m_5448_() == null
                && !mind.isEating()
                && !mind.m_5803_()
                && !mind.m_20159_();
        if (!(mind.m_9236_() instanceof ServerLevel) || !lifecycleReady) {
            return false;
        }
        MindPrimaryBehavior behavior = mind.getPrimaryBehavior();
        if (behavior != MindPrimaryBehavior.PLANT && behavior != MindPrimaryBehavior.HARVEST) {
            return false;
        }
        MindFarmWorkArea area = mind.getFarmWorkArea();
        // This sets RESELECT_WORK_AREA as a side effect, so the status shows why no work happens.
        if (area == null || !area.dimension().equals(mind.m_9236_().m_46472_())) {
            status = MindFarmStatus.RESELECT_WORK_AREA;
            return false;
        }
        return true;
    }

    /**
     * Also serves as the search predicate. In plant mode it records NO_SEEDS when no seed is held
     * at all.
     */
    private boolean isEligible(BlockPos candidate) {
        ServerLevel level = (ServerLevel) mind.m_9236_();
        if (!level.m_46805_(candidate)
                || unreachableUntil.getOrDefault(candidate.m_121878_(), 0L) > level.m_46467_()) {
            return false;
        }
        // In harvest mode the candidate is the crop block itself. In plant mode it is passed as
        // canPlant's farmlandPos, the block the seed goes on.
        if (mind.getPrimaryBehavior() == MindPrimaryBehavior.HARVEST) {
            return MindFarmPolicy.isMatureOrdinaryCrop(level.m_8055_(candidate));
        }
        int seed = MindFarmInventory.findSeed(mind.getMindInventory(),
                stack -> MindFarmPolicy.canPlant(level, candidate, stack));
        // This second lookup ignores the position, so seeds that only fail to fit this candidate
        // don't count as missing.
        if (seed < 0 && MindFarmInventory.findSeed(mind.getMindInventory(),
                stack -> stack.m_41720_() instanceof BlockItem item && item.m_40614_() instanceof CropBlock) < 0) {
            status = MindFarmStatus.NO_SEEDS;
        }
        return seed >= 0;
    }

    /**
     * Tries the target's neighbours in HORIZONTAL order, one block higher through m_7494_ when
     * planting. It returns the first path whose m_77403_() is true, or null, which m_8036_ treats
     * as unreachable.
     */
    private Path createPath(BlockPos workTarget) {
        boolean planting = mind.getPrimaryBehavior() == MindPrimaryBehavior.PLANT;
        for (Direction direction : HORIZONTAL) {
            BlockPos approach = workTarget.m_121945_(direction);
            if (planting) {
                approach = approach.m_7494_();
            }
            if (!mind.m_9236_().m_46805_(approach)) {
                continue;
            }
            Path candidate = mind.m_21573_().m_7864_(approach, 0);
            if (candidate != null && candidate.m_77403_()) {
                return candidate;
            }
        }
        return null;
    }

    private void performAction() {
        ServerLevel level = (ServerLevel) mind.m_9236_();
        if (target == null
                || !level.m_46805_(target)
                || !ForgeEventFactory.getMobGriefingEvent(level, mind)) {
            return;
        }
        BlockState current = level.m_8055_(target);
        // The permission check uses the block that will change: the one above the target when
        // planting, or the crop itself when harvesting.
        BlockPos mutationPos = mind.getPrimaryBehavior() == MindPrimaryBehavior.PLANT
                ? target.m_7494_() : target;
        if (!ForgeHooks.canEntityDestroy(level, mutationPos, mind)) {
            return;
        }

        if (mind.getPrimaryBehavior() == MindPrimaryBehavior.PLANT) {
            plant(level);
        } else if (mind.getPrimaryBehavior() == MindPrimaryBehavior.HARVEST) {
            harvest(level, current);
        }
    }

    private void plant(ServerLevel level) {
        int seedSlot = MindFarmInventory.findSeed(mind.getMindInventory(),
                stack -> MindFarmPolicy.canPlant(level, target, stack));
        if (seedSlot < 0) {
            return;
        }
        // The item use works on a one-item stack from m_41777_(). The inventory slot loses exactly
        // one seed, through consumeOne, and only when m_19077_() holds.
        ItemStack seed = mind.getMindInventory().m_8020_(seedSlot).m_41777_();
        seed.m_41764_(1);
        if (!(seed.m_41720_() instanceof BlockItem blockItem)) {
            return;
        }
        FakePlayer worker = FakePlayerFactory.get(level,
                new GameProfile(mind.m_20148_(), "[MindGirlFarm]"));
        worker.m_6034_(mind.m_20185_(), mind.m_20186_(), mind.m_20189_());
        worker.m_146922_(mind.m_146908_());
        // The click lands on the top face of the target: its centre raised by 0.5, facing UP.
        BlockHitResult hit = new BlockHitResult(
                Vec3.m_82512_(target).m_82520_(0.0D, 0.5D, 0.0D),
                Direction.UP,
                target,
                false);
        InteractionResult result = blockItem.m_6225_(new UseOnContext(
                level, worker, InteractionHand.MAIN_HAND, seed, hit));
        if (result.m_19077_()) {
            MindFarmInventory.consumeOne(mind.getMindInventory(), seedSlot);
            mind.m_6674_(InteractionHand.MAIN_HAND);
        }
    }

    private void harvest(ServerLevel level, BlockState ignoredState) {
        BlockState state = level.m_8055_(target);
        if (!MindFarmPolicy.isMatureOrdinaryCrop(state)) {
            return;
        }
        List<ItemStack> drops = Block.m_49874_(
                state, level, target, level.m_7702_(target), mind, ItemStack.f_41583_);
        ItemStack plantingItem = MindFarmPolicy.plantingItem(state, level, target);
        // Holding back one planting item lets the crop be reset in place rather than removed.
        // Example: drops of 1 produce and 3 seeds, with seeds as the planting item, leave 2 seeds
        // to insert and the block set to minimumAgeState.
        boolean reservedSeed = reserveOne(drops, plantingItem);
        if (reservedSeed) {
            level.m_7731_(target, MindFarmPolicy.minimumAgeState(state), 3);
        } else {
            level.m_7471_(target, false);
        }

        // Whatever insert returns non-empty is spawned at the target through Block.m_49840_ and
        // sets inventoryOverflowed.
        boolean overflowed = false;
        for (ItemStack drop : drops) {
            ItemStack overflow = MindFarmInventory.insert(mind.getMindInventory(), drop);
            if (!overflow.m_41619_()) {
                overflowed = true;
                Block.m_49840_(level, target, overflow);
            }
        }
        if (overflowed) {
            inventoryOverflowed = true;
            status = MindFarmStatus.INVENTORY_FULL;
        }
    }

    /**
     * Shrinks the first non-empty drop that matches plantingItem under m_150942_, changing that
     * stack inside the list. It returns false when plantingItem is empty or nothing matches.
     */
    private static boolean reserveOne(List<ItemStack> drops, ItemStack plantingItem) {
        if (plantingItem.m_41619_()) {
            return false;
        }
        for (ItemStack drop : drops) {
            if (!drop.m_41619_() && ItemStack.m_150942_(drop, plantingItem)) {
                drop.m_41774_(1);
                return true;
            }
        }
        return false;
    }
}
