package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Prepares war declarations and feeds the fighting between two minds' units and cores into their
 * war campaign.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class WarCampaignService {
    private WarCampaignService() {
    }

    public enum Status {
        DECLARED,
        TRUCE_BROKEN,
        INVALID_PAIR,
        ARCHIVED,
        FAILED
    }

    /**
     * A prepared or committed declaration. The relation is a copy that already carries the
     * declaration; the campaign is the one seen while preparing and only informational.
     */
    public record Result(Status status, MindRelationRecord relation, WarCampaignRecord campaign,
                         double declarationMultiplier) {
        /** Only DECLARED and TRUCE_BROKEN declare a war. */
        public boolean successful() {
            return status == Status.DECLARED || status == Status.TRUCE_BROKEN;
        }
    }

    /**
     * Prepares the source's declaration of war on the target from a snapshot of their relation
     * (null when there is none) without touching stored state: a copy of the relation is moved
     * into CONFLICT by a DECLARE_WAR event, preceded by BREAK_TRUCE while the pair is in a truce.
     * A truce-breaking declaration carries the break-truce multiplier, a plain one 1.0. Pairs that
     * are already at war, and any declaration while the conflict system is off, fail.
     */
    public static Result declare(MindRelationRecord relation, WarCampaignRecord campaign, UUID source, UUID target,
                                 UUID playerId, long tick, boolean sourceArchived, boolean targetArchived,
                                 MindConflictTuning tuning, WarTuning warTuning) {
        if (source == null || target == null || source.equals(target)) {
            return new Result(Status.INVALID_PAIR, relation, campaign, 1.0D);
        }
        if (sourceArchived || targetArchived) return new Result(Status.ARCHIVED, relation, campaign, 1.0D);
        if (tuning == null || warTuning == null || !tuning.enabled()
                || (relation != null && relation.state() == MindRelationState.CONFLICT && campaign != null)) {
            return new Result(Status.FAILED, relation, campaign, 1.0D);
        }
        MindRelationRecord declared = relation == null
                ? MindRelationRecord.create(source, target)
                : MindRelationPersistenceRules.restore(MindRelationPersistenceRules.snapshot(relation));
        boolean truce = declared.state() == MindRelationState.TRUCE;
        if (truce) {
            MindRelationEngine.apply(declared, new MindRelationEvent(
                    MindRelationEvent.Type.BREAK_TRUCE, source, target, playerId, tick), tuning);
        }
        MindRelationEngine.apply(declared, new MindRelationEvent(
                MindRelationEvent.Type.DECLARE_WAR, source, target, playerId, tick), tuning);
        if (declared.state() != MindRelationState.CONFLICT) return new Result(Status.FAILED, relation, campaign, 1.0D);
        return truce
                ? new Result(Status.TRUCE_BROKEN, declared, campaign, warTuning.breakTrucePenaltyMultiplier())
                : new Result(Status.DECLARED, declared, campaign, 1.0D);
    }

    /** Every hit a unit or mind body of one mind lands on another mind's unit or core. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!event.isCanceled()) recordCombat(event.getEntity(), event.getSource(), false);
    }

    /** A kill that went through; a cancelled death is no kill. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!event.isCanceled()) recordCombat(event.getEntity(), event.getSource(), true);
    }

    /**
     * A core victim (a Proto or registered hive tumor) makes CORE_ATTACK or CORE_DESTROYED, any
     * other Spore unit that is not a mind body UNIT_ATTACK or UNIT_KILL. Players and peaceful
     * helpers do not fight a campaign. A committed unit kill is reported to the war achievements.
     */
    private static void recordCombat(LivingEntity victim, DamageSource source, boolean killed) {
        if (victim == null || !(victim.m_9236_() instanceof ServerLevel level)) return;
        boolean core = WarCombatObjectiveRuntime.isCore(victim);
        if (!core && (MindIdentityManager.isMindEntity(victim) || !HiveBrain.isSporeEntity(victim))) return;
        Entity actor = MindCombatSourceResolver.resolve(source);
        if (actor == null || actor == victim || actor.m_19880_().contains("spore_peaceful_helper")
                || !(HiveBrain.isSporeEntity(actor) || MindIdentityManager.isMindEntity(actor))) return;
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(actor);
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(victim);
        if (sourceMind == null || targetMind == null || sourceMind.equals(targetMind)) return;
        MindRelationEvent.Type type = core
                ? (killed ? MindRelationEvent.Type.CORE_DESTROYED : MindRelationEvent.Type.CORE_ATTACK)
                : (killed ? MindRelationEvent.Type.UNIT_KILL : MindRelationEvent.Type.UNIT_ATTACK);
        ServerLevel overworld = level.m_7654_().m_129783_();
        MultiMindWorldData data = MultiMindWorldData.get(overworld);
        long now = overworld.m_46467_();
        boolean changed = data.applyWarCampaignEvent(new MindRelationEvent(type, sourceMind, targetMind, null, now),
                WarTuning.fromConfig(), HiveWorldData.get(overworld));
        if (changed && type == MindRelationEvent.Type.UNIT_KILL) {
            MindWarAchievementManager.onWarCampaignUnitKillCommitted(overworld, data, sourceMind, targetMind, now);
        }
    }
}
