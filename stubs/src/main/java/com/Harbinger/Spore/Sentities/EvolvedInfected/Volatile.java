// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.EvolvedInfected;

import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/** An evolved infected (spore:volatile). */
public class Volatile extends Infected {
    public Volatile(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
