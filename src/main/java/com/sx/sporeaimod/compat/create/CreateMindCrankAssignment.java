/*
 * Connects Create's crank workgroups to MindCrankAssignmentService. register installs assign as
 * the service's assignment handler and also registers the behavior preview. assign runs its checks
 * in order and returns false at the first one that fails: the dimension, a live mind, a buildable
 * workgroup and enough stress capacity. Only when all of them pass does it hand the workgroup to
 * MindCrankTaskService.
 */
package com.sx.sporeaimod.compat.create;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.kinetics.MindCrankAssignmentService;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;
import com.sx.sporeaimod.kinetics.MindCrankWorkgroupCapacity;
import com.sx.sporeaimod.kinetics.MindGirlPowerSource;
import com.sx.sporeaimod.kinetics.MindPowerSnapshot;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class CreateMindCrankAssignment {
    private CreateMindCrankAssignment() {
    }

    public static void register() {
        MindCrankAssignmentService.setAssignmentHandler(CreateMindCrankAssignment::assign);
        CreateMindCrankBehaviorPreview.register();
    }

    private static boolean assign(ServerPlayer player, UUID mindId, ResourceKey<Level> dimension,
                                  BlockPos primaryPos, boolean backwards) {
        // The dimension is checked first, before any entity lookup is attempted.
        if (!player.m_284548_().m_46472_().equals(dimension)) {
            return false;
        }
        Entity entity = MindIdentityManager.findMindEntity(player.m_284548_().m_7654_(), mindId);
        // A null lookup result also fails the instanceof test. The mind must also pass m_6084_ and
        // be in the same ServerLevel instance as the player.
        if (!(entity instanceof HumanoidMindEntity mind) || !mind.m_6084_() || mind.m_9236_() != player.m_284548_()) {
            return false;
        }

        // build returns null when no workgroup can be formed at primaryPos. The group's own
        // primaryPos and operatingPos are what get assigned, not the argument.
        CreateMindCrankWorkgroupBuilder.Workgroup group = CreateMindCrankWorkgroupBuilder.build(
                player.m_284548_(), primaryPos);
        if (group == null) {
            return false;
        }

        // Capacity is sampled from the mind at assignment time and checked against the group's
        // crank count. For example, a three-member group needs supports(capacity, 3) to hold.
        MindPowerSnapshot power = MindGirlPowerSource.bind(mind).sample();
        if (!MindCrankWorkgroupCapacity.supports(power.stressCapacitySU(), group.members().size())) {
            return false;
        }

        return MindCrankTaskService.assignWorkgroupAuthorized(
                player, mindId, dimension, group.primaryPos(), group.operatingPos(), group.members(), backwards);
    }
}
