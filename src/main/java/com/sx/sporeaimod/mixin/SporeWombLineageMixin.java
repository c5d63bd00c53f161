package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.CalamityCultivationRuntime;
import com.sx.sporeaimod.CalamityIncubationRules;
import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.MindLineageManager;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes the Spore womb's growth, feeding and birth through the managed
 * Calamity cultivation runtime, so a managed womb only grows and gives birth
 * while its owning mind can pay for it.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.Womb", remap = false)
public abstract class SporeWombLineageMixin {
    /**
     * COUNTER and BIOMASS are compared by identity in the tick redirect to decide which synced
     * writes go through the runtime.
     */
    @Shadow @Final private static EntityDataAccessor<Integer> COUNTER;
    @Shadow @Final private static EntityDataAccessor<Integer> BIOMASS;

    @Shadow public abstract int getBiomass();
    @Shadow public abstract void setBiomass(int biomass);

    /**
     * Set by the assimilation redirect and read by the injection right after it, within the same
     * call.
     */
    @Unique private boolean spore_ai$growthAccepted;
    /**
     * These three carry birth state from the head of summon to the spawn redirect and the
     * injection after it. summon resets birthInserted on every call.
     */
    @Unique private boolean spore_ai$managedBirth;
    @Unique private boolean spore_ai$earlyBirth;
    @Unique private boolean spore_ai$birthInserted;

    /** Settles any unpaid growth at the start of every tick. */
    @Inject(method = {"tick", "m_8119_"}, at = @At("HEAD"), require = 0)
    private void spore_ai$chargeManagedGrowth(CallbackInfo callback) {
        // Plain tick growth is neither an early birth nor a birth. Unpaid growth resets biomass
        // but never cancels the tick.
        settleGrowth(false, false, callback);
    }

    /**
     * Loading fails unless at least three synced data writes in tick are redirected.
     */
    @Redirect(method = {"tick()V", "m_8119_()V"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/network/syncher/SynchedEntityData;set(Lnet/minecraft/network/syncher/EntityDataAccessor;Ljava/lang/Object;)V",
                    remap = true), require = 3)
    private void spore_ai$fundNativeGrowth(SynchedEntityData data,
                                           EntityDataAccessor<?> key, Object value) {
        Entity self = (Entity) (Object) this;
        // The original write is deferred so the runtime decides whether it happens. Writes to any
        // other key run directly.
        @SuppressWarnings("unchecked")
        Runnable write = () -> data.m_135381_((EntityDataAccessor<Object>) key, value);

        if (key == COUNTER) {
            CalamityCultivationRuntime.advanceManagedClock(self, write);
        } else if (key == BIOMASS && value instanceof Integer biomass) {
            CalamityCultivationRuntime.tryGrowManaged(self, biomass, write);
        } else {
            write.run();
        }
    }

    /**
     * Both feeding paths are skipped entirely while the owning mind cannot fund growth.
     */
    @Inject(method = {"CallNearbyInfected()V", "AssimilateNearbyInfected()V"},
            at = @At("HEAD"), cancellable = true, require = 2)
    private void spore_ai$pauseUnfundedFeeding(CallbackInfo callback) {
        if (!CalamityCultivationRuntime.canGrowManaged((Entity) (Object) this)) {
            callback.cancel();
        }
    }

    /**
     * Biomass gained by assimilating an infected entity is only written when the
     * managed runtime accepts the growth; the outcome is remembered for the
     * following injection.
     */
    @Redirect(method = "AssimilateNearbyInfected()V",
            at = @At(value = "INVOKE",
                    target = "Lcom/Harbinger/Spore/Sentities/Organoids/Womb;setBiomass(I)V"), require = 1)
    private void spore_ai$fundAssimilation(@Coerce Object womb, int newBiomass) {
        // The flag is overwritten on every call, so the following injection always sees this
        // call's outcome.
        spore_ai$growthAccepted = CalamityCultivationRuntime.tryGrowManaged(
                (Entity) (Object) this, newBiomass, () -> setBiomass(newBiomass));
    }

    /** We cannot cancel a redirected call; canceling after it forms the transaction boundary. */
    @Inject(method = "AssimilateNearbyInfected()V", at = @At(value = "INVOKE",
            target = "Lcom/Harbinger/Spore/Sentities/Organoids/Womb;setBiomass(I)V",
            shift = At.Shift.AFTER), cancellable = true, require = 1)
    private void spore_ai$retainUnfundedInfected(CallbackInfo callback) {
        if (!spore_ai$growthAccepted) callback.cancel();
    }

