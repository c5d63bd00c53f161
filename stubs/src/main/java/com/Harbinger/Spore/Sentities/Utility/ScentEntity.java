// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Utility;

import java.util.List;

import com.Harbinger.Spore.Core.Sentities;
import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import com.Harbinger.Spore.Sentities.BaseEntities.SelectorGoals;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * The scent an infection death leaves (spore:scent). The first living non-Spore entity that comes
 * within {@link #RANGE} blocks draws a wave of {@link #WAVE} infected at it ({@link #Summon}), and
 * the scent is gone; unnoticed it fades after {@link #LIFETIME} ticks.
 */
public class ScentEntity extends Entity {
    public static final double RANGE = 16.0D;
    public static final int LIFETIME = 1200;
    private static final List<String> WAVE = List.of("inf_human", "inf_villager");

    public ScentEntity(EntityType<? extends ScentEntity> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        if (f_19797_ > LIFETIME) {
            m_146870_();
            return;
        }
        if (f_19797_ % 20 != 0) {
            return;
        }
        m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(RANGE),
                        SelectorGoals::foreign)
                .stream().findFirst().ifPresent(target -> {
                    Summon(target);
                    m_146870_();
                });
    }

    /** A wave of infected at the scent's place, aimed at the target. */
    void Summon(LivingEntity target) {
        Level level = m_9236_();
        for (String path : WAVE) {
            if (Sentities.create(path, level) instanceof Infected unit) {
                unit.m_7678_(m_20185_(), m_20186_(), m_20189_(), 0.0F, 0.0F);
                unit.m_6710_(target);
                level.m_7967_(unit);
            }
        }
    }
}
