// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Calamities;

import com.Harbinger.Spore.Core.SentitiesCalamities;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The worm calamity, a head with a chain of {@link #SEGMENTS} body segments. It digs underground
 * toward a target farther than {@link #SURFACE} blocks and comes up to bite it.
 */
public class Hohlfresser extends CalamityMob {
    static final int SEGMENTS = 6;
    static final double SURFACE = 10.0D;

    private boolean underground;
    private boolean adaptation;

    public Hohlfresser(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        growBody(SentitiesCalamities.HOHLFRESSER_SEG, SEGMENTS);
        if (m_9236_().f_46443_) {
            return;
        }
        LivingEntity target = m_5448_();
        underground = acts() && target != null && m_20270_(target) > SURFACE;
    }

    public boolean isUnderground() {
        return underground;
    }

    @Override
    public boolean m_7327_(Entity target) {
        return super.m_7327_(target);
    }

    public boolean getAdaptation() {
        return adaptation;
    }
}
