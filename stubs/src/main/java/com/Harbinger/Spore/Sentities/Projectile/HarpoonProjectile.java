// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The kraken's harpoon: a shot that also knows its owner by entity id. */
public class HarpoonProjectile extends BileBall {
    private int ownerId = -1;

    public HarpoonProjectile(EntityType<? extends HarpoonProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    public void m_5602_(Entity owner) {
        super.m_5602_(owner);
        ownerId = owner == null ? -1 : owner.m_19879_();
    }

    /** The owner found by its entity id in this level, or null. */
    public Entity getOwnerById() {
        return m_9236_().m_6815_(ownerId);
    }

    /** A harpoon pierces: plain projectile damage, no bile. */
    @Override
    protected void hit(Entity target) {
        target.m_6469_(new DamageSource("mob_projectile", this, m_19749_()), damage());
    }

    @Override
    protected float damage() {
        return 4.0F;
    }
}
