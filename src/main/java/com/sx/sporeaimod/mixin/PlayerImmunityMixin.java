/*
 * Hooks LivingEntity so that immune players refuse a fixed set of Spore effects and vanilla
 * poison, and take no bile damage. addEffect and forceAddEffect each resolve the effect's registry
 * id, filter it through the protected list, then ask sporeai$isPlayerImmune. addEffect then
 * returns false, while forceAddEffect is cancelled. hurt checks immunity against spore:biled and
 * drops damage that is either labelled as bile or, when it has no entity, happens while the player
 * stands in a Spore bile fluid. Every non-player entity passes through all three hooks untouched.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.SporeaiClient;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class PlayerImmunityMixin {

    /**
     * Returning false reports the effect as not applied, and the rest of addEffect is skipped.
     */
    @Inject(method = "addEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"),
            cancellable = true)
    private void sporeai$blockImmuneEffects(MobEffectInstance effectInstance, Entity source, CallbackInfoReturnable<Boolean> cir) {
        // The cast goes through Object because the mixin class is not a LivingEntity subtype at
        // compile time.
        LivingEntity entity = (LivingEntity) (Object) this;
        if (!(entity instanceof Player player)) {
            return;
        }
        ResourceLocation effectId = BuiltInRegistries.f_256974_.m_7981_(effectInstance.m_19544_());
        // Effects outside the protected list never reach the immunity check, so even an immune
        // player receives them normally.
        if (effectId == null || !sporeai$isProtectedEffect(effectId)) {
            return;
        }
        if (sporeai$isPlayerImmune(player, effectId)) {
            cir.setReturnValue(false);
        }
    }

    /**
     * forceAddEffect returns void, so the effect is blocked by cancelling the call instead of
     * returning false.
     */
    @Inject(method = "forceAddEffect(Lnet/minecraft/world/effect/MobEffectInstance;Lnet/minecraft/world/entity/Entity;)V",
            at = @At("HEAD"),
            cancellable = true)
    private void sporeai$blockImmuneForcedEffects(MobEffectInstance effectInstance, Entity source, CallbackInfo ci) {
        LivingEntity entity = (LivingEntity) (Object) this;
        if (!(entity instanceof Player player)) {
            return;
        }
        ResourceLocation effectId = BuiltInRegistries.f_256974_.m_7981_(effectInstance.m_19544_());
        if (effectId == null || !sporeai$isProtectedEffect(effectId)) {
            return;
        }
        if (sporeai$isPlayerImmune(player, effectId)) {
            ci.cancel();
        }
    }

    @Inject(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z",
            at = @At("HEAD"),
            cancellable = true)
    private void sporeai$blockBileDamage(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity entity = (LivingEntity) (Object) this;
        if (!(entity instanceof Player player)) {
            return;
        }

        // Bile damage immunity is tied to the spore:biled effect id, so whatever grants immunity
        // to that effect also grants immunity to the damage.
        ResourceLocation biledId = new ResourceLocation("spore", "biled");
        if (!sporeai$isPlayerImmune(player, biledId)) {
            return;
        }

        // The message id is matched as a lowercase substring, so ids such as "bile" or
        // "Spore_Bile" both count.
        String msgId = source.m_19385_().toLowerCase(java.util.Locale.ROOT);
        boolean explicitBileDamage = msgId.contains("bile");
        boolean environmentalBileDamage = false;
        // The fluid is checked only when both m_7639_() and m_7640_() are null. Damage that
        // carries an entity is judged by its message id alone.
        if (source.m_7639_() == null && source.m_7640_() == null) {
            environmentalBileDamage = sporeai$isInBile(entity);
        }

        if (explicitBileDamage || environmentalBileDamage) {
            cir.setReturnValue(false);
        }
    }

    /**
     * The client decides for the local player only, from its synced affection value; other players
     * are not immune client-side. The server asks HivemindAIController.
     * On the server, a player that is not a ServerPlayer is never immune.
     */
    private static boolean sporeai$isPlayerImmune(Player player, ResourceLocation effectId) {
        if (player.m_9236_().m_5776_()) {
            return player.m_7578_() && sporeai$isClientImmune();
        }
        return player instanceof ServerPlayer serverPlayer && HivemindAIController.isPlayerImmune(serverPlayer, effectId);
    }

    private static boolean sporeai$isInBile(LivingEntity entity) {
        // Two positions are checked, at Y = baseY and baseY + 1. For example, baseY 64 checks 64
        // and 65, so bile at either height counts.
        int baseY = entity.m_20183_().m_123342_();
        for (int y = baseY; y <= baseY + 1; y++) {
            FluidState fluid = entity.m_9236_().m_6425_(entity.m_20183_().m_175288_(y));
            if (fluid.m_76178_()) continue;
            ResourceLocation fluidId = BuiltInRegistries.f_257020_.m_7981_(fluid.m_76152_());
            // The namespace is compared ignoring case, and the path is lowercased before the
            // substring test. For example, spore:flowing_bile would match.
            if (fluidId != null && fluidId.m_135827_().equalsIgnoreCase("spore")
                    && fluidId.m_135815_().toLowerCase(java.util.Locale.ROOT).contains("bile")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Namespace and path are lowercased first. Spore effects match the exact list or any path
     * containing "mycelium", which already covers mycelium_ef. minecraft:poison is the only
     * vanilla effect protected.
     */
    private static boolean sporeai$isProtectedEffect(ResourceLocation effectId) {
        String namespace = effectId.m_135827_().toLowerCase(java.util.Locale.ROOT);
        String path = effectId.m_135815_().toLowerCase(java.util.Locale.ROOT);
        if (namespace.equals("spore")) {
            return path.equals("biled")
                    || path.equals("mycelium_ef")
                    || path.equals("corrosion")
                    || path.equals("ignitable")
                    || path.equals("uneasy")
                    || path.equals("madness")
                    || path.equals("marker")
                    || path.equals("frostbite")
                    || path.equals("gaze")
                    || path.equals("infection")
                    || path.contains("mycelium");
        }
        return namespace.equals("minecraft") && path.equals("poison");
    }

    /**
     * A null threshold entry falls back to 100, and equality counts as immune, so affection 100
     * against threshold 100 is immune. Any Throwable while reading the client data or config
     * yields not immune.
     */
    private static boolean sporeai$isClientImmune() {
        try {
            double affection = com.sx.sporeaimod.SporeaiClient.ClientData.affection;
            int threshold = com.sx.sporeaimod.HiveConfig.SPORE_IMMUNITY_AFFECTION_THRESHOLD != null
                    ? com.sx.sporeaimod.HiveConfig.SPORE_IMMUNITY_AFFECTION_THRESHOLD.get()
                    : 100;
            return affection >= threshold;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
