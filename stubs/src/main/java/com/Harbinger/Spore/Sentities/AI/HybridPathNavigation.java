// Stand-in for the host API (the Spore mod), written from the calls of spore_ai. Not the real library.
package com.Harbinger.Spore.Sentities.AI;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/** The navigation of the Spore mod's swimmers: on land and in water alike (straight, as every navigation here). */
public class HybridPathNavigation extends PathNavigation {
    public HybridPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }
}
