// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Organoids;

import java.util.List;

import com.Harbinger.Spore.Core.SConfig;
import com.Harbinger.Spore.Core.Sentities;
import com.Harbinger.Spore.Sentities.BaseEntities.Organoid;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * A hive tumour (spore:hivetumor). It grows one GROWTH point every 20 ticks; at
 * SConfig.SERVER.htumor_timer it hatches a Proto in its place and is gone (without dying). Each
 * tick it absorbs the Protos within {@link #ABSORB_RANGE} blocks (each adds
 * {@link #ABSORB_GROWTH}). Once attacked it summons a defender every {@link #DEFEND_INTERVAL} ticks
 * while its attacker lives.
 */
public class HiveTumor extends Organoid {
    public static final double ABSORB_RANGE = 4.0D;
    public static final int ABSORB_GROWTH = 10;
    public static final int DEFEND_INTERVAL = 200;
    private static final EntityDataAccessor<Integer> GROWTH = SynchedEntityData.m_135353_(HiveTumor.class, EntityDataSerializers.f_135028_);

    public HiveTumor(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        m_20088_().m_135372_(GROWTH, 0);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Growth", m_20088_().m_135370_(GROWTH));
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        m_20088_().m_135381_(GROWTH, tag.m_128451_("Growth"));
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel level) || !m_6084_()) {
            return;
        }
        List<Entity> cores = level.m_6249_(this, m_20191_().m_82400_(ABSORB_RANGE), entity -> entity instanceof Proto && entity.m_6084_());
        int growth = m_20088_().m_135370_(GROWTH);
        for (Object core : cores) {
            if (core instanceof Entity proto) {
                proto.m_146870_();
                growth += ABSORB_GROWTH;
            }
        }
        if (f_19797_ % 20 == 0) {
            growth++;
        }
        m_20088_().m_135381_(GROWTH, growth);
        LivingEntity attacker = m_21188_();
        if (attacker != null && attacker.m_6084_() && f_19797_ % DEFEND_INTERVAL == 0) {
            summonMob(attacker);
        }
        if (growth >= SConfig.SERVER.htumor_timer.get()) {
            SummonProto(level);
        }
    }

    /** Hatches a Proto in the tumour's place; the tumour is then gone. */
    void SummonProto(ServerLevel serverLevel) {
        Level level = serverLevel;
        Entity proto = Sentities.create("proto", level);
        proto.m_7678_(m_20185_(), m_20186_(), m_20189_(), m_146908_(), 0.0F);
        level.m_7967_(proto);
        m_146870_();
    }

    /** Summons an infected beside the tumour, aimed at the target. */
    void summonMob(LivingEntity target) {
        Entity unit = Sentities.create("inf_human", m_9236_());
        unit.m_7678_(m_20185_() + 1.5D, m_20186_(), m_20189_(), 0.0F, 0.0F);
        ((Monster) unit).m_6710_(target);
        Level level = m_9236_();
        level.m_7967_(unit);
    }
}
