/*
 * Static entry points that turn a player's request into a behaviour change on a
 * HumanoidMindEntity. Each authorized method first calls resolveAuthorized, which finds the entity
 * by id in the requester's level and needs it alive, with a mind id that MindActionAuthority
 * accepts. Only then does transition run. transition ends a crank task when leaving crank, stops
 * navigation, sets sitting, re-anchors the farm area for farm modes and sets the behaviour last.
 * selectForCrank and standbyAfterCrankStop skip the authority step.
 */
package com.sx.sporeaimod.behavior;

import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindActionAuthority;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Shared authority checks and side effects for switching a Mind's primary behaviour.
 */
public final class MindPrimaryBehaviorService {
    private MindPrimaryBehaviorService() {
    }

    public static boolean switchAuthorized(ServerPlayer requester,
                                           int entityId,
                                           MindPrimaryBehavior behavior) {
        Resolved resolved = resolveAuthorized(requester, entityId);
        // A null behaviour still goes through the lookup, but changes nothing and returns false.
        if (resolved == null || behavior == null) {
            return false;
        }
        transition(resolved.mindId(), resolved.mind(), behavior);
        return true;
    }

    public static boolean followToPlayerAuthorized(ServerPlayer requester, int entityId) {
        Resolved resolved = resolveAuthorized(requester, entityId);
        if (resolved == null) {
            return false;
        }
        HumanoidMindEntity mind = resolved.mind();
        transition(resolved.mindId(), mind, MindPrimaryBehavior.FOLLOW);
        // The speed falls back to 1.25 when the config entry is null. transition has already
        // stopped any earlier navigation before the move toward the requester starts.
        double speed = HiveConfig.MIND_GIRL_FOLLOW_SPEED != null
                ? HiveConfig.MIND_GIRL_FOLLOW_SPEED.get() : 1.25D;
        mind.m_21573_().m_5624_(requester, speed);
        return true;
    }

    public static void selectForCrank(HumanoidMindEntity mind) {
        if (mind == null) {
            return;
        }
        // Leaves the farm work area and any crank task as they are.
        mind.m_21573_().m_26573_();
        mind.setSitting(false);
        mind.setPrimaryBehavior(MindPrimaryBehavior.CRANK);
    }

    /** Stopping a crank task always enters standby; the previous behaviour is not resumed. */
    public static void standbyAfterCrankStop(HumanoidMindEntity mind) {
        if (mind == null) {
            return;
        }
        // Without a mind id there is no task to clear, but the mind still goes to standby.
        UUID mindId = MindIdentityManager.peekMindId(mind);
        if (mindId != null) {
            MindCrankTaskService.clear(mindId);
        }
        mind.setCrankWorking(false);
        mind.m_21573_().m_26573_();
        mind.setSitting(true);
        mind.setPrimaryBehavior(MindPrimaryBehavior.STANDBY);
    }

    public static Snapshot snapshotAuthorized(ServerPlayer requester, int entityId) {
        Resolved resolved = resolveAuthorized(requester, entityId);
        if (resolved == null) {
            return null;
        }
        HumanoidMindEntity mind = resolved.mind();
        MindFarmWorkArea area = mind.getFarmWorkArea();
        String farmState;
        // RESELECT applies in every behaviour, so a FOLLOW mind with no area also reports it.
        // Otherwise farm modes report the farm status name and every other mode reports READY.
        if (area == null || !area.dimension().equals(mind.m_9236_().m_46472_())) {
            farmState = "RESELECT";
        } else if (mind.getPrimaryBehavior() == MindPrimaryBehavior.PLANT
                || mind.getPrimaryBehavior() == MindPrimaryBehavior.HARVEST) {
            farmState = mind.getFarmStatus().name();
        } else {
            farmState = "READY";
        }
        return new Snapshot(entityId,
                mind.m_20148_(),
                mind.getPrimaryBehavior(),
                area == null ? null : area.anchor(),
                area == null ? 0 : area.radius(),
                farmState);
    }

    private static Resolved resolveAuthorized(ServerPlayer requester, int entityId) {
        // Negative ids fail before any lookup, and the entity is searched only in the requester's
        // own level.
        if (requester == null || entityId < 0) {
            return null;
        }
        Entity entity = requester.m_9236_().m_6815_(entityId);
        if (!(entity instanceof HumanoidMindEntity mind) || !mind.m_6084_()) {
            return null;
        }
        UUID mindId = MindIdentityManager.peekMindId(mind);
        return mindId != null
                && MindActionAuthority.canExecuteWorldActions(requester, mindId)
                ? new Resolved(mindId, mind) : null;
    }

    private static void transition(UUID mindId,
                                   HumanoidMindEntity mind,
                                   MindPrimaryBehavior behavior) {
        // Leaving crank, found through the current behaviour or a stored task, clears the task;
        // choosing CRANK again keeps it. FOLLOW calls continueStanding before the clear.
        if (behavior != MindPrimaryBehavior.CRANK
                && (mind.getPrimaryBehavior() == MindPrimaryBehavior.CRANK
                || MindCrankTaskService.task(mindId) != null)) {
            if (behavior == MindPrimaryBehavior.FOLLOW) {
                MindCrankTaskService.continueStanding(mindId);
            }
            MindCrankTaskService.clear(mindId);
        }
        mind.m_21573_().m_26573_();
        mind.setSitting(behavior == MindPrimaryBehavior.STANDBY);
        if (behavior == MindPrimaryBehavior.PLANT || behavior == MindPrimaryBehavior.HARVEST) {
            // Each switch to a farm mode re-anchors the area at mind.m_20183_() with the
            // configured radius. A radius outside 1 to 32 makes the MindFarmWorkArea constructor
            // throw.
            int farmRadius = HiveConfig.MIND_GIRL_FARM_RADIUS.get();
            mind.setFarmWorkArea(new MindFarmWorkArea(
                    mind.m_9236_().m_46472_(), mind.m_20183_(), farmRadius));
        }
        mind.setPrimaryBehavior(behavior);
    }

    private record Resolved(UUID mindId, HumanoidMindEntity mind) {
    }

    public record Snapshot(int entityId,
                           UUID bodyUuid,
                           MindPrimaryBehavior behavior,
                           BlockPos farmAnchor,
                           int farmRadius,
                           String farmState) {
    }
}
