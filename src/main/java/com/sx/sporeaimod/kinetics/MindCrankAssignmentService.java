/*
 * Sends a player's crank-assignment request to one pluggable handler. If the handler accepts, it
 * switches the Mind's primary behavior to cranking. The default handler refuses every request, so
 * assign returns false until setAssignmentHandler installs another one.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class MindCrankAssignmentService {
    @FunctionalInterface
    public interface AssignmentHandler {
        boolean assign(ServerPlayer player, UUID mindId, ResourceKey<Level> dimension, BlockPos primaryPos, boolean backwards);
    }

    private static AssignmentHandler assignmentHandler = (player, mindId, dimension, center, backwards) -> false;

    private MindCrankAssignmentService() {
    }

    public static void setAssignmentHandler(AssignmentHandler handler) {
        assignmentHandler = Objects.requireNonNull(handler);
    }

    /**
     * Passes the immutable crank position to the registered handler and, when
     * it accepts, switches the Mind's primary behavior to cranking.
     */
    public static boolean assign(ServerPlayer player, UUID mindId, ResourceKey<Level> dimension, BlockPos primaryPos, boolean backwards) {
        // Any null argument refuses the request before the handler is asked and before any
        // behavior changes.
        if (player == null || mindId == null || dimension == null || primaryPos == null) {
            return false;
        }
        // The Mind is looked up before the handler runs. If the entity is missing or is not a
        // HumanoidMindEntity, mind stays null, the handler still decides, and that null is what
        // selectForCrank receives on acceptance.
        Entity entity = MindIdentityManager.findMindEntity(player.m_284548_().m_7654_(), mindId);
        HumanoidMindEntity mind = entity instanceof HumanoidMindEntity found ? found : null;
        boolean assigned = assignmentHandler.assign(player, mindId, dimension, primaryPos.m_7949_(), backwards);
        if (assigned) {
            MindPrimaryBehaviorService.selectForCrank(mind);
        }
        return assigned;
    }
}
