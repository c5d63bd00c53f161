/*
 * Replaces the ownership check of MindIdentityManager.isOwnedHelper and adds affiliation
 * bookkeeping after markHelper and copyHelperOwnership. The check collects four ids: the player's
 * active mind, the helper's mind id, its affiliated mind, and the player UUID stored in the
 * helper's persistent data. It passes them with the player's own UUID and the multiplayer flag to
 * MindAffiliationRules.canRecall, which decides the result. After markHelper, a helper whose
 * affiliation source is unknown or legacy is marked deployed under its mind. After
 * copyHelperOwnership, affiliation is copied alongside.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.MindAffiliationManager;
import com.sx.sporeaimod.MindAffiliationRules;
import com.sx.sporeaimod.MindIdentityManager;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = MindIdentityManager.class, remap = false)
public abstract class MindIdentityOwnershipMixin {

    /**
     * Persistent-data key under which the helper's player UUID is stored as a string; it is read
     * at the ownership check below.
     */
    @Shadow
    @Final
    private static String HELPER_PLAYER_ID_KEY;

    /**
     * Injected at HEAD, and every path sets a return value, so the original isOwnedHelper body
     * never runs.
     */
    @Inject(method = "isOwnedHelper", at = @At("HEAD"), cancellable = true)
    private static void spore_ai$readOnlyHelperOwnership(Entity helper, ServerPlayer player, CallbackInfoReturnable<Boolean> cir) {
        // Mind entities are never owned helpers, and neither is an entity whose m_19880_()
        // collection lacks "spore_helper".
        if (helper == null || player == null || MindIdentityManager.isMindEntity(helper)
                || !helper.m_19880_().contains("spore_helper")) {
            cir.setReturnValue(false);
            return;
        }
        UUID activeMind = MindIdentityManager.resolveActiveMind(player);
        UUID helperMind = MindIdentityManager.getHelperMindId(helper);
        UUID affiliationMind = MindAffiliationManager.getAffiliatedMindId(helper);
        UUID helperPlayer = null;
        try {
            // A blank value leaves helperPlayer null. A malformed string makes UUID.fromString
            // throw IllegalArgumentException, which is swallowed and also leaves null.
            String raw = helper.getPersistentData().m_128461_(HELPER_PLAYER_ID_KEY);
            if (!raw.isBlank()) {
                helperPlayer = UUID.fromString(raw);
            }
        } catch (IllegalArgumentException ignored) {
        }
        // A null config entry counts as multiplayer disabled.
        boolean multiplayer = HiveConfig.ENABLE_MULTIPLAYER != null && HiveConfig.ENABLE_MULTIPLAYER.get();
        cir.setReturnValue(MindAffiliationRules.canRecall(activeMind, helperMind, affiliationMind, helperPlayer,
                player.m_20148_(), multiplayer));
    }

    /**
     * Runs after markHelper returns, so the helper's mind id written there can be read.
     */
    @Inject(method = "markHelper", at = @At("RETURN"))
    private static void spore_ai$giveHelperExplicitAffiliation(Mob helper, ServerPlayer player, CallbackInfo ci) {
        if (helper == null || player == null || MindIdentityManager.isMindEntity(helper)) {
            return;
        }
        UUID helperMind = MindIdentityManager.getHelperMindId(helper);
        // A helper with no mind id has nothing to be affiliated with, so it is left unchanged.
        if (helperMind == null) return;
        MindAffiliationManager.AffiliationSource source = MindAffiliationManager.getAffiliationSource(helper);
        // Only unknown or legacy sources are overwritten. Any other existing affiliation source is
        // kept as it was.
        if (source == MindAffiliationManager.AffiliationSource.UNKNOWN
                || source == MindAffiliationManager.AffiliationSource.LEGACY) {
            MindAffiliationManager.markDeployed(helper, helperMind);
        }
    }

    /**
     * Runs after the ownership copy, so the target ends up carrying both the ownership data and
     * the source's affiliation.
     */
    @Inject(method = "copyHelperOwnership", at = @At("RETURN"))
    private static void spore_ai$copyFactionWithHelper(Entity source, Mob target, CallbackInfo ci) {
        MindAffiliationManager.copyAffiliation(source, target);
    }
}
