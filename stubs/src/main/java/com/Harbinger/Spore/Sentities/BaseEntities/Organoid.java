// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.BaseEntities;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * A hive organ (Proto, tumour, womb, pods, nests, watchers). It stands where it was placed. Its
 * synced EMERGE is above 0 while it comes out of the ground and BORROW non-zero while it digs
 * back in; both are 0 at rest.
 */
public class Organoid extends UtilityEntity {
    public static final EntityDataAccessor<Integer> EMERGE = SynchedEntityData.m_135353_(Organoid.class, EntityDataSerializers.f_135028_);
    public static final EntityDataAccessor<Integer> BORROW = SynchedEntityData.m_135353_(Organoid.class, EntityDataSerializers.f_135028_);

    public Organoid(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        m_20088_().m_135372_(EMERGE, 0);
        m_20088_().m_135372_(BORROW, 0);
    }
}
