/*
 * Lets a player assign a mind to a Create hand crank, then makes that mind walk to the crank and
 * turn it. A hive-totem right-click on a crank hands the player's active mind to
 * MindCrankAssignmentService. A per-tick handler on each mind then reads its task from
 * MindCrankTaskService and checks, in order, identity, task, level, behavior, every crank block,
 * busy states, stress capacity and seat progress. Problems that make the task invalid go through
 * terminate, which clears the task. Temporary ones only clear the working flag and pause the seat.
 * register wires the three Create helpers once, then adds both listeners to the Forge bus.
 */
package com.sx.sporeaimod.compat.create;

import com.simibubi.create.content.kinetics.crank.HandCrankBlock;
import com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.Sporeai;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.forge.EntityTickEvent;
import com.sx.sporeaimod.kinetics.MindCrankAssignmentService;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;
import com.sx.sporeaimod.kinetics.MindCrankWorkgroupCapacity;
import com.sx.sporeaimod.kinetics.MindGirlPowerSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public final class MindHandCrankRuntime {
    /**
     * A squared distance, so the limit is 2.5 blocks. It is compared directly against a squared
     * distance, so no square root is taken.
     */
    static final double OPERATING_DISTANCE_SQ = 6.25D;
    /**
     * Read and set only inside the synchronized register, so the helpers and listeners are added
     * once however often register is called.
     */
    private static boolean registered;

    private MindHandCrankRuntime() {
    }

    public static synchronized void register() {
        if (registered) {
            return;
        }
        registered = true;
        CreateMindCrankTargetResolver.register();
        CreateMindCrankAssignment.register();
        CreateMindCrankSeats.register();
        MinecraftForge.EVENT_BUS.addListener(MindHandCrankRuntime::onRightClickBlock);
        MinecraftForge.EVENT_BUS.addListener(MindHandCrankRuntime::onEntityTick);
    }

    /**
     * Only a hive totem used on a block whose block entity is a HandCrankBlockEntity is handled.
     * The event is cancelled on both sides so the block's normal use does not run. Only a
     * ServerPlayer with an active mind goes on to assignment.
     */
    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!event.getItemStack().m_150930_(Sporeai.HIVE_TOTEM.get())) {
            return;
        }
        if (!(event.getLevel().m_7702_(event.getPos()) instanceof HandCrankBlockEntity)) {
            return;
        }
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        if (mindId == null) {
            return;
        }
        MindCrankAssignmentService.assign(
                player,
                mindId,
                player.m_284548_().m_46472_(),
                event.getPos(),
                player.m_6144_());
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof HumanoidMindEntity mind) || mind.m_9236_().m_5776_()) {
            return;
        }
        UUID mindId = MindIdentityManager.peekMindId(mind);
        // A mind with no identity cannot own a task, so only the working flag is cleared and no
        // seat is touched.
        if (mindId == null) {
            mind.setCrankWorking(false);
            return;
        }
        MindCrankTaskService.Task task = MindCrankTaskService.task(mindId);
        // With no task left, the seat is released rather than paused.
        if (task == null) {
            mind.setCrankWorking(false);
            CreateMindCrankSeats.release(mindId);
            return;
        }
        // These failures cannot recover by waiting, so the task itself is cleared rather than
        // paused.
        if (!mind.m_6084_() || !mind.m_9236_().m_46472_().equals(task.dimension())) {
            terminate(mind, mindId);
            return;
        }
        // A different primary behavior keeps the task and only pauses the seat, so a return to
        // CRANK picks the work up again.
        if (mind.getPrimaryBehavior() != MindPrimaryBehavior.CRANK) {
            mind.setCrankWorking(false);
            CreateMindCrankSeats.pause(mindId);
            return;
        }
        // Every crank position must still hold a HandCrankBlock with its block entity and share
        // the task's operating spot. One bad crank ends the whole task instead of dropping just
        // that crank.
        List<HandCrankBlockEntity> cranks = new ArrayList<>(task.crankPositions().size());
        for (BlockPos crankPos : task.crankPositions()) {
            if (!mind.m_9236_().m_46805_(crankPos)) {
                terminate(mind, mindId);
                return;
            }
            if (!(mind.m_9236_().m_8055_(crankPos).m_60734_() instanceof HandCrankBlock)
                    || !(mind.m_9236_().m_7702_(crankPos) instanceof HandCrankBlockEntity crank)) {
                terminate(mind, mindId);
                return;
            }
            // The operating spot is one block from the crank along its FACING, so a crank at
            // 0,64,0 facing north gives 0,64,-1, which must equal task.operatingPos().
            BlockPos actualOperatingPos = crankPos.m_121945_(crank.m_58900_().m_61143_(HandCrankBlock.FACING));
            if (!actualOperatingPos.equals(task.operatingPos())) {
                terminate(mind, mindId);
                return;
            }
            cranks.add(crank);
        }
        // These busy states are checked after crank validation, so a broken crank still ends the
        // task while the mind is busy. The busy states themselves only pause.
        if (mind.isEating() || mind.m_5803_() || mind.isSitting() || mind.m_5448_() != null) {
            mind.setCrankWorking(false);
            CreateMindCrankSeats.pause(mindId);
            return;
        }
        // Capacity is sampled from the mind's power source on every tick. If it cannot support
        // this many cranks, the task ends.
        double availableCapacitySU = MindGirlPowerSource.bind(mind).sample().stressCapacitySU();
        if (!MindCrankWorkgroupCapacity.supports(availableCapacitySU, cranks.size())) {
            terminate(mind, mindId);
            return;
        }
        BlockPos operatingPos = task.operatingPos();
        // While the seat helper reports APPROACHING, the working flag stays off.
        CreateMindCrankSeats.Progress seatProgress = CreateMindCrankSeats.tick(mind, mindId, task, operatingPos);
        if (seatProgress == CreateMindCrankSeats.Progress.APPROACHING) {
            mind.setCrankWorking(false);
            return;
        }
        if (!CreateMindCrankSeats.canWork(mind, mindId, task)) {
            mind.setCrankWorking(false);
            return;
        }
        // The target is the centre of the operating block. Out of range, that centre is handed to
        // the movement call at speed 1.0 again on every tick.
        double targetX = operatingPos.m_123341_() + 0.5D;
        double targetY = operatingPos.m_123342_() + 0.5D;
        double targetZ = operatingPos.m_123343_() + 0.5D;
        if (mind.m_20275_(targetX, targetY, targetZ) > OPERATING_DISTANCE_SQ) {
            mind.setCrankWorking(false);
            mind.m_21573_().m_26519_(targetX, targetY, targetZ, 1.0D);
            return;
        }
        mind.m_21573_().m_26573_();
        mind.m_21563_().m_24946_(
                task.crankPos().m_123341_() + 0.5D,
                task.crankPos().m_123342_() + 0.5D,
                task.crankPos().m_123343_() + 0.5D);
        mind.setCrankWorking(true);
        // Between turns the working flag stays true. Cranks turn only when f_19797_ is a multiple
        // of 8, for example 0, 8 and 16.
        if (mind.f_19797_ % 8 != 0) {
            return;
        }
        mind.m_6674_(InteractionHand.MAIN_HAND);
        // Every crank in the task turns in the same direction, task.backwards().
        for (HandCrankBlockEntity crank : cranks) {
            crank.turn(task.backwards());
        }
    }

    /**
     * The seat is not touched here: once the task is cleared, the next tick finds no task and
     * releases it.
     */
    private static void terminate(HumanoidMindEntity mind, UUID mindId) {
        mind.setCrankWorking(false);
        mind.m_21573_().m_26573_();
        MindCrankTaskService.clear(mindId);
    }
}
