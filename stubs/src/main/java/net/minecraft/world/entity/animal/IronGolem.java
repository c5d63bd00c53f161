// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity.animal;

import com.Harbinger.Spore.Sentities.BaseEntities.SelectorGoals;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * Minecraft's iron golem: goes for the nearest hostile mob (an {@link Enemy}) in its follow range,
 * walks at it and strikes it once in reach, at most once a second. One without AI does nothing.
 */
public class IronGolem extends PathfinderMob {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    /** createAttributes */
    public static AttributeSupplier.Builder m_28883_() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 100.0D)
                .m_22268_(Attributes.f_22279_, 0.25D)
                .m_22268_(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .m_22268_(Attributes.f_22281_, 15.0D);
    }

    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(1, new SelectorGoals.Melee(this, false));
        f_21346_.m_25352_(3, new SelectorGoals.Target(this, () -> entity -> entity instanceof Enemy));
    }
}
