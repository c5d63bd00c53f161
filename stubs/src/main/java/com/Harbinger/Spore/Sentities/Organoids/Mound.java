// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Organoids;

import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import com.Harbinger.Spore.Sentities.BaseEntities.Organoid;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * A nest (spore:mound). Every {@link #LINK_INTERVAL} ticks it links itself to the hive while a Proto
 * is within {@link #HIVE_RANGE} blocks (and unlinks when none is), and, while linked, links the
 * unlinked infected within {@link #CALL_RANGE} blocks.
 */
public class Mound extends Organoid {
    public static final int LINK_INTERVAL = 100;
    public static final double HIVE_RANGE = 64.0D;
    public static final double CALL_RANGE = 16.0D;
    private static final EntityDataAccessor<Boolean> LINKED = SynchedEntityData.m_135353_(Mound.class, EntityDataSerializers.f_135035_);

    public Mound(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        m_20088_().m_135372_(LINKED, false);
    }

    public void setLinked(boolean linked) {
        m_20088_().m_135381_(LINKED, linked);
    }

    public boolean isLinked() {
        return m_20088_().m_135370_(LINKED);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || !m_6084_() || f_19797_ % LINK_INTERVAL != 0) {
            return;
        }
        boolean hive = !m_9236_().m_6443_(Proto.class, m_20191_().m_82400_(HIVE_RANGE), Proto::m_6084_).isEmpty();
        if (hive != isLinked()) {
            setLinked(hive);
        }
        if (isLinked()) {
            for (Infected infected : m_9236_().m_6443_(Infected.class, m_20191_().m_82400_(CALL_RANGE), infected -> !infected.isLinked())) {
                infected.setLinked(true);
            }
        }
    }
}
