/*
 * Implements the raid scout animation interface on each Spore Organoid using its synced EMERGE and
 * BORROW values. Entrance sets EMERGE to 1, and departure sets BORROW to 1 only while it is still
 * 0. The emerging check reports whether EMERGE is above 0.
 */
package com.sx.sporeaimod.mixin;

import com.sx.sporeaimod.WarCoreRaidScoutAnimation;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Sentities.BaseEntities.Organoid", remap = false)
public abstract class SporeRaidOrganoidAnimationMixin implements WarCoreRaidScoutAnimation {
    @Shadow @Final public static EntityDataAccessor<Integer> EMERGE;
    @Shadow @Final public static EntityDataAccessor<Integer> BORROW;

    @Override
    public void spore_ai$beginEntrance() {
        ((Entity) (Object) this).m_20088_().m_135381_(EMERGE, 1);
    }

    @Override
    public void spore_ai$beginDeparture() {
        SynchedEntityData data =
                ((Entity) (Object) this).m_20088_();
        // A nonzero BORROW is left as it is, so repeated departure calls don't set it back to 1.
        if (data.m_135370_(BORROW) == 0) data.m_135381_(BORROW, 1);
    }

    @Override
    public boolean spore_ai$emerging() {
        return ((Entity) (Object) this)
                .m_20088_().m_135370_(EMERGE) > 0;
    }
}