    /**
     * Records the birth state for the later injections and settles growth before
     * Spore runs its own summon logic; an unaffordable birth is cancelled.
     */
    @Inject(method = "summon", at = @At("HEAD"), cancellable = true, require = 1)
    private void spore_ai$settleManagedBirth(Entity triggerEntity, boolean early,
                                             CallbackInfo callback) {
        spore_ai$managedBirth = CalamityCultivationRuntime.isManagedWomb(
                (Entity) (Object) this);
        spore_ai$earlyBirth = early;
        spore_ai$birthInserted = false;
        // A birth passes birth = true, so unpaid growth cancels the summon as well as resetting
        // biomass.
        settleGrowth(early, true, callback);
    }

    /**
     * Charges the owning mind for biomass grown since the last settlement. An
     * early birth only checks that the mind can afford the remaining settlement.
     * If ordinary growth cannot be paid, the biomass is reset to the paid amount.
     */
    private void settleGrowth(boolean earlyBirth, boolean birth, CallbackInfo callback) {
        Entity self = (Entity) (Object) this;
        // Client-side wombs are left untouched. So are wombs missing the managed flag or the mind
        // UUID.
        if (!(self.m_9236_() instanceof ServerLevel level)) return;

        CompoundTag data = self.getPersistentData();
        if (!data.m_128471_("SporeAIManagedCalamityWomb")
                || !data.m_128403_("SporeAIManagedWombMind")) return;

        UUID mind = data.m_128342_("SporeAIManagedWombMind");
        // Negative stored or live values are clamped to 0 before the cost is computed.
        int paid = Math.max(0, data.m_128451_("SporeAIManagedWombPaidBiomass"));
        int current = Math.max(0, getBiomass());
        // The configured nutrient per biomass is also clamped to 0. A zero divisor is passed on to
        // the rules unchanged.
        int divisor = Math.max(0, HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get());
        // An early birth settles against a full 100 biomass, whatever the womb currently holds.
        int due = earlyBirth
                ? CalamityIncubationRules.earlyBirthSettlement(paid, 100, divisor)
                : CalamityIncubationRules.growthCost(paid, current, divisor);
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());

        if (earlyBirth) {
            // An early birth only checks the balance here. It deducts nothing and does not update
            // the paid amount.
            if (hive.getMindInfectionPoints(mind) < due) callback.cancel();
            return;
        }

        // On failure, biomass rolls back to the last paid amount, so unpaid growth is discarded
        // rather than carried as debt.
        if (due > 0 && !hive.tryDeductMindInfectionPoints(mind, due)) {
            setBiomass(paid);
            if (birth) callback.cancel();
            return;
        }

        // Record the biomass that has now been paid for.
        data.m_128405_("SporeAIManagedWombPaidBiomass", current);
    }

    /**
     * Unmanaged wombs pass their lineage to the child and spawn it normally;
     * managed wombs hand the child to the cultivation runtime instead.
     */
    @Redirect(method = "summon(Lnet/minecraft/world/entity/Entity;Z)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true), require = 1)
    private boolean spore_ai$insertWombChild(Level level, Entity spawned) {
        Entity self = (Entity) (Object) this;
        // Unmanaged wombs keep the native spawn call, with the lineage copied onto the child
        // first.
        if (!spore_ai$managedBirth) return level.m_7967_(MindLineageManager.inheritChild(self, spawned));

        // An early birth inserts the child as if the womb held 100 biomass.
        spore_ai$birthInserted = CalamityCultivationRuntime.insertChild(
                self, spawned, spore_ai$earlyBirth ? 100 : Math.max(0, getBiomass()));
        // The result serves as addFreshEntity's return value and as the flag the next injection
        // reads.
        return spore_ai$birthInserted;
    }

    /** Stops the rest of the summon when a managed child was rejected, keeping the womb. */
    @Inject(method = "summon(Lnet/minecraft/world/entity/Entity;Z)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true, shift = At.Shift.AFTER), cancellable = true,
            require = 1)
    private void spore_ai$retainWombAfterRejectedBirth(Entity spawned, boolean early,
                                                       CallbackInfo callback) {
        // Cancelling skips whatever summon does after the spawn call, so a managed womb whose
        // child was rejected survives.
        if (spore_ai$managedBirth && !spore_ai$birthInserted) callback.cancel();
    }

}
