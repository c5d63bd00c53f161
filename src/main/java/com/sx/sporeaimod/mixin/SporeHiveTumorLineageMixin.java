/*
 * Routes a hive tumor's maturing and absorbing through MindLineageManager. Each tick first
 * reconciles the tumor's lineage, then swaps the first list the tick stores for a filtered one.
 * SummonProto is guarded at entry, and its addFreshEntity call is replaced by insertMatureProto.
 * That result is kept in a per-tumor flag, which decides right after the call whether the rest of
 * SummonProto runs. Children spawned by summonMob take the tumor's lineage before they are added.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.MindLineageManager;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Observes the native tumor's own mature transform and exact permanent-mind digestion.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.HiveTumor", remap = false)
public abstract class SporeHiveTumorLineageMixin {

    /**
     * Result of the latest insertMatureProto call; it is cleared at the head of every SummonProto
     * so an earlier summon's result never decides a later one.
     */
    @Unique
    private boolean spore_ai$birthInserted;

    @Inject(method = {"tick", "m_8119_"}, at = @At("HEAD"), require = 0)
    private void spore_ai$reconcileNativeRecoveryLineage(CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        MindLineageManager.reconcileNativeTumorLineage(self);
    }

    /**
     * Replaces the first List local that tick stores with the filtered candidates; require = 1
     * makes the mixin fail to apply if tick stores no such list.
     */
    @ModifyVariable(method = {"tick", "m_8119_"}, at = @At("STORE"), ordinal = 0,
            require = 1)
    private List<?> spore_ai$exactMindAbsorption(List<?> candidates) {
        return MindLineageManager.filterTumorAbsorptionCandidates((Entity) (Object) this, candidates);
    }

    /**
     * When the lineage rules forbid a Proto, this calls m_146870_ on the tumor and cancels, so no
     * Proto is built.
     */
    @Inject(method = "SummonProto(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At("HEAD"), cancellable = true, require = 1)
    private void spore_ai$blockInvalidProtoRebirth(CallbackInfo ci) {
        spore_ai$birthInserted = false;
        Entity self = (Entity) (Object) this;
        if (!MindLineageManager.canTumorCreateProto(self)) {
            self.m_146870_();
            ci.cancel();
        }
    }

    @Redirect(method = "SummonProto(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true), require = 1)
    private boolean spore_ai$insertMatureProto(Level level, Entity proto) {
        spore_ai$birthInserted = MindLineageManager.insertMatureProto(level, (Entity) (Object) this, proto);
        return spore_ai$birthInserted;
    }

    /**
     * Runs just after the redirected insertion; when that reported false, it cancels the rest of
     * SummonProto so the steps after the birth are skipped.
     */
    @Inject(method = "SummonProto(Lnet/minecraft/server/level/ServerLevel;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true, shift = At.Shift.AFTER), cancellable = true, require = 1)
    private void spore_ai$retainTumorAfterRejectedBirth(CallbackInfo ci) {
        if (!spore_ai$birthInserted) ci.cancel();
    }

    /**
     * With require = 0 a summonMob without this call is tolerated; the entity that inheritChild
     * returns is the one actually added.
     */
    @ModifyArg(method = "summonMob",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true), index = 0, require = 0)
    private Entity spore_ai$inheritTumorChild(Entity child) {
        return MindLineageManager.inheritChild((Entity) (Object) this, child);
    }
}
