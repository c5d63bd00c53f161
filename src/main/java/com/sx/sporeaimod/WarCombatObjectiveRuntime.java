package com.sx.sporeaimod;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * War objectives of units: which enemy a deployment goes for, where it stages, and whether a unit
 * may attack an enemy mind's core. A unit given an objective carries it in its persistent data
 * (the target's UUID and the objective position), which also marks it as a war unit.
 */
public final class WarCombatObjectiveRuntime {
    private static final String OBJECTIVE_TARGET = "spore_ai_war_objective_target";
    private static final String OBJECTIVE_POSITION = "spore_ai_war_objective_pos";
    private static final double MOVE_SPEED = 1.0D;
    /** A unit this close (squared) to its goal counts as arrived. */
    private static final double ARRIVED_DISTANCE_SQ = 4.0D;

    private WarCombatObjectiveRuntime() {
    }

    /** The entity to attack (null for a place only) and the position to head for. */
    public record Objective(LivingEntity target, Vec3 position) {
    }

    /** A mind core: a Spore Proto carrying a mind id. */
    public static boolean isCore(Entity entity) {
        if (entity == null || MindIdentityManager.peekMindId(entity) == null) return false;
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null && "spore:proto".equals(id.toString());
    }

    /**
     * Keeps a unit on the enemy core its objective names while it may still attack it: the target
     * is set again and the unit walks to the core when idle. A gone or no longer permitted core
     * objective is dropped and false returned; false also when the objective is no core.
     */
    public static boolean refreshCorePursuit(Mob attacker) {
        if (attacker == null || !(attacker.m_9236_() instanceof ServerLevel level)) return false;
        CompoundTag tag = attacker.getPersistentData();
        if (!tag.m_128403_(OBJECTIVE_TARGET)) return false;
        Entity entity = level.m_8791_(tag.m_128342_(OBJECTIVE_TARGET));
        if (entity == null || !entity.m_6084_()) {
            tag.m_128473_(OBJECTIVE_TARGET);
            return false;
        }
        if (!(entity instanceof LivingEntity core) || !isCore(core)) return false;
        if (!mayTarget(attacker, core)) {
            tag.m_128473_(OBJECTIVE_TARGET);
            return false;
        }
        if (attacker.m_5448_() != core) attacker.m_6710_(core);
        if (attacker.m_21573_().m_26571_()) attacker.m_21573_().m_5624_(core, MOVE_SPEED);
        return true;
    }

    /**
     * Anything but a core may be targeted. A core only by a raid member its raid authorizes, or,
     * while the two minds are at war (live, in conflict, unprotected, with a campaign), by a unit
     * whose objective is this core or whose player ordered the mind to prioritize the core.
     */
    public static boolean mayTarget(Mob attacker, LivingEntity target) {
        if (!isCore(target)) return true;
        if (attacker == null || !(attacker.m_9236_() instanceof ServerLevel level)
                || target.m_9236_() != level || !target.m_6084_()) {
            return false;
        }
        if (WarCoreRaidService.mayAttack(attacker, target)) return true;
        UUID source = MindAffiliationManager.getAffiliatedMindId(attacker);
        UUID owner = MindIdentityManager.peekMindId(target);
        if (source == null || owner == null || source.equals(owner) || WarRepatriationRuntime.isReturning(attacker)
                || !atWar(level, source, owner)) {
            return false;
        }
        CompoundTag tag = attacker.getPersistentData();
        return (tag.m_128403_(OBJECTIVE_TARGET) && target.m_20148_().equals(tag.m_128342_(OBJECTIVE_TARGET)))
                || playerPrioritizesCore(level, source, owner);
    }

    /**
     * True when the attacker mind's player order for its campaign against the candidate mind is
     * PRIORITIZE_CORE, aimed at no node or at the candidate's core node.
     */
    public static boolean playerPrioritizesCore(ServerLevel level, UUID attackerMindId, UUID candidateMindId) {
        if (level == null || attackerMindId == null || candidateMindId == null
                || attackerMindId.equals(candidateMindId)) {
            return false;
        }
        ServerLevel overworld = level.m_7654_().m_129783_();
        MultiMindWorldData state = MultiMindWorldData.get(overworld);
        WarPlayerOrderRules.Order order = state.getWarPlayerOrder(
                WarStrategyFactRules.campaignIdFor(attackerMindId, candidateMindId), attackerMindId,
                overworld.m_46467_());
        if (order == null || order.action() != WarPlayerAction.PRIORITIZE_CORE) return false;
        if (order.targetId() == null) return true;
        TerritoryNodeRecord node = node(state, order.targetId());
        return node != null && node.kind() == TerritoryNodeKind.CORE && candidateMindId.equals(node.ownerMindId());
    }

    /**
     * A war unit (one given an objective, not in a detachment) with no target goes after its
     * objective's target while it lives, otherwise toward the nearest enemy node on its mind's
     * active fronts in its level.
     */
    public static void advanceToFront(Mob attacker) {
        if (attacker == null || attacker.m_5448_() != null || !(attacker.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag tag = attacker.getPersistentData();
        if (!tag.m_128441_(OBJECTIVE_POSITION) || tag.m_128403_("spore_ai_war_detachment")) return;
        if (tag.m_128403_(OBJECTIVE_TARGET)
                && level.m_8791_(tag.m_128342_(OBJECTIVE_TARGET)) instanceof LivingEntity target
                && target.m_6084_()) {
            attacker.m_21573_().m_5624_(target, MOVE_SPEED);
            return;
        }
        UUID mind = MindAffiliationManager.getAffiliatedMindId(attacker);
        if (mind != null) walk(attacker, nearestEnemyFrontNode(level, mind, attacker.m_20182_()), level);
    }

    /** The target mind's loaded mind entity in this level, as target and position; null when there is none. */
    public static Objective resolve(ServerLevel level, MultiMindWorldData state, UUID sourceMindId, UUID targetMindId,
            Vec3 from) {
        if (level == null || targetMindId == null || targetMindId.equals(sourceMindId)) return null;
        Entity entity = MindIdentityManager.findMindEntity(level.m_7654_(), targetMindId);
        if (!(entity instanceof LivingEntity target) || !target.m_6084_() || target.m_9236_() != level) return null;
        return new Objective(target, target.m_20182_());
    }

    /**
     * Where a deployment gathers: the source's supplied, loaded node in this level nearest to the
     * objective when it is nearer than the source mind itself, otherwise the source mind's position.
     */
    public static Vec3 stagingAnchor(ServerLevel level, UUID sourceMindId, Entity sourceMind, Vec3 objectivePosition) {
        Vec3 fallback = sourceMind == null ? objectivePosition : sourceMind.m_20182_();
        if (level == null || sourceMindId == null || objectivePosition == null) return fallback;
        String dimension = level.m_46472_().m_135782_().toString();
        List<TerritoryNodeRecord> nodes = MultiMindWorldData.get(level.m_7654_().m_129783_()).getTerritoryNodes();
        Set<UUID> supplied = WarSupplyGraph.suppliedNodeIds(nodes, sourceMindId, dimension,
                WarTheaterConfig.snapshot().supplyLinkDistance(), (from, to) -> true);
        Vec3 best = null;
        double bestDistance = fallback == null ? Double.MAX_VALUE : fallback.m_82557_(objectivePosition);
        for (TerritoryNodeRecord node : nodes) {
            if (!supplied.contains(node.nodeId())) continue;
            BlockPos position = BlockPos.m_122022_(node.packedPosition());
            if (!level.m_46805_(position)) continue;
            Vec3 candidate = Vec3.m_82512_(position);
            double distance = candidate.m_82557_(objectivePosition);
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best != null ? best : fallback;
    }

    /** Gives the unit the objective: it is remembered, the target set and the unit sent toward it. */
    public static void apply(Mob unit, Objective objective) {
        if (unit == null || objective == null) return;
        CompoundTag tag = unit.getPersistentData();
        LivingEntity target = objective.target();
        if (target != null) {
            tag.m_128362_(OBJECTIVE_TARGET, target.m_20148_());
        } else {
            tag.m_128473_(OBJECTIVE_TARGET);
        }
        Vec3 position = objective.position() != null ? objective.position()
                : target != null ? target.m_20182_() : null;
        if (position != null) {
            tag.m_128356_(OBJECTIVE_POSITION, BlockPos.m_274446_(position).m_121878_());
            unit.m_21573_().m_26519_(position.f_82479_, position.f_82480_, position.f_82481_, MOVE_SPEED);
        }
        if (target != null && target != unit && target.m_6084_() && unit.m_5448_() != target) {
            unit.m_6710_(target);
        }
    }

    /** Where a detachment unit walks: the node's position, or null without a node in the unit's level. */
    public static Vec3 detachmentGoal(Mob unit, MultiMindWorldData state, WarDetachmentRecord detachment,
            TerritoryNodeRecord targetNode) {
        if (unit == null || targetNode == null
                || !targetNode.dimension().equals(unit.m_9236_().m_46472_().m_135782_().toString())) {
            return null;
        }
        return Vec3.m_82512_(BlockPos.m_122022_(targetNode.packedPosition()));
    }

    /** Sends the unit toward the goal unless it is there already; a null goal does nothing. */
    public static void walk(Mob unit, Vec3 goal, ServerLevel level) {
        if (unit == null || goal == null || level == null || unit.m_9236_() != level) return;
        if (unit.m_20182_().m_82557_(goal) <= ARRIVED_DISTANCE_SQ) return;
        unit.m_21573_().m_26519_(goal.f_82479_, goal.f_82480_, goal.f_82481_, MOVE_SPEED);
    }

    private static boolean atWar(ServerLevel level, UUID source, UUID target) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        MultiMindWorldData state = MultiMindWorldData.get(overworld);
        HiveWorldData hive = HiveWorldData.get(overworld);
        return WarCoreRaidService.live(hive, state, source) && WarCoreRaidService.live(hive, state, target)
                && WarCoreRaidService.conflict(state, source, target)
                && !WarCoreRaidService.protectedPair(hive, state, source, target, overworld.m_46467_())
                && state.getWarCampaign(source, target) != null;
    }

    private static Vec3 nearestEnemyFrontNode(ServerLevel level, UUID mind, Vec3 from) {
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        String dimension = level.m_46472_().m_135782_().toString();
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (WarFrontRecord front : state.getWarFronts()) {
            if (front.status() == WarFrontStatus.DORMANT) continue;
            UUID enemyNode = mind.equals(front.firstMindId()) ? front.secondNodeId()
                    : mind.equals(front.secondMindId()) ? front.firstNodeId() : null;
            TerritoryNodeRecord node = enemyNode == null ? null : node(state, enemyNode);
            if (node == null || !node.active() || !dimension.equals(node.dimension())) continue;
            Vec3 candidate = Vec3.m_82512_(BlockPos.m_122022_(node.packedPosition()));
            double distance = candidate.m_82557_(from);
            if (distance < bestDistance) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static TerritoryNodeRecord node(MultiMindWorldData state, UUID nodeId) {
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (node.nodeId().equals(nodeId)) return node;
        }
        return null;
    }
}
