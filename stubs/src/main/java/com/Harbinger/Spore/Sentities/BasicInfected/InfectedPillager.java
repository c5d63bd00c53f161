// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.BasicInfected;

import java.util.List;

import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import com.Harbinger.Spore.Sentities.Variants.ScamperVariants;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * An infected pillager (spore:inf_pillager): it shoots arrows at its target. Its projectile is an
 * arrow while it holds a weapon and nothing while its hand is empty. It evolves like the others.
 */
public class InfectedPillager extends Infected implements RangedAttackMob {
    public InfectedPillager(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** performRangedAttack: an arrow from its projectile stack, aimed at the target. */
    @Override
    public void m_6504_(LivingEntity target, float power) {
        ItemStack projectile = m_21205_().m_41619_() ? ItemStack.f_41583_ : new ItemStack(Items.f_42412_);
        AbstractArrow arrow = this.getArrow(projectile, power);
        arrow.m_5602_(this);
        arrow.m_6034_(m_20185_(), m_20188_() - 0.1D, m_20189_());
        arrow.m_20256_(target.m_20182_().m_82546_(m_20182_()).m_82541_().m_82490_(1.6D));
        m_9236_().m_7967_(arrow);
    }

    /** The arrow made from the stack. */
    protected AbstractArrow getArrow(ItemStack stack, float power) {
        Arrow arrow = new Arrow(EntityType.f_20548_, m_9236_());
        arrow.setPickupItem(stack);
        return arrow;
    }

    @Override
    protected void evolve() {
        Evolve(this, EVOLUTIONS, ScamperVariants.DEFAULT);
    }

    /** Replaces the infected with a new unit of one of the listed kinds (paths of spore: ids), at its place. */
    public void Evolve(Infected livingEntity, List<String> value, ScamperVariants variants) {
        Level level = livingEntity.m_9236_();
        Entity replacement = evolution(livingEntity, value, level);
        if (replacement != null) {
            level.m_7967_(replacement);
            livingEntity.m_146870_();
        }
    }
}
