// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Projectile;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The Verfall tar head's shot: a shot that leaves bile particles along its way (made on both
 * sides, as in the game; only the client level shows them).
 */
public class TarBall extends BileBall {
    public TarBall(EntityType<? extends TarBall> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_8119_() {
        makeBile();
        super.m_8119_();
    }

    @Override
    public void clientTick() {
        makeBile();
    }

    /** One bile particle where the ball is, drifting down. */
    private void makeBile() {
        Level level = m_9236_();
        level.m_7106_(ParticleTypes.f_123784_, m_20185_(), m_20186_(), m_20189_(), 0.0D, -0.05D, 0.0D);
    }
}
