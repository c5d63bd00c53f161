// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Organoids;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import com.Harbinger.Spore.Core.Sentities;
import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import com.Harbinger.Spore.Sentities.BaseEntities.Organoid;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * A calamity womb (spore:reconstructor). Its COUNTER clock runs one step a tick; every
 * {@link #GROWTH_STEPS} steps it grows one BIOMASS, calls the infected within {@link #CALL_RANGE}
 * blocks to itself and assimilates those within reach ({@link #ASSIMILATE_BIOMASS} each). At
 * {@link #FULL} biomass it gives birth to a calamity ({@link #summon}); hurt below half health with
 * at least half of it, it gives birth early. After the birth it is gone.
 */
public class Womb extends Organoid {
    public static final int GROWTH_STEPS = 20;
    public static final int FULL = 100;
    public static final int ASSIMILATE_BIOMASS = 5;
    public static final double CALL_RANGE = 32.0D;
    /** The calamities a womb gives birth to (not their segments). */
    private static final List<String> BIRTHS = Sentities.CALAMITIES.stream().filter(id -> !id.endsWith("_seg")).toList();
    private static final EntityDataAccessor<Integer> COUNTER = SynchedEntityData.m_135353_(Womb.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> BIOMASS = SynchedEntityData.m_135353_(Womb.class, EntityDataSerializers.f_135028_);

    public Womb(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        m_20088_().m_135372_(COUNTER, 0);
        m_20088_().m_135372_(BIOMASS, 0);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Counter", m_20088_().m_135370_(COUNTER));
        tag.m_128405_("Biomass", getBiomass());
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_20088_().m_135381_(COUNTER, tag.m_128451_("Counter"));
        setBiomass(tag.m_128451_("Biomass"));
    }

    public int getBiomass() {
        return m_20088_().m_135370_(BIOMASS);
    }

    public void setBiomass(int biomass) {
        m_20088_().m_135381_(BIOMASS, biomass);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || !m_6084_()) {
            return;
        }
        m_20088_().m_135381_(COUNTER, m_20088_().m_135370_(COUNTER) + 1);
        if (m_20088_().m_135370_(COUNTER) >= GROWTH_STEPS) {
            m_20088_().m_135381_(COUNTER, 0);
            m_20088_().m_135381_(BIOMASS, getBiomass() + 1);
            CallNearbyInfected();
            AssimilateNearbyInfected();
        }
        if (getBiomass() >= FULL) {
            summon(this, false);
        } else if (getBiomass() >= FULL / 2 && m_21223_() < m_21233_() / 2.0F) {
            summon(m_21188_() == null ? this : m_21188_(), true);
        }
    }

    /** The infected within range walk to the womb. */
    void CallNearbyInfected() {
        for (Infected infected : m_9236_().m_6443_(Infected.class, m_20191_().m_82400_(CALL_RANGE), Infected::m_6084_)) {
            infected.m_21573_().m_5624_(this, 1.0D);
        }
    }

    /** The infected within reach become biomass. */
    void AssimilateNearbyInfected() {
        for (Infected infected : m_9236_().m_6443_(Infected.class, m_20191_().m_82400_(1.5D), Infected::m_6084_)) {
            this.setBiomass(getBiomass() + ASSIMILATE_BIOMASS);
            infected.m_146870_();
        }
    }

    /** Gives birth to a calamity in its place (early: before it is full), then is gone. */
    void summon(Entity trigger, boolean early) {
        Entity child = Sentities.create(BIRTHS.get(ThreadLocalRandom.current().nextInt(BIRTHS.size())), m_9236_());
        child.m_7678_(m_20185_(), m_20186_(), m_20189_(), m_146908_(), 0.0F);
        Level level = m_9236_();
        level.m_7967_(child);
        m_146870_();
    }
}
