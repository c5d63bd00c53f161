// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Calamities;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A body segment of the Hohlfresser or the Leviathan: follows its parent (the previous segment
 * or the head) at a fixed spacing and goes when the parent is gone.
 */
public class CalamitySegment extends Monster {
    private int parentId = -1;

    public CalamitySegment(EntityType<? extends CalamitySegment> type, Level level) {
        super(type, level);
    }

    /** Adds count segments behind the head, each following the one before it. */
    static void spawnChain(LivingEntity head, EntityType<CalamitySegment> type, int count) {
        Entity parent = head;
        for (int i = 0; i < count; i++) {
            CalamitySegment segment = type.m_20615_(head.m_9236_());
            segment.parentId = parent.m_19879_();
            segment.m_6034_(parent.m_20185_() - segment.spacing(), parent.m_20186_(), parent.m_20189_());
            head.m_9236_().m_7967_(segment);
            parent = segment;
        }
    }

    /** The entity id of the previous segment or of the head. */
    public int getParentIntId() {
        return parentId;
    }

    private double spacing() {
        return m_20205_();
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        Entity parent = m_9236_().m_6815_(parentId);
        if (parent == null || !parent.m_6084_()) {
            m_146870_();
            return;
        }
        Vec3 away = m_20182_().m_82546_(parent.m_20182_());
        if (away.m_82553_() > spacing()) {
            m_146884_(parent.m_20182_().m_82549_(away.m_82541_().m_82490_(spacing())));
        }
    }
}
