// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An arrow made from an item stack. It flies with its motion and strikes the first living entity
 * (other than its owner) it comes within a block of, then is gone; an arrow made from an empty
 * stack is gone at its first tick, as is any arrow after 200 ticks.
 */
public abstract class AbstractArrow extends Projectile {
    private ItemStack pickup = ItemStack.f_41583_;
    private double baseDamage = 2.0D;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** The stack the arrow was made from (a copy is kept). */
    public void setPickupItem(ItemStack stack) {
        this.pickup = stack.m_41777_();
    }

    public ItemStack getPickupItem() {
        return pickup;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) {
            return;
        }
        if (pickup.m_41619_() || f_19797_ > 200) {
            m_146870_();
            return;
        }
        Entity owner = m_19749_();
        for (LivingEntity hit : m_9236_().m_6443_(LivingEntity.class, m_20191_().m_82400_(1.0D),
                entity -> entity != owner && entity.m_6084_())) {
            hit.m_6469_(new DamageSource("arrow", this, owner), (float) baseDamage);
            m_146870_();
            return;
        }
    }
}
