package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Runtime of the relations between minds. It turns what minds' units, bodies and players do to
 * each other into relation events, answers conflict questions for targeting and damage rules, and
 * drives time: relation decay and truce ends, conflict timeouts, territory scans and the jealousy
 * that a player's attention causes.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class MindConflictManager {
    private static final long RELATION_TICK_INTERVAL = 20L;
    private static final long TERRITORY_SCAN_INTERVAL = 200L;
    /** The same kind of act between the same two minds counts once per 30 seconds. */
    private static final long EVENT_COOLDOWN_TICKS = 600L;
    /** Last game time each "type|source|target" was reported. Server thread only. */
    private static final Map<String, Long> LAST_REPORTED = new HashMap<>();

    private MindConflictManager() {
    }

    /**
     * True only with the conflict system on and the pair in CONFLICT. A conflict past its timeout
     * is cleared by this check.
     */
    public static boolean isInConflict(ServerLevel level, UUID firstMind, UUID secondMind) {
        if (level == null || firstMind == null || secondMind == null || firstMind.equals(secondMind)) return false;
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        return tuning.enabled() && MultiMindWorldData.get(level.m_7654_().m_129783_())
                .isInConflict(firstMind, secondMind, level.m_46467_(), tuning.timeoutTicks());
    }

    /** The pair's state; NEUTRAL with no relation, an invalid pair or the system off. */
    public static MindRelationState relationState(ServerLevel level, UUID firstMind, UUID secondMind) {
        return relationState(level, firstMind, secondMind, MindConflictTuning.fromConfig());
    }

    /**
     * Also subscribed at LOWEST, so targeting that went through is seen as well as targeting that
     * MindConflictCanceledEventBridge forwards after another handler cancelled it. A Spore unit
     * aiming at another mind's mind girl counts as an attack on her.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        LivingEntity source = event.getEntity();
        if (!(event.getNewTarget() instanceof HumanoidMindEntity target) || !HiveBrain.isSporeEntity(source)
                || source.m_19880_().contains("spore_peaceful_helper")
                || !(source.m_9236_() instanceof ServerLevel level)) return;
        report(level, MindRelationEvent.Type.MIND_GIRL_ATTACK,
                MindAffiliationManager.getAffiliatedMindId(source),
                MindAffiliationManager.getAffiliatedMindId(target), null);
    }

    /**
     * Also subscribed at LOWEST like onLivingChangeTarget. A unit or body of one mind hurting a
     * unit, mind girl or core of another is a UNIT_ATTACK, MIND_GIRL_ATTACK or CORE_ATTACK; a player
     * hurting them for their active mind during a hostility is PLAYER_SIDED.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingIncomingDamage(LivingHurtEvent event) {
        reportHarm(event.getEntity(), event.getSource(), false);
    }

    /** A kill of another mind's unit is UNIT_KILL, of its core CORE_DESTROYED. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        reportHarm(event.getEntity(), event.getSource(), true);
    }

    /**
     * Whether a native Spore of one mind may target an entity of another: in CONFLICT, or in
     * HOSTILE as border defense inside the source mind's core radius.
     */
    public static boolean canNativeRivalTarget(Mob source, LivingEntity target) {
        if (source == null || target == null || !(source.m_9236_() instanceof ServerLevel level)) return false;
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(source);
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        MindRelationState relation = relationState(level, sourceMind, targetMind, tuning);
        boolean legalDefense = relation == MindRelationState.HOSTILE
                && tuning.hostileBorderDefense()
                && MindTerritoryTracker.isInsideCoreDefense(level, sourceMind, target, tuning.coreRadius());
        return MindConflictRules.canAttack(sourceMind, targetMind, relation, legalDefense);
    }

    /** A mind core the source's war objective does not allow it to attack now. */
    public static boolean isCoreAttackProtected(Mob source, LivingEntity target) {
        return WarCombatObjectiveRuntime.isCore(target) && !WarCombatObjectiveRuntime.mayTarget(source, target);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        LAST_REPORTED.clear();
        MindAttentionTracker.global().clearAll();
        MindRelationContextCache.clearAll();
        MindConflictCommands.clearRuntimeDebug();
    }

    /**
     * Every second: attention shifts become jealousy, relations decay and truces end, timed-out
     * conflicts are pruned. Every ten seconds the cores are scanned for intruders.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        if (server == null || server.m_129921_() % RELATION_TICK_INTERVAL != 0L) return;
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        List<MindAttentionTracker.Shift> shifts = MindAttentionTracker.global().drainShifts();
        if (!tuning.enabled()) return;
        ServerLevel overworld = server.m_129783_();
        long now = overworld.m_46467_();
        MultiMindWorldData data = MultiMindWorldData.get(overworld);
        if (tuning.jealousy()) applyJealousy(data, shifts, tuning);
        data.tickRelations(tuning, now, RELATION_TICK_INTERVAL);
        data.pruneExpiredConflicts(now, tuning.timeoutTicks());
        if (server.m_129921_() % TERRITORY_SCAN_INTERVAL == 0L) MindTerritoryTracker.scan(server, tuning, now);
        LAST_REPORTED.values().removeIf(time -> time > now || now - time >= EVENT_COOLDOWN_TICKS);
    }

    private static MindRelationState relationState(ServerLevel level, UUID firstMind, UUID secondMind,
                                                   MindConflictTuning tuning) {
        if (level == null || firstMind == null || secondMind == null || firstMind.equals(secondMind)
                || !tuning.enabled()) {
            return MindRelationState.NEUTRAL;
        }
        MultiMindWorldData data = MultiMindWorldData.get(level.m_7654_().m_129783_());
        MindRelationRecord relation = data.getRelation(firstMind, secondMind);
        if (relation == null) return MindRelationState.NEUTRAL;
        // A conflict past its timeout is cleared here and reads as neutral.
        if (relation.state() == MindRelationState.CONFLICT
                && !data.isInConflict(firstMind, secondMind, level.m_46467_(), tuning.timeoutTicks())) {
            return MindRelationState.NEUTRAL;
        }
        return relation.state();
    }

    /** Classifies harm to a mind girl, a core (proto or hive tumor) or a Spore unit. */
    private static void reportHarm(LivingEntity victim, DamageSource source, boolean killed) {
        if (!(victim.m_9236_() instanceof ServerLevel level)) return;
        MindRelationEvent.Type type = victim instanceof HumanoidMindEntity ? MindRelationEvent.Type.MIND_GIRL_ATTACK
                : MindIdentityManager.isMindEntity(victim)
                        ? (killed ? MindRelationEvent.Type.CORE_DESTROYED : MindRelationEvent.Type.CORE_ATTACK)
                : HiveBrain.isSporeEntity(victim)
                        ? (killed ? MindRelationEvent.Type.UNIT_KILL : MindRelationEvent.Type.UNIT_ATTACK)
                : null;
        if (type != null) reportAct(level, type, MindCombatSourceResolver.resolve(source), victim);
    }

    /**
     * Reports an act of the actor against the victim's mind. A Spore unit or mind body acts for
     * its own mind (peaceful helpers never do); a player acts for their active mind, and only
     * while that mind is HOSTILE or in CONFLICT with the victim's.
     */
    private static void reportAct(ServerLevel level, MindRelationEvent.Type type, Entity actor, LivingEntity victim) {
        if (actor == null || actor == victim) return;
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(victim);
        if (targetMind == null) return;
        if (actor instanceof ServerPlayer player) {
            UUID activeMind = HiveWorldData.get(level.m_7654_().m_129783_()).getActiveMind(player.m_20148_());
            MindRelationState relation = relationState(level, activeMind, targetMind);
            if (relation == MindRelationState.HOSTILE || relation == MindRelationState.CONFLICT) {
                report(level, MindRelationEvent.Type.PLAYER_SIDED, activeMind, targetMind, player.m_20148_());
            }
            return;
        }
        if ((HiveBrain.isSporeEntity(actor) || actor instanceof HumanoidMindEntity)
                && !actor.m_19880_().contains("spore_peaceful_helper")) {
            report(level, type, MindAffiliationManager.getAffiliatedMindId(actor), targetMind, null);
        }
    }

    /**
     * Feeds one event to the relation store, at most once per cooldown for the same kind and pair
     * (a destroyed core always counts), and tells debugging admins when it changed the relation.
     */
    private static void report(ServerLevel level, MindRelationEvent.Type type, UUID sourceMind, UUID targetMind,
                               UUID playerId) {
        if (sourceMind == null || targetMind == null || sourceMind.equals(targetMind)) return;
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        if (!tuning.enabled()) return;
        long now = level.m_46467_();
        if (type != MindRelationEvent.Type.CORE_DESTROYED) {
            String key = type.name() + "|" + sourceMind + "|" + targetMind;
            Long last = LAST_REPORTED.get(key);
            if (last != null && last <= now && now - last < EVENT_COOLDOWN_TICKS) return;
            LAST_REPORTED.put(key, now);
        }
        MinecraftServer server = level.m_7654_();
        MultiMindWorldData data = MultiMindWorldData.get(server.m_129783_());
        if (!data.applyRelationEvent(new MindRelationEvent(type, sourceMind, targetMind, playerId, now), tuning)) return;
        MindRelationContextCache.clearMind(sourceMind);
        MindRelationContextCache.clearMind(targetMind);
        MindRelationRecord relation = data.getRelation(sourceMind, targetMind);
        if (relation == null) return;
        MindConflictCommands.sendDebug(server, Component.m_237113_("[关系调试] " + type.name()
                + " #" + MindIdentityManager.shortId(sourceMind) + "→#" + MindIdentityManager.shortId(targetMind)
                + " " + relation.state().name()
                + String.format(Locale.ROOT, " tension=%.1f", relation.tension())));
    }

    /** Each shift makes the earlier mind jealous of the one the player turned to. */
    private static void applyJealousy(MultiMindWorldData data, List<MindAttentionTracker.Shift> shifts,
                                      MindConflictTuning tuning) {
        double scale = Math.max(0.0D, tuning.intensityMultiplier());
        boolean changed = false;
        for (MindAttentionTracker.Shift shift : shifts) {
            if (!data.acceptsDynamicRelationEvent(shift.from()) || !data.acceptsDynamicRelationEvent(shift.to())) continue;
            MindRelationRecord relation = data.getOrCreateRelation(shift.from(), shift.to());
            if (relation == null) continue;
            double before = relation.jealousyToward(shift.from(), shift.to());
            relation.setJealousyToward(shift.from(), shift.to(), before + jealousyWeight(shift.kind()) * scale);
            if (relation.jealousyToward(shift.from(), shift.to()) != before) {
                changed = true;
                MindRelationContextCache.clearMind(shift.from());
            }
        }
        if (changed) data.m_77762_();
    }

    /** Binding to another mind hurts most, a wish less, a chat least. */
    private static double jealousyWeight(MindAttentionTracker.AttentionKind kind) {
        return switch (kind) {
            case ACTIVE_BIND -> 10.0D;
            case WISH -> 5.0D;
            case CHAT -> 2.0D;
        };
    }
}
