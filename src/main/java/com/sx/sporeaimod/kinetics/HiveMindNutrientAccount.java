package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HiveWorldData;

import java.util.Objects;
import java.util.UUID;

/** The Nutrient account of {@link MindNutrientPower}, kept in the Mind infection points of HiveWorldData. */
public final class HiveMindNutrientAccount implements MindNutrientPower.Account {
    private final HiveWorldData hive;

    public HiveMindNutrientAccount(HiveWorldData hive) {
        this.hive = Objects.requireNonNull(hive, "hive");
    }

    @Override
    public int points(UUID mindId) {
        return hive.getMindInfectionPoints(mindId);
    }

    @Override
    public boolean tryConsume(UUID mindId, int nutrients) {
        return hive.tryDeductMindInfectionPoints(mindId, nutrients);
    }
}
