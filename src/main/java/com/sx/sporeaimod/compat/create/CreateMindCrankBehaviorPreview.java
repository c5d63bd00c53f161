/*
 * Builds the crank status shown for one mind and is installed as MindCrankBehaviorService's
 * preview handler. An existing task is reported as WORKING with the task's own positions and
 * direction. Otherwise a target crank is resolved with no preferred position and a workgroup is
 * built there. The result is INVALID_TARGET when no workgroup can be built, or AVAILABLE or
 * INSUFFICIENT_CAPACITY depending on whether the sampled stress capacity supports the group's
 * size. Every preview carries the configured hand-crank maximum and the mind's sampled capacity.
 */
package com.sx.sporeaimod.compat.create;

import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.ai.MindCrankTargetResolver;
import com.sx.sporeaimod.kinetics.MindCrankBehaviorService;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;
import com.sx.sporeaimod.kinetics.MindCrankWorkgroupCapacity;
import com.sx.sporeaimod.kinetics.MindGirlPowerSource;
import com.sx.sporeaimod.kinetics.MindPowerSnapshot;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class CreateMindCrankBehaviorPreview {
    private CreateMindCrankBehaviorPreview() {
    }

    public static void register() {
        MindCrankBehaviorService.setPreviewHandler(CreateMindCrankBehaviorPreview::preview);
    }

    private static MindCrankBehaviorService.Preview preview(ServerPlayer player, UUID mindId,
                                                            HumanoidMindEntity mind) {
        MindPowerSnapshot power = MindGirlPowerSource.bind(mind).sample();
        int configuredMaximum = HiveConfig.MAX_SIMULTANEOUS_HAND_CRANKS.get();

        // An active task takes priority over a fresh lookup, so a working mind keeps showing its
        // assigned cranks.
        MindCrankTaskService.Task task = MindCrankTaskService.task(mindId);
        if (task != null) {
            // Required capacity here comes from the task's crank count rather than from a rebuilt
            // workgroup.
            return new MindCrankBehaviorService.Preview(
                    mind.m_19879_(), mind.m_20148_(), mind.m_5446_().getString(),
                    task.crankPos(), task.operatingPos(), task.crankPositions(),
                    configuredMaximum,
                    MindCrankWorkgroupCapacity.requiredCapacitySU(task.crankPositions().size()),
                    power.stressCapacitySU(), "WORKING", task.backwards());
        }

        // Passing null as the preferred position makes the resolver search instead of checking one
        // specific block.
        BlockPos primaryPos = MindCrankTargetResolver.resolve(player, mindId, null);
        CreateMindCrankWorkgroupBuilder.Workgroup group =
                CreateMindCrankWorkgroupBuilder.build(player.m_284548_(), primaryPos);
        if (group == null) {
            // With no workgroup, the positions are null, the member list is empty and required
            // capacity is 0. The sampled capacity is still reported.
            return new MindCrankBehaviorService.Preview(
                    mind.m_19879_(), mind.m_20148_(), mind.m_5446_().getString(),
                    null, null, List.of(), configuredMaximum, 0, power.stressCapacitySU(),
                    "INVALID_TARGET", false);
        }

        // For example, a five-member group reports requiredCapacitySU(5) and is AVAILABLE only
        // when supports(capacity, 5) holds. backwards is false here because no task exists yet.
        double required = MindCrankWorkgroupCapacity.requiredCapacitySU(group.members().size());
        String state = MindCrankWorkgroupCapacity.supports(power.stressCapacitySU(), group.members().size())
                ? "AVAILABLE" : "INSUFFICIENT_CAPACITY";
        return new MindCrankBehaviorService.Preview(
                mind.m_19879_(), mind.m_20148_(), mind.m_5446_().getString(),
                group.primaryPos(), group.operatingPos(), group.members(),
                configuredMaximum, required, power.stressCapacitySU(), state, false);
    }
}
