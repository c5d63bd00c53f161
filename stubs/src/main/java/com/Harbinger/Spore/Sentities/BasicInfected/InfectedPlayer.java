// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.BasicInfected;

import java.util.List;

import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import com.Harbinger.Spore.Sentities.Variants.ScamperVariants;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** An infected player (spore:inf_player); a player killed by the infection comes back as one. When it evolves it is replaced by one of the evolved kinds. */
public class InfectedPlayer extends Infected {
    public InfectedPlayer(EntityType<? extends Monster> type, Level level) {
        super(type, level);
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
