// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.EvolvedInfected;

import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** A naiad (spore:naiad), an evolved swimmer. It swims. */
public class Naiad extends Infected {
    public Naiad(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected boolean swims() {
        return true;
    }
}
