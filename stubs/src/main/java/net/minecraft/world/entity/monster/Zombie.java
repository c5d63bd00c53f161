// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity.monster;

import java.util.Comparator;
import java.util.EnumSet;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Minecraft's zombie: a monster that turns on whoever hurt it last, else goes for the nearest
 * player in its follow range (not one in creative or spectator mode), walks at its target and
 * strikes it once in reach, at most once a second.
 */
public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    /** createAttributes: monster attributes with follow range 35, speed 0.23, attack 3 and armour 2. */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22277_, 35.0D).m_22268_(Attributes.f_22279_, 0.23D)
                .m_22268_(Attributes.f_22281_, 3.0D).m_22268_(Attributes.f_22284_, 2.0D);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(2, new Strike());
        f_21346_.m_25352_(1, new PickTarget());
    }

    /** Sets the target: the last attacker when it is another one, else (without a live target) the nearest player. */
    private final class PickTarget extends Goal {
        private LivingEntity found;

        private PickTarget() {
            m_7021_(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = m_5448_();
            LivingEntity attacker = m_21188_();
            if (attacker != null && attacker.m_6084_() && attacker != target) {
                found = attacker;
            } else if (target == null || !target.m_6084_()) {
                double range = m_21133_(Attributes.f_22277_);
                found = m_9236_().m_6443_(Player.class, m_20191_().m_82400_(range),
                                player -> player.m_6084_() && !player.m_7500_() && !player.m_5833_()
                                        && m_20280_(player) <= range * range)
                        .stream().min(Comparator.comparingDouble(Zombie.this::m_20280_)).orElse(null);
            } else {
                found = null;
            }
            return found != null;
        }

        @Override
        public boolean m_8045_() {
            return false;
        }

        @Override
        public void m_8056_() {
            m_6710_(found);
        }
    }

    /** Walks at the live target and hits it when in reach, with a cooldown of 20 ticks. */
    private final class Strike extends Goal {
        private int cooldown;

        private Strike() {
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return m_5448_() != null && m_5448_().m_6084_();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8041_() {
            m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            LivingEntity target = m_5448_();
            m_21563_().m_24960_(target, 30.0F, 30.0F);
            m_21573_().m_5624_(target, 1.0D);
            if (--cooldown <= 0 && m_20280_(target) <= m_20205_() * 2.0F * m_20205_() * 2.0F + target.m_20205_()) {
                cooldown = 20;
                m_7327_(target);
            }
        }
    }
}
