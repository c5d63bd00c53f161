/*
 * Hooks Proto death, brain spreading and helper summoning into the lineage, metamorphosis and
 * reinforcement services. At the head of die, a tracked Proto on a server level may be turned into
 * a metamorphosis, which cancels the death. Otherwise its destruction is reported and death
 * continues, ending with the brain-remnant producer being completed at die's return. Each brain
 * block spread is recorded, and each helper insertion goes through the reinforcement runtime.
 * Children from summonMob inherit the Proto's lineage.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.HivemindAIController;
import com.sx.sporeaimod.MetamorphosisManager;
import com.sx.sporeaimod.MindCoreLifecycleService;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.MindLineageManager;
import com.sx.sporeaimod.NativeReinforcementRuntime;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts tracked Proto deaths for metamorphosis, records brain remains,
 * completes brain producers, pays for native reinforcements and adds
 * lineage metadata to its mob-summoned children.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.Organoids.Proto", remap = false)
public abstract class SporeProtoLineageMixin {
    @Inject(method = {"die", "m_6667_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void spore_ai$interceptTrackedMetamorphosisBeforeDeath(DamageSource source, CallbackInfo ci) {
        Object object = this;
        // Non-Mob instances and non-server levels are left to the native death.
        if (!(object instanceof Mob proto) || !(proto.m_9236_() instanceof ServerLevel level)) return;
        // World data is read through m_7654_().m_129783_() rather than from the Proto's own level.
        HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());
        UUID mindId = MindIdentityManager.ensureMindId(proto);
        // An untracked Proto dies natively without lineage bookkeeping here, although ensureMindId
        // has already run for it.
        if (!data.isTrackedProto(mindId, proto)) return;
        if (MetamorphosisManager.interceptProtoDeath(level, proto, data)) {
            ServerPlayer nearest = null;
            double best = Double.MAX_VALUE;
            // Picks the player with the smallest m_20280_ value. The strict comparison keeps the
            // first player on ties, and with no players nobody gets the advancement.
            for (ServerPlayer player : level.m_6907_()) {
                double distance = player.m_20280_(proto);
                if (distance < best) { best = distance; nearest = player; }
            }
            if (nearest != null) {
                HivemindAIController.grantAdvancement(nearest, "metamorphosis");
            }
            // Cancelling at HEAD also skips the RETURN hook below, so a metamorphosed Proto never
            // completes the brain-remnant producer.
            ci.cancel();
            return;
        }
        MindCoreLifecycleService.onTrackedProtoDestroyed(level, proto, level.m_46467_());
    }

    /**
     * TAIL fires only at the final return of trySpreadBlockAt, so an earlier return records no
     * remnant.
     */
    @Inject(method = "trySpreadBlockAt", at = @At("TAIL"), require = 0)
    private void spore_ai$recordBrainLineage(BlockPos pos, CallbackInfo ci) {
        MindLineageManager.recordBrainRemnant((Entity) (Object) this, pos);
    }

    @Inject(method = {"die", "m_6667_"}, at = @At("RETURN"), remap = false)
    private void spore_ai$completeBrainRemnantProducer(DamageSource source, CallbackInfo ci) {
        Object object = this;
        if (object instanceof LivingEntity living && living.m_9236_() instanceof ServerLevel level) {
            MindLineageManager.completeProtoDeathProducer(level, living);
        }
    }

    /**
     * Each addFreshEntity in SummonHelpers is handed to NativeReinforcementRuntime.insert, and its
     * answer stands in for the spawn result; require = 1 makes a missing call fail the mixin.
     */
    @Redirect(method = "SummonHelpers()V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true), require = 1)
    private boolean spore_ai$payForNativeReinforcement(Level level, Entity child) {
        return NativeReinforcementRuntime.insert((Entity) (Object) this, level, child);
    }

    @ModifyArg(method = "summonMob",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z",
                    remap = true), index = 0, require = 0)
    private Entity spore_ai$inheritProtoChild(Entity child) {
        return MindLineageManager.inheritChild((Entity) (Object) this, child);
    }
}
