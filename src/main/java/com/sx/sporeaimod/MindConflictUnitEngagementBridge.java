/*
 * When m_129921_() is a multiple of 40 and conflict tuning is enabled, picks attack targets for
 * spore Mobs that belong to a mind. Each unit in every level first gets a core-pursuit check. Then
 * it either keeps an enemy target it already has or rescans nearby spore units and
 * HumanoidMindEntity instances of other minds that MindConflictRules lets it attack. A core the
 * unit's objective forbids is never picked, and a unit left with nothing is sent on by
 * advanceToFront.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindConflictUnitEngagementBridge {
    /**
     * Passed to m_82400_ on the attacker's box to form the area scanned for candidates.
     */
    private static final double ACQUIRE_RADIUS = 32.0D;

    private MindConflictUnitEngagementBridge() {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || server.m_129921_() % 40L != 0L) return;
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        if (!tuning.enabled()) return;
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof Mob attacker) || !attacker.m_6084_()
                        || !HiveBrain.isSporeEntity(attacker)
                        || attacker.m_19880_().contains("spore_peaceful_helper")
                        || WarRepatriationRuntime.isReturning(attacker)) continue;
                UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
                if (attackerMind == null) continue;
                // When refreshCorePursuit returns true, the unit gets no other target this pass.
                if (WarCombatObjectiveRuntime.refreshCorePursuit(attacker)) continue;
                boolean currentTargetAlive = attacker.m_5448_() != null && attacker.m_5448_().m_6084_();
                UUID currentTargetMind = currentTargetAlive ? MindAffiliationManager.getAffiliatedMindId(attacker.m_5448_()) : null;
                // Counts as an enemy only when it is a live target of another mind that canAttack
                // allows without the border-defense exception, the final false.
                boolean currentTargetIsEnemy = currentTargetMind != null && !attackerMind.equals(currentTargetMind)
                        && MindConflictRules.canAttack(attackerMind, currentTargetMind,
                        MindConflictManager.relationState(level, attackerMind, currentTargetMind), false);
                boolean knownCore = currentTargetAlive && WarCombatObjectiveRuntime.isCore(attacker.m_5448_());
                // A core target the objective no longer permits is dropped through m_6710_(null)
                // and m_26573_. knownCore stays true, so the unit still rescans below.
                if (knownCore && !WarCombatObjectiveRuntime.mayTarget(attacker, attacker.m_5448_())) {
                    attacker.m_6710_(null); attacker.m_21573_().m_26573_();
                }
                // A core target always leads to a rescan, so a permitted or better choice can
                // replace it. Other units rescan only when shouldAcquire agrees.
                if (!knownCore && !WarTargetPriorityRules.shouldAcquire(attacker.m_19880_().contains("spore_helper"),
                        currentTargetAlive, currentTargetIsEnemy)) continue;
                AABB box = attacker.m_20191_().m_82400_(ACQUIRE_RADIUS);
                Mob chosen = null; double best = Double.MAX_VALUE; boolean explicitCore = false;
                for (Mob candidate : level.m_6443_(Mob.class, box,
                        other -> other.m_6084_() && (HiveBrain.isSporeEntity(other) || other instanceof HumanoidMindEntity))) {
                    if (candidate == attacker || (!HiveBrain.isSporeEntity(candidate) && !(candidate instanceof HumanoidMindEntity))
                            || candidate.m_19880_().contains("spore_peaceful_helper")) continue;
                    UUID candidateMind = MindAffiliationManager.getAffiliatedMindId(candidate);
                    if (candidateMind == null || attackerMind.equals(candidateMind)) continue;
                    MindRelationState relation = MindConflictManager.relationState(level, attackerMind, candidateMind);
                    // A HOSTILE mind counts as legal defense only with hostileBorderDefense on and
                    // the candidate inside the attacker mind's core defense at coreRadius.
                    boolean legalDefense = relation == MindRelationState.HOSTILE
                            && tuning.hostileBorderDefense()
                            && MindTerritoryTracker.isInsideCoreDefense(level, attackerMind, candidate, tuning.coreRadius());
                    if (!MindConflictRules.canAttack(attackerMind, candidateMind, relation, legalDefense)) continue;
                    boolean candidateCore = WarCombatObjectiveRuntime.isCore(candidate);
                    boolean objectivePermitted = WarCombatObjectiveRuntime.mayTarget(attacker, candidate);
                    if (candidateCore && !objectivePermitted) continue;
                    boolean targetCoreDirectly = candidateCore && WarCombatObjectiveRuntime.playerPrioritizesCore(level, attackerMind, candidateMind);
                    double distance = attacker.m_20280_(candidate);
                    // The first candidate is always taken. A core the player prioritizes replaces
                    // any earlier pick and then locks the choice, because both later clauses need
                    // !explicitCore. Otherwise preferCandidate weighs core status, permission and
                    // distance against the best so far.
                    if (chosen == null || targetCoreDirectly && !explicitCore
                            || !explicitCore && WarCoreAssaultRules.preferCandidate(candidateCore, WarCombatObjectiveRuntime.isCore(chosen),
                            objectivePermitted, distance, best)) {
                        best = distance; chosen = candidate; explicitCore = targetCoreDirectly;
                    }
                }
                // With no candidate found, advanceToFront runs only when m_5448_() is null, so a
                // unit that still has a target keeps it.
                if (chosen != null) attacker.m_6710_(chosen);
                else if (attacker.m_5448_() == null) WarCombatObjectiveRuntime.advanceToFront(attacker);
            }
        }
    }
}
