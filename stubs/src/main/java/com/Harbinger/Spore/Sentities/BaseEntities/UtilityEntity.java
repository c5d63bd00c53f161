// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.BaseEntities;

import java.util.function.Predicate;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * A Spore mob that is not an infected (the organoids): it takes as its target the nearest living
 * entity that {@link #TARGET_SELECTOR} accepts, within its follow range.
 */
public class UtilityEntity extends Monster {
    /** Which living entities this mob may target: by default any living entity that is not a Spore mob. */
    public Predicate<LivingEntity> TARGET_SELECTOR = SelectorGoals::foreign;

    public UtilityEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        f_21346_.m_25352_(1, new SelectorGoals.Target(this, () -> TARGET_SELECTOR));
    }
}
