package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Pure steps of a raid's deployment. Methods that may change a record return the same instance
 * when nothing changes, and callers compare references to detect that.
 */
public final class WarCoreRaidDeploymentRules {
    private WarCoreRaidDeploymentRules() {
    }

    /** While the scout senses the task's core, detectedAt moves to now; otherwise the task is returned. */
    public static WarCoreRaidRecord observe(WarCoreRaidRecord task, UUID coreEntityId, UUID coreMindId, long now,
            boolean sensed) {
        if (task == null || !sensed || !task.active() || task.detectedAt() == now
                || coreEntityId == null || !coreEntityId.equals(task.coreId())
                || !task.targetMindId().equals(coreMindId)) {
            return task;
        }
        return new WarCoreRaidRecord(task.taskId(), task.sourceMindId(), task.targetMindId(), task.campaignId(),
                task.dimension(), task.knownPosition(), task.startedAt(), task.deadline(), task.cooldownUntil(),
                task.phase(), task.scoutId(), task.coreId(), now, task.members(), task.charged(), task.announced(),
                task.endReason(), task.dispatchMode(), task.requestedUnits());
    }

    /**
     * True while the task is active and still aimed at this core of the target mind, before its
     * deadline, with core and scout alive, the minds in conflict and unprotected, and room for
     * another member.
     */
    public static boolean mayDeploy(WarCoreRaidRecord task, UUID coreEntityId, UUID coreMindId, long now,
            boolean coreAlive, boolean scoutAlive, boolean conflict, boolean recoveryProtected, int maxUnits) {
        return task != null && task.active()
                && coreEntityId != null && coreEntityId.equals(task.coreId())
                && task.targetMindId().equals(coreMindId)
                && now < task.deadline()
                && coreAlive && scoutAlive && conflict && !recoveryProtected
                && task.members().size() < maxUnits;
    }

    /**
     * Records a unit that arrived: it joins the members, its cost is added to the charge and the
     * raid counts as announced. A unit that did not spawn, is already a member, or arrives for a
     * task that is not active leaves the task unchanged (the same instance).
     */
    public static WarCoreRaidRecord receipt(WarCoreRaidRecord task, UUID unitId, int cost, boolean spawned) {
        if (task == null || !spawned || unitId == null || !task.active() || task.members().contains(unitId)) {
            return task;
        }
        List<UUID> members = new ArrayList<>(task.members());
        members.add(unitId);
        int charged = (int) Math.min(Integer.MAX_VALUE, (long) task.charged() + Math.max(0, cost));
        return new WarCoreRaidRecord(task.taskId(), task.sourceMindId(), task.targetMindId(), task.campaignId(),
                task.dimension(), task.knownPosition(), task.startedAt(), task.deadline(), task.cooldownUntil(),
                task.phase(), task.scoutId(), task.coreId(), task.detectedAt(), members, charged, true,
                task.endReason(), task.dispatchMode(), task.requestedUnits());
    }

    /** True once per raid: when the first arrival marks it announced. */
    public static boolean shouldAnnounce(WarCoreRaidRecord before, WarCoreRaidRecord after) {
        return before != null && after != null && !before.announced() && after.announced();
    }

    /**
     * Whether the raid lets this member of the source attack this core of the target: the task is
     * deploying or complete, before its deadline.
     */
    public static boolean authorized(WarCoreRaidRecord task, UUID unitId, UUID sourceMindId, UUID coreEntityId,
            UUID targetMindId, long now) {
        return task != null && unitId != null
                && (task.phase() == WarCoreRaidRules.Phase.DEPLOYING || task.phase() == WarCoreRaidRules.Phase.COMPLETE)
                && now < task.deadline()
                && task.members().contains(unitId)
                && task.sourceMindId().equals(sourceMindId)
                && task.targetMindId().equals(targetMindId)
                && coreEntityId != null && coreEntityId.equals(task.coreId());
    }
}
