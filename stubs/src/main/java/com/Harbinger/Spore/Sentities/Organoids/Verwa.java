// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Organoids;

import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import com.Harbinger.Spore.Sentities.BaseEntities.Organoid;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * A pod (spore:verva) the Proto sets out; it holds a unit id (STORED_MOB, e.g. "spore:knight") and
 * after {@link #RELEASE_TICKS} ticks releases that unit, linked to the hive, and is gone.
 */
public class Verwa extends Organoid {
    public static final int RELEASE_TICKS = 100;
    public static final EntityDataAccessor<String> STORED_MOB = SynchedEntityData.m_135353_(Verwa.class, EntityDataSerializers.f_135030_);

    public Verwa(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        m_20088_().m_135372_(STORED_MOB, "");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128359_("StoredMob", m_20088_().m_135370_(STORED_MOB));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        setStoredMob(tag.m_128461_("StoredMob"));
    }

    public void setStoredMob(String id) {
        m_20088_().m_135381_(STORED_MOB, id);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!m_9236_().f_46443_ && m_6084_() && f_19797_ >= RELEASE_TICKS) {
            SummonStoredEntity();
        }
    }

    /** Releases the stored unit at the pod's place (a pod holding no known id just withers). */
    void SummonStoredEntity() {
        ResourceLocation id = ResourceLocation.m_135820_(m_20088_().m_135370_(STORED_MOB));
        EntityType<?> type = id == null ? null : BuiltInRegistries.f_256780_.m_7745_(id);
        Entity unit = type == null ? null : type.m_20615_(m_9236_());
        if (unit != null) {
            unit.m_7678_(m_20185_(), m_20186_(), m_20189_(), m_146908_(), 0.0F);
            if (unit instanceof Infected infected) {
                infected.setLinked(true);
            }
            Level level = m_9236_();
            level.m_7967_(unit);
        }
        m_146870_();
    }
}
