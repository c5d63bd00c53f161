// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Projectile;

import com.Harbinger.Spore.Core.Seffects;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The calamities' shot: flies in a straight line, hurts the first living entity other than its
 * owner that it touches ({@link #hit}) and goes; it also goes after {@link #LIFETIME} ticks.
 */
public class BileBall extends Projectile {
    static final int LIFETIME = 100;

    public BileBall(EntityType<? extends BileBall> type, Level level) {
        super(type, level);
    }

    /** Makes a shot of the given type at the shooter's eyes, aimed at the target, and adds it. */
    public static <T extends BileBall> T fire(EntityType<T> type, LivingEntity shooter, LivingEntity target) {
        T shot = type.m_20615_(shooter.m_9236_());
        shot.m_5602_(shooter);
        shot.m_6034_(shooter.m_20185_(), shooter.m_20188_(), shooter.m_20189_());
        Vec3 aim = new Vec3(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5D, target.m_20189_())
                .m_82546_(shot.m_20182_());
        shot.m_20256_(aim.m_82541_().m_82490_(1.5D));
        shooter.m_9236_().m_7967_(shot);
        return shot;
    }

    /** Damage dealt on a hit. */
    protected float damage() {
        return 3.0F;
    }

    /** What a hit does: bile damage ("bile", from this shot and its owner), and the biled effect for five seconds. */
    protected void hit(Entity target) {
        if (target.m_6469_(new DamageSource("bile", this, m_19749_()), damage())) {
            ((LivingEntity) target).m_147207_(new MobEffectInstance(Seffects.BILED, 100, 0), m_19749_());
        }
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        for (Entity hit : m_9236_().m_6249_(this, m_20191_().m_82400_(0.3D),
                entity -> entity instanceof LivingEntity living && living.m_6084_() && entity != m_19749_())) {
            hit(hit);
            m_146870_();
            return;
        }
        if (f_19797_ > LIFETIME) {
            m_146870_();
        }
    }
}
