// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Organoids;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import com.Harbinger.Spore.Core.Sentities;
import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import com.Harbinger.Spore.Sentities.BaseEntities.Organoid;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * A watcher (spore:vigil). Its entrance (EMERGE) lasts {@link #EMERGE_TICKS} ticks. While it has a
 * target its goals call the infected nearby to it ({@link WatcherMobCall}) and summon waves of
 * infected at it ({@link WatcherMobSummon}); each wave is one bigger than the last, and after
 * {@link #MAX_WAVES} waves it is time to leave. Below half health it escapes. Leaving is a burrow
 * (BORROW) of {@link #BURROW_TICKS} ticks; then, if it still has a live target, it comes back up
 * ({@link #ReEmerge}), otherwise it is gone.
 */
public class Vigil extends Organoid {
    public static final int EMERGE_TICKS = 40;
    public static final int BURROW_TICKS = 40;
    public static final int MAX_WAVES = 3;
    public static final int WAVE_INTERVAL = 200;
    private static final List<String> WAVE = List.of("inf_human", "inf_villager", "inf_vindicator", "inf_pillager");
    private int waveSize = 2;
    private int waves;

    public Vigil(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
        f_21345_.m_25352_(1, new WatcherMobCall(this));
        f_21345_.m_25352_(2, new WatcherMobSummon(this));
    }

    public int getWaveSize() {
        return waveSize;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_ || !m_6084_()) {
            return;
        }
        int emerge = m_20088_().m_135370_(EMERGE);
        if (emerge > 0) {
            m_20088_().m_135381_(EMERGE, emerge >= EMERGE_TICKS ? 0 : emerge + 1);
        }
        if (m_20088_().m_135370_(BORROW) > 0) {
            tickBurrowing();
        } else if (m_21223_() < m_21233_() / 2.0F) {
            escape();
        }
    }

    /** A wave of getWaveSize() infected around the Vigil, aimed at its target; the next wave is one bigger. */
    void SummonInfected() {
        LivingEntity target = m_5448_();
        Level level = m_9236_();
        for (int i = 0; i < waveSize; i++) {
            if (Sentities.create(WAVE.get(ThreadLocalRandom.current().nextInt(WAVE.size())), level) instanceof Infected unit) {
                unit.m_7678_(m_20185_() + i - waveSize / 2.0D, m_20186_(), m_20189_() + 2.0D, 0.0F, 0.0F);
                unit.m_6710_(target);
                level.m_7967_(unit);
            }
        }
        waveSize++;
        if (++waves >= MAX_WAVES) {
            TimeToLeave();
        }
    }

    /** Drops its target and starts to burrow. */
    void TimeToLeave() {
        m_6710_(null);
        m_20088_().m_135381_(BORROW, 1);
    }

    /** Starts to burrow at once, keeping its target. */
    void escape() {
        m_20088_().m_135381_(BORROW, 1);
    }

    /** Comes back up out of the ground. */
    void ReEmerge() {
        m_20088_().m_135381_(BORROW, 0);
        m_20088_().m_135381_(EMERGE, 1);
        m_21153_(m_21233_());
    }

    /** One tick of digging: when done, back up if it still has a live target, otherwise gone. */
    void tickBurrowing() {
        int borrow = m_20088_().m_135370_(BORROW) + 1;
        m_20088_().m_135381_(BORROW, borrow);
        if (borrow < BURROW_TICKS) {
            return;
        }
        LivingEntity target = m_5448_();
        if (target != null && target.m_6084_()) {
            ReEmerge();
        } else {
            m_146870_();
        }
    }

    /** Calls the infected within 32 blocks to the Vigil while it has a target, once every 100 ticks. */
    static class WatcherMobCall extends Goal {
        private final Vigil vigil;

        WatcherMobCall(Vigil vigil) {
            this.vigil = vigil;
        }

        @Override
        public boolean m_8036_() {
            return vigil.m_5448_() != null && vigil.f_19797_ % 100 == 0;
        }

        @Override
        public boolean m_8045_() {
            return false;
        }

        @Override
        public void m_8056_() {
            for (Infected infected : vigil.m_9236_().m_6443_(Infected.class, vigil.m_20191_().m_82400_(32.0D), Entity::m_6084_)) {
                infected.m_21573_().m_5624_(vigil, 1.0D);
            }
        }
    }

    /** Summons a wave while the Vigil has a live target and stands above ground, once every WAVE_INTERVAL ticks. */
    static class WatcherMobSummon extends Goal {
        private final Vigil vigil;
        private long nextWave;

        WatcherMobSummon(Vigil vigil) {
            this.vigil = vigil;
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = vigil.m_5448_();
            return target != null && target.m_6084_() && vigil.m_20088_().m_135370_(BORROW) == 0
                    && vigil.f_19797_ >= nextWave;
        }

        @Override
        public boolean m_8045_() {
            return false;
        }

        @Override
        public void m_8056_() {
            nextWave = vigil.f_19797_ + WAVE_INTERVAL;
            vigil.SummonInfected();
        }
    }
}
