/*
 * Wraps a native target predicate so each candidate is first checked for being alive and, on the
 * server, for being in the same level. It is then judged by NativeRivalTargetRules from the mind
 * ids of both entities, the native verdict, whether the target is a spore or mind entity, conflict
 * permission, core protection, a peaceful-helper tag on either side, and player protection.
 */
package com.sx.sporeaimod;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** 包装原生目标选择器，并叠加心智归属、冲突与玩家保护规则。 */
public final class NativeRivalTargetBridge {
    private NativeRivalTargetBridge() { }

    public static Predicate<LivingEntity> wrap(Mob source, Predicate<LivingEntity> nativeSelector) {
        // The returned predicate captures the source and selector and re-evaluates every input on
        // each test call.
        return target -> accepts(source, target, nativeSelector);
    }

    private static boolean accepts(Mob source, LivingEntity target, Predicate<LivingEntity> nativeSelector) {
        if (source == null || target == null || source == target || !target.m_6084_()) return false;
        boolean nativeAccepted = nativeSelector != null && nativeSelector.test(target);
        // Off the server only the native verdict applies, and the mind and conflict lookups below
        // are skipped.
        if (!(source.m_9236_() instanceof ServerLevel)) return nativeAccepted;
        if (source.m_9236_() != target.m_9236_()) return false;
        UUID sourceMind = MindAffiliationManager.getAffiliatedMindId(source);
        UUID targetMind = MindAffiliationManager.getAffiliatedMindId(target);
        boolean rivalCandidate = HiveBrain.isSporeEntity(target) || MindIdentityManager.isMindEntity(target);
        // A player counts as protected when either the affection protection or the Verfall attack
        // denial applies to this source.
        boolean playerProtected = target instanceof ServerPlayer player
                && (SporeTargetProtection.isAffectionProtectedPlayer(source, player) || SporeTargetProtection.shouldDenyVerfallAttack(source, player));
        return NativeRivalTargetRules.accepts(sourceMind, targetMind, nativeAccepted, rivalCandidate,
                MindConflictManager.canNativeRivalTarget(source, target),
                MindConflictManager.isCoreAttackProtected(source, target),
                source.m_19880_().contains("spore_peaceful_helper")
                        || target.m_19880_().contains("spore_peaceful_helper"),
                playerProtected);
    }
}
