package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;

/** Matches raid units to the terrain of a landing corridor. */
public final class WarCoreRaidTerrainRules {
    private WarCoreRaidTerrainRules() {
    }

    /**
     * What one unit type can do in a raid. verified marks a combat unit; breakableHardness is the
     * hardest natural block it can break; climber and flier are the movement a corridor may ask
     * for; cost is the nutrients charged per arrival.
     */
    public record Capability(String unitId, boolean verified, boolean underwaterCombat, double breakableHardness,
            boolean climber, boolean flier, int cost, double assaultValue) {
    }

    /**
     * What a corridor asks of its units: fighting under water, breaking a natural obstruction of
     * the given hardness, climbing, and whether the landing stands on ground (otherwise a flier is
     * needed).
     */
    public record Terrain(boolean submerged, boolean needsBreach, double obstructionHardness, boolean needsClimb,
            boolean grounded) {
    }

    /**
     * An ordered squad for the terrain, taken from the candidates in their order: only units that
     * can fight there; for a breach the first entry must break the obstruction. Candidates are
     * added round after round (a type may repeat) while the total cost stays within the nutrients
     * and the squad below maxUnits. The list is immutable and empty when nothing fits.
     */
    public static List<Capability> select(Terrain terrain, List<Capability> candidates, int availableNutrients,
            int maxUnits) {
        if (terrain == null || candidates == null || maxUnits <= 0) return List.of();
        List<Capability> eligible = new ArrayList<>();
        for (Capability capability : candidates) {
            if (capability != null && capability.verified() && capability.cost() > 0
                    && (!terrain.submerged() || capability.underwaterCombat())
                    && (!terrain.needsClimb() || capability.climber())
                    && (terrain.grounded() || capability.flier())) {
                eligible.add(capability);
            }
        }
        List<Capability> squad = new ArrayList<>();
        long spent = 0;
        if (terrain.needsBreach()) {
            Capability lead = null;
            for (Capability capability : eligible) {
                if (capability.breakableHardness() >= terrain.obstructionHardness()
                        && capability.cost() <= availableNutrients) {
                    lead = capability;
                    break;
                }
            }
            if (lead == null) return List.of();
            squad.add(lead);
            spent += lead.cost();
        }
        boolean added = true;
        while (added && squad.size() < maxUnits) {
            added = false;
            for (Capability capability : eligible) {
                if (squad.size() >= maxUnits) break;
                if (spent + capability.cost() > availableNutrients) continue;
                squad.add(capability);
                spent += capability.cost();
                added = true;
            }
        }
        return List.copyOf(squad);
    }
}
