/*
 * Redirects every String.contains call inside hurt, under either method name. Only calls whose
 * needle is "spore" are examined. Those return false when the attacker is a spore entity whose
 * affiliated mind differs from this one and the two minds are in conflict on the server level.
 * Every other contains call passes through unchanged.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HiveBrain;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindAffiliationManager;
import com.sx.sporeaimod.MindConflictManager;
import com.sx.sporeaimod.MindIdentityManager;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * hurt 中对伤害来源是否包含 "spore" 的判断：仅当攻击者是 Spore 生物，且其所属心智与目标心智
 * 不同并在 MindConflictManager 中处于冲突状态时视为不包含，从而允许这类伤害；其余情况判断不变。
 */
@Mixin(value = HumanoidMindEntity.class, remap = false)
public abstract class MindGirlHostileSporeHurtMixin {
    /**
     * The trailing DamageSource and float parameters receive hurt's own arguments, which is how
     * the attacker is read inside the redirect.
     */
    @Redirect(method = {"hurt", "m_6469_"},
            at = @At(value = "INVOKE",
                    target = "Ljava/lang/String;contains(Ljava/lang/CharSequence;)Z"))
    private boolean spore_ai$allowHostileSporeDamage(
            String value, CharSequence needle, DamageSource source, float amount) {
        // contentEquals compares characters, so any CharSequence holding "spore" matches, not only
        // a String.
        if ("spore".contentEquals(needle)) {
            HumanoidMindEntity self = (HumanoidMindEntity) (Object) this;
            Entity attacker = source.m_7639_();
            if (attacker != null && HiveBrain.isSporeEntity(attacker)
                    && self.m_9236_() instanceof ServerLevel level) {
                UUID attackerMind = MindAffiliationManager.getAffiliatedMindId(attacker);
                UUID targetMind = MindIdentityManager.ensureMindId(self);
                // A null mind id on either side, equal minds, or no conflict all fall back to the
                // original contains result.
                if (attackerMind != null && targetMind != null
                        && !attackerMind.equals(targetMind)
                        && MindConflictManager.isInConflict(level, attackerMind, targetMind)) {
                    // Returning false makes hurt treat the source as not containing "spore", which
                    // lets this damage through.
                    return false;
                }
            }
        }
        return value.contains(needle);
    }
}
