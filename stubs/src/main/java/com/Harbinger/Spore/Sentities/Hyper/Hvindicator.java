// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.Hyper;

import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A hyper-evolved vindicator (spore:hvindicator): its axe breaks blocks up to a hardness. */
public class Hvindicator extends Infected {
    public Hvindicator(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** The hardest block hardness it can break. */
    public double getBreaking() {
        return 5.0D;
    }
}
