package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;

/**
 * Picks the units of one Proto pursuit wave to counter the hunted player: fast units against a
 * runner, swimmers against a player in water, heavy roles against a well-armoured one, and a mix
 * of roles beside the hunters already leased. The same inputs and seed give the same plan.
 */
final class ProtoPursuitCompositionPolicy {
    /** Horizontal speed per tick above which a walking player counts as running away. */
    private static final double FLEEING_SPEED = 0.2D;
    /** Distance from the Proto beyond which the player counts as far off. */
    private static final double FAR_DISTANCE = 24.0D;

    private ProtoPursuitCompositionPolicy() {
    }

    /** The hunted player at planning time; distanceToProto is 0 when unknown. */
    record PlayerSnapshot(float health, float maxHealth, float absorption, int armor, boolean sprinting,
            double horizontalSpeed, boolean inWater, boolean recentlyHurt, double distanceToProto) {
    }

    /** A unit that may be sent, its price and its catalogue profile (null when unknown). */
    record Candidate(String entityId, int cost, SporeUnitCatalog.UnitProfile profile) {
    }

    /** A hunter already leased against this player. */
    record ExistingUnit(String entityId, SporeUnitCatalog.UnitProfile profile) {
    }

    enum Trigger {
        NORMAL,
        PROVOCATION
    }

    /**
     * Fills up to slots places from candidates, best fit first, within nutrients. Candidates
     * costing 0 or less are never picked; each role already on the field (leased or picked) lowers
     * the fit of that role again. PROVOCATION weighs higher tiers more. The plan may be empty.
     * mindId names the hunting mind; the seed already carries it.
     */
    static ProtoPursuitPlan plan(UUID mindId, PlayerSnapshot player, int nutrients, List<Candidate> candidates,
            List<ExistingUnit> existing, int slots, Trigger trigger, long seed) {
        List<ProtoPursuitPlan.PlannedUnit> units = new ArrayList<>();
        if (player == null || candidates == null) {
            return new ProtoPursuitPlan(units);
        }
        Map<UnitTacticalRole, Integer> fielded = new EnumMap<>(UnitTacticalRole.class);
        if (existing != null) {
            for (ExistingUnit unit : existing) {
                if (unit != null && unit.profile() != null) fielded.merge(unit.profile().role(), 1, Integer::sum);
            }
        }
        SplittableRandom random = new SplittableRandom(seed);
        long budget = Math.max(0, nutrients);
        for (int slot = 0; slot < slots; slot++) {
            Candidate best = null;
            double bestScore = Double.NEGATIVE_INFINITY;
            for (Candidate candidate : candidates) {
                // The jitter is drawn for every candidate, so the draw order never depends on cost.
                double jitter = random.nextDouble();
                if (candidate == null || candidate.entityId() == null || candidate.cost() <= 0
                        || candidate.cost() > budget) continue;
                double score = fit(candidate.profile(), player, trigger) + jitter
                        - 1.5D * (candidate.profile() == null ? 0 : fielded.getOrDefault(candidate.profile().role(), 0));
                if (score > bestScore) {
                    best = candidate;
                    bestScore = score;
                }
            }
            if (best == null) break;
            units.add(new ProtoPursuitPlan.PlannedUnit(best.entityId(), best.cost()));
            budget -= best.cost();
            if (best.profile() != null) fielded.merge(best.profile().role(), 1, Integer::sum);
        }
        return new ProtoPursuitPlan(units);
    }

    private static double fit(SporeUnitCatalog.UnitProfile profile, PlayerSnapshot player, Trigger trigger) {
        if (profile == null) return 0.0D;
        double score = profile.tier() * (trigger == Trigger.PROVOCATION ? 0.75D : 0.25D);
        boolean fleeing = player.sprinting() || player.horizontalSpeed() > FLEEING_SPEED
                || player.distanceToProto() > FAR_DISTANCE;
        if (fleeing && profile.fast()) score += 3.0D;
        if (player.inWater()) {
            score += profile.aquatic() ? 4.0D : -2.0D;
        }
        boolean heavy = profile.role().compareTo(UnitTacticalRole.ASSAULT) >= 0;
        boolean armoured = player.armor() >= 15 || player.health() + player.absorption() > player.maxHealth();
        if (armoured && heavy) score += 2.0D;
        // A weakened player is finished off by whatever reaches them first.
        boolean weakened = player.recentlyHurt() || player.health() < player.maxHealth() * 0.4F;
        if (weakened && profile.fast()) score += 1.5D;
        return score;
    }
}
