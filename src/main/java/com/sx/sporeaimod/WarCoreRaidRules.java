package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Pure core raid rules: phases, the start gate, core detection and unit cost. */
public final class WarCoreRaidRules {
    private WarCoreRaidRules() {
    }

    /** Saved by name. */
    public enum Phase {
        SCOUTING,
        LOCATED,
        DEPLOYING,
        COMPLETE,
        CANCELLED
    }

    /** The config values that decide whether a raid may start. */
    public record Tuning(boolean enabled, int scoutCost, int weakNutrients, int weakStrength,
            long weaknessStableTicks, int maxConcurrent) {
    }

    /**
     * Everything the start gate looks at. explicit marks a player's request; weaknessWaived lets a
     * request start without the target being weak. weaknessStableTicks is the stability the facts
     * were prepared for.
     */
    public record StartFacts(UUID source, UUID target, UUID campaign, boolean live, boolean conflict,
            boolean recoveryProtected, boolean centerLoaded, int sourceNutrients, boolean explicit,
            boolean weaknessWaived, boolean strengthComplete, int targetStrength, int targetNutrients,
            long weaknessStableTicks, boolean priorActive, int activeCount, long now, long cooldownUntil) {
    }

    /** A loaded entity the scout may sense. */
    public record CoreFact(UUID entityId, UUID mindId, String dimension, double x, double y, double z,
            boolean core, boolean alive) {
    }

    /**
     * Raids must be enabled, the two minds distinct, live, in conflict and unprotected, the search
     * centre loaded, the scout affordable, no raid of the source active, a free concurrent slot and
     * the source's cooldown over. Unless the weakness test is waived, the target's army must be
     * completely counted and no stronger than weakStrength, its nutrients within
     * 0..weakNutrients, and the facts prepared for the tuned stability.
     */
    public static boolean canStart(StartFacts facts, Tuning tuning) {
        if (facts == null || tuning == null || !tuning.enabled()
                || facts.source() == null || facts.target() == null || facts.campaign() == null
                || facts.source().equals(facts.target())
                || !facts.live() || !facts.conflict() || facts.recoveryProtected() || !facts.centerLoaded()
                || facts.sourceNutrients() < tuning.scoutCost()
                || facts.priorActive() || facts.activeCount() >= tuning.maxConcurrent()
                || facts.now() < facts.cooldownUntil()) {
            return false;
        }
        if (facts.weaknessWaived()) {
            return true;
        }
        return facts.strengthComplete()
                && facts.targetStrength() <= tuning.weakStrength()
                && facts.targetNutrients() >= 0
                && facts.targetNutrients() <= tuning.weakNutrients()
                && facts.weaknessStableTicks() >= tuning.weaknessStableTicks();
    }

    /**
     * The nearest live core of the target mind in the dimension within radius of the scout;
     * equal distances go to the smaller entity id.
     */
    public static Optional<CoreFact> detect(UUID targetMindId, String dimension, double scoutX, double scoutY,
            double scoutZ, int radius, List<CoreFact> facts) {
        if (targetMindId == null || dimension == null || facts == null) return Optional.empty();
        double radiusSq = (double) radius * radius;
        return facts.stream()
                .filter(fact -> fact != null && fact.core() && fact.alive() && fact.entityId() != null
                        && targetMindId.equals(fact.mindId()) && dimension.equals(fact.dimension())
                        && distanceSq(fact, scoutX, scoutY, scoutZ) <= radiusSq)
                .min(Comparator.comparingDouble((CoreFact fact) -> distanceSq(fact, scoutX, scoutY, scoutZ))
                        .thenComparing(CoreFact::entityId));
    }

    /** The base cost times the multiplier, rounded up, at least 1 and at most Integer.MAX_VALUE. */
    public static int unitCost(int baseCost, double multiplier) {
        double cost = Math.ceil(Math.max(0, baseCost) * (Double.isFinite(multiplier) ? multiplier : 1.0D));
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, (long) cost));
    }

    private static double distanceSq(CoreFact fact, double x, double y, double z) {
        double dx = fact.x() - x;
        double dy = fact.y() - y;
        double dz = fact.z() - z;
        return dx * dx + dy * dy + dz * dz;
    }
}
