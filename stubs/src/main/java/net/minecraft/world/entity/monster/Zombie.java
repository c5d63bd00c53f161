// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity.monster;

import java.util.EnumSet;

import com.Harbinger.Spore.Sentities.BaseEntities.SelectorGoals;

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
        f_21345_.m_25352_(2, new SelectorGoals.Melee(this, false));
        f_21346_.m_25352_(1, new Retaliate());
        f_21346_.m_25352_(2, new SelectorGoals.Target(this,
                () -> entity -> entity instanceof Player player && !player.m_7500_() && !player.m_5833_()));
    }

    /** Targets the living entity that hurt it last, when that is not its target already. */
    private final class Retaliate extends Goal {
        private Retaliate() {
            m_7021_(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity attacker = m_21188_();
            return attacker != null && attacker.m_6084_() && attacker != m_5448_();
        }

        @Override
        public boolean m_8045_() {
            return false;
        }

        @Override
        public void m_8056_() {
            m_6710_(m_21188_());
        }
    }
}
