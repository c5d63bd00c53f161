/*
 * Turns a war campaign between two minds in conflict into units spawned in the world. Both mind
 * entities must be found in the same server level, a combat objective is resolved, configured
 * units are filtered through policy and calamity checks, and a batch is spawned near a staging
 * point while nutrients are deducted from the source mind. execute runs scheduled batch attempts,
 * executeCalamityStrategy deploys a single calamity, and calamityAvailable asks whether that could
 * succeed. materializeDetachment hands a detachment to its runtime at its origin node. Deployments
 * other than the reconstructor append to a bounded static fact queue, which groundedFacts reads
 * and clearFacts empties.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class WarDeploymentExecutor {
    /**
     * Upper bound on the fact queue; once it is exceeded, publishGroundedFact drops the oldest
     * entries first.
     */
    private static final int MAX_FACTS = 128;
    /**
     * Shared by every call in this class, with the oldest fact at the head and the newest at the
     * tail.
     */
    private static final Deque<DeploymentFact> GROUNDED_FACTS = new ArrayDeque<>();

    private WarDeploymentExecutor() {
    }

    /**
     * Record of one deployment; this class always writes count as 1 and gameTime as the caller's
     * now value.
     */
    public record DeploymentFact(UUID sourceMindId, UUID targetMindId, String unitId, int count, long gameTime) {
    }

    /**
     * Outcome of a batch. Reconstructor deployments count toward spawnedCount but add no fact, so
     * spawnedCount can exceed facts.size().
     */
    public record Result(int spawnedCount, List<DeploymentFact> facts) {
        public boolean success() {
            return spawnedCount > 0;
        }

        public static Result none() {
            return new Result(0, List.of());
        }
    }

    /**
     * Resolved inputs shared by the two calamity entry points, built only by calamityContext.
     */
    private record CalamityContext(ServerLevel level, Entity sourceMind, LivingEntity targetMind, UUID targetMindId) {
    }

    /**
     * Read-only counterpart of executeCalamityStrategy that applies the same context, objective
     * and canDeployWar checks but deploys nothing.
     */
    public static boolean calamityAvailable(MinecraftServer server, MultiMindWorldData state, WarCampaignRecord campaign,
                                            UUID sourceMindId, long now) {
        CalamityContext context = calamityContext(server, state, campaign, sourceMindId);
        if (context == null) {
            return false;
        }
        WarCombatObjectiveRuntime.Objective objective = WarCombatObjectiveRuntime.resolve(
                context.level(), state, sourceMindId, context.targetMindId(), context.sourceMind().m_20182_());
        if (objective == null) {
            return false;
        }
        WarTuning tuning = WarTuning.fromConfig();
        // Walks the units in configured order and returns true at the first known calamity that
        // passes canDeployWar.
        for (String unitId : configuredWarUnitIds(HiveConfig.ALLOWED_SUMMONS.get())) {
            if (CalamityDeploymentService.isKnownCalamityId(unitId) && CalamityDeploymentService.Runtime.canDeployWar(
                    context.level(), sourceMindId, unitId, context.sourceMind().m_20182_(), objective.position(),
                    campaign.phase(), tuning)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deploys at most one calamity and returns true on success, including a reconstructor
     * deployment that records nothing.
     */
    public static boolean executeCalamityStrategy(MinecraftServer server, MultiMindWorldData state, WarCampaignRecord campaign,
                                                  UUID sourceMindId, long now) {
        CalamityContext context = calamityContext(server, state, campaign, sourceMindId);
        if (context == null) {
            return false;
        }
        WarCombatObjectiveRuntime.Objective objective = WarCombatObjectiveRuntime.resolve(
                context.level(), state, sourceMindId, context.targetMindId(), context.sourceMind().m_20182_());
        if (objective == null) {
            return false;
        }
        WarTuning tuning = WarTuning.fromConfig();
        // Sorting picks the alphabetically lowest eligible id, so the same configuration and world
        // state always choose the same calamity.
        List<String> calamities = configuredWarUnitIds(HiveConfig.ALLOWED_SUMMONS.get()).stream()
                .filter(CalamityDeploymentService::isKnownCalamityId)
                .filter(unitId -> CalamityDeploymentService.Runtime.canDeployWar(
                        context.level(), sourceMindId, unitId, context.sourceMind().m_20182_(),
                        objective.position(), campaign.phase(), tuning))
                .sorted()
                .toList();
        if (calamities.isEmpty()) {
            return false;
        }
        String unitId = calamities.get(0);
        CalamityDeploymentService.Runtime.Result result = CalamityDeploymentService.Runtime.deploy(
                DeploymentPurpose.WAR, context.level(), null, sourceMindId, context.sourceMind(),
                objective.target(), unitId, objective.position(), false, campaign.phase(), tuning);
        if (!result.success()) {
            return false;
        }
        // A reconstructor deployment succeeds without producing a grounded fact.
        if ("spore:reconstructor".equals(result.unitId())) {
            return true;
        }
        // Calamity deployments are always recorded with a count of 1, and the achievement manager
        // receives the cost reported by the service.
        publishGroundedFact(new DeploymentFact(sourceMindId, context.targetMindId(), unitId, 1, now));
        MindWarAchievementManager.onWarDeploymentSucceeded(context.level(), campaign, sourceMindId,
                context.targetMindId(), result.cost(), 1, now);
        return true;
    }

    /**
     * Returns null when any input is missing, the source is not part of the campaign, the two
     * minds are not in CONFLICT, or the entity checks fail.
     */
    private static CalamityContext calamityContext(MinecraftServer server, MultiMindWorldData state,
                                                   WarCampaignRecord campaign, UUID sourceMindId) {
        if (server == null || state == null || campaign == null || sourceMindId == null) {
            return null;
        }
        // The target is the other side of the campaign: a source equal to firstMindId gets
        // secondMindId and vice versa, while a mind matching neither side gets null and is
        // rejected.
        UUID targetMindId = sourceMindId.equals(campaign.firstMindId())
                ? campaign.secondMindId()
                : sourceMindId.equals(campaign.secondMindId()) ? campaign.firstMindId() : null;
        if (targetMindId == null) {
            return null;
        }
        MindRelationRecord relation = state.getRelation(sourceMindId, targetMindId);
        if (relation == null || relation.state() != MindRelationState.CONFLICT) {
            return null;
        }
        Entity source = MindIdentityManager.findMindEntity(server, sourceMindId);
        Entity target = MindIdentityManager.findMindEntity(server, targetMindId);
        // Both entities must pass the same checks, the target must be a LivingEntity, and both
        // must share one ServerLevel whose checks accept each position.
        if (source == null || !source.m_6084_() || !(target instanceof LivingEntity living) || !living.m_6084_()
                || !(source.m_9236_() instanceof ServerLevel level) || target.m_9236_() != level
                || !level.m_46805_(source.m_20183_()) || !level.m_46805_(target.m_20183_())) {
            return null;
        }
        return new CalamityContext(level, source, living, targetMindId);
    }

    /**
     * Spawns up to one scheduled batch against the target mind. Any failed precondition returns
     * Result.none(), and nutrients are spent only for ordinary units that were actually placed.
     */
    public static Result execute(MinecraftServer server, WarDeploymentScheduler.DeploymentAttempt attempt, long now) {
        if (server == null || attempt == null || attempt.campaign() == null) {
            return Result.none();
        }
        UUID sourceMindId = attempt.sourceMindId();
        UUID targetMindId = attempt.targetMindId();
        // A mind can never deploy against itself.
        if (sourceMindId == null || targetMindId == null || sourceMindId.equals(targetMindId)) {
            return Result.none();
        }
        Entity sourceMind = MindIdentityManager.findMindEntity(server, sourceMindId);
        Entity targetMind = MindIdentityManager.findMindEntity(server, targetMindId);
        if (sourceMind == null || targetMind == null || !sourceMind.m_6084_() || !targetMind.m_6084_()) {
            return Result.none();
        }
        if (!(sourceMind.m_9236_() instanceof ServerLevel level) || targetMind.m_9236_() != level) {
            return Result.none();
        }
        if (!level.m_46805_(sourceMind.m_20183_()) || !level.m_46805_(targetMind.m_20183_())) {
            return Result.none();
        }
        if (!(targetMind instanceof LivingEntity targetLiving)) {
            return Result.none();
        }

        // The relation is read from world data on each call, and MindConflictRules.canAttack is
        // consulted as a second gate on top of the CONFLICT state.
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        MindRelationRecord relation = multi.getRelation(sourceMindId, targetMindId);
        if (relation == null || relation.state() != MindRelationState.CONFLICT) {
            return Result.none();
        }
        if (!MindConflictRules.canAttack(sourceMindId, targetMindId, relation.state(), false)) {
            return Result.none();
        }
        WarCombatObjectiveRuntime.Objective objective = WarCombatObjectiveRuntime.resolve(
                level, multi, sourceMindId, targetMindId, sourceMind.m_20182_());
        if (objective == null) {
            return Result.none();
        }
        // Units spawn in a line around this staging anchor rather than at the objective itself.
        Vec3 staging = WarCombatObjectiveRuntime.stagingAnchor(level, sourceMindId, sourceMind, objective.position());
        // The accepted plan is keyed by a campaign id derived from both mind ids; when no plan
        // exists, a null strategy is passed to allowsCalamityForStrategy.
        UUID campaignId = WarStrategyFactRules.campaignIdFor(
                attempt.campaign().firstMindId(), attempt.campaign().secondMindId());
        WarStrategyPlan acceptedPlan = multi.getWarStrategyPlan(campaignId, sourceMindId);
        WarStrategyAction acceptedStrategy = acceptedPlan == null ? null : acceptedPlan.action();
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        // Negative point balances are clamped to zero, so a source with no budget stops here
        // before any filtering.
        int nutrients = Math.max(0, hive.getMindInfectionPoints(sourceMindId));
        if (nutrients <= 0) {
            return Result.none();
        }

        WarTuning tuning = WarTuning.fromConfig();
        List<String> configuredWarUnits = configuredWarUnitIds(HiveConfig.ALLOWED_SUMMONS.get());
        // The allow list is built from the same normalized list that supplies the candidates.
        Set<String> authoritativeAllowList = Set.copyOf(configuredWarUnits);
        // Environment compatibility is judged once per unit at the staging block, not at each
        // unit's final spawn position.
        List<WarDeploymentPolicy.Candidate> raw = configuredWarUnits.stream()
                .map(unitId -> new WarDeploymentPolicy.Candidate(
                        unitId, isEnvironmentCompatible(level, unitId, BlockPos.m_274446_(staging))))
                .toList();
        List<WarDeploymentPolicy.Candidate> legal = WarDeploymentPolicy.filterCandidates(
                DeploymentPurpose.WAR, attempt.campaign(), nutrients, raw, authoritativeAllowList, tuning);
        if (legal.isEmpty()) {
            return Result.none();
        }

        // Keeps candidates that the accepted strategy permits and that are either ordinary units
        // or calamities currently passing canDeployWar.
        List<WarDeploymentPolicy.Candidate> deployable =
                legal.stream()
                        .filter(candidate -> WarDeploymentPolicy.allowsCalamityForStrategy(
                                candidate.unitId(), acceptedStrategy))
                        .filter(candidate -> !CalamityDeploymentService.isKnownCalamityId(candidate.unitId())
                        || CalamityDeploymentService.Runtime.canDeployWar(level, sourceMindId,
                        candidate.unitId(), sourceMind.m_20182_(), objective.position(),
                        attempt.campaign().phase(), tuning))
                        .toList();
        if (deployable.isEmpty()) {
            return Result.none();
        }
        List<? extends String> tacticalRoleOverrides = HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get();

        List<WarDeploymentPolicy.Candidate> ordered =
                deterministicWeightedOrder(deployable, sourceMindId, targetMindId, attempt, now, tuning,
                        tacticalRoleOverrides);
        // A batch size of zero means no deployment this wave.
        int maxCount = WarDeploymentScheduler.batchSize(attempt);
        if (maxCount == 0) {
            return Result.none();
        }

        List<DeploymentFact> facts = new ArrayList<>();
        int spawned = 0;
        // Cycles through the ordered list by modulo, so with 3 candidates and maxCount 5 the slots
        // use candidates 0, 1, 2, 0, 1. ordered is never empty here because deployable was
        // checked.
        for (int index = 0; index < maxCount; index++) {
            WarDeploymentPolicy.Candidate candidate = ordered.get(index % ordered.size());
            String unitId = candidate.unitId();
            // Tier-5 known calamities go through the calamity service, which takes its own cost. A
            // failed calamity only skips this slot, whereas a lack of nutrients for ordinary units
            // ends the batch.
            if (WarUnitTierCatalog.tierFor(unitId, tuning) == WarMilitaryTier.TIER_5
                    && CalamityDeploymentService.isKnownCalamityId(unitId)) {
                CalamityDeploymentService.Runtime.Result calamity =
                        CalamityDeploymentService.Runtime.deploy(DeploymentPurpose.WAR, level, null, sourceMindId, sourceMind,
                                objective.target(), unitId, objective.position(), false, attempt.campaign().phase(), tuning);
                if (calamity.success()) {
                    // A reconstructor counts as spawned but records no fact and triggers no
                    // achievement.
                    if ("spore:reconstructor".equals(calamity.unitId())) {
                        spawned++;
                        continue;
                    }
                    spawned++;
                    DeploymentFact fact = new DeploymentFact(sourceMindId, targetMindId, unitId, 1, now);
                    facts.add(fact);
                    publishGroundedFact(fact);
                    MindWarAchievementManager.onWarDeploymentSucceeded(level,
                            attempt.campaign(), sourceMindId, targetMindId, calamity.cost(), 1, now);
                }
                continue;
            }
            // A non-positive cost or an unaffordable unit stops the whole remaining batch, not
            // just this slot.
            int cost = UnitNutrientCostService.cost(unitId);
            if (cost <= 0 || hive.getMindInfectionPoints(sourceMindId) < cost) {
                break;
            }
            Mob unit = createUnit(level, unitId);
            if (unit == null) {
                continue;
            }
            // The loop index is passed so each slot keeps its own offset in the line even when
            // earlier slots were skipped.
            Vec3 deployment = deploymentPosition(level, staging, objective.position(), index);
            if (deployment == null) {
                // The unit was created but never added, so it is discarded before moving on.
                unit.m_146870_();
                continue;
            }
            unit.m_7678_(deployment.f_82479_, deployment.f_82480_, deployment.f_82481_, targetMind.m_146908_(), 0.0F);
            // Deduction happens only after a position is found. If it fails, the unit is discarded
            // and the batch ends.
            if (!hive.tryDeductMindInfectionPoints(sourceMindId, cost)) {
                unit.m_146870_();
                break;
            }
            // Affiliation and objective are applied before the unit enters the level, so it
            // arrives already tagged and tasked.
            MindAffiliationManager.markDeployed(unit, sourceMindId);
            WarCombatObjectiveRuntime.apply(unit, objective);
            if (!level.m_7967_(unit)) {
                // Refund the nutrients when the level rejects the entity.
                hive.setMindInfectionPoints(sourceMindId, hive.getMindInfectionPoints(sourceMindId) + cost);
                unit.m_146870_();
                continue;
            }
            spawned++;
            DeploymentFact fact = new DeploymentFact(sourceMindId, targetMindId, unitId, 1, now);
            facts.add(fact);
            publishGroundedFact(fact);
            MindWarAchievementManager.onWarDeploymentSucceeded(level,
                    attempt.campaign(), sourceMindId, targetMindId, cost, 1, now);
        }
        // The collected facts are returned as an immutable copy; if nothing spawned, the shared
        // empty result is returned instead.
        return spawned == 0 ? Result.none() : new Result(spawned, List.copyOf(facts));
    }

    /**
     * Normalizes configured ids by trimming, lower-casing and canonicalizing them, then keeps only
     * deployable units and removes duplicates at their first position. For example, " Spore:X "
     * and "spore:x" collapse to one entry.
     */
    static List<String> configuredWarUnitIds(List<? extends String> configuredUnits) {
        if (configuredUnits == null || configuredUnits.isEmpty()) {
            return List.of();
        }
        return configuredUnits.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(unitId -> !unitId.isEmpty())
                .map(unitId -> unitId.toLowerCase(Locale.ROOT))
                .map(SporeUnitCatalog::canonicalizeId)
                .filter(SporeUnitCatalog::isDeployableUnit)
                .distinct()
                .toList();
    }

    /**
     * Passes only when the position passes the level check and the id parses and is present in the
     * entity type registry; a null parse result yields false.
     */
    private static boolean isEnvironmentCompatible(ServerLevel level, String unitId, BlockPos targetPos) {
        if (level == null || targetPos == null || !level.m_46805_(targetPos)) {
            return false;
        }
        ResourceLocation id = ResourceLocation.m_135820_(unitId);
        return id != null && BuiltInRegistries.f_256780_.m_7804_(id);
    }

    /**
     * Materializes a detachment at its origin node. The origin must exist, the materialization
     * rules must accept the detachment with its front, supply set and chunk probe, and the
     * origin's level and position must be available.
     */
    public static boolean materializeDetachment(MinecraftServer server, MultiMindWorldData state,
                                                WarDetachmentRecord detachment, String unitId, long now) {
        if (server == null || state == null || detachment == null) {
            return false;
        }
        List<TerritoryNodeRecord> nodes = state.getTerritoryNodes();
        TerritoryNodeRecord origin = nodeById(nodes, detachment.originNodeId());
        if (origin == null) {
            return false;
        }
        WarFrontRecord front = frontById(state.getWarFronts(), detachment.frontId());
        // The supplied set is computed with a link predicate that accepts every pair, so only
        // distance and ownership inside WarSupplyGraph limit it.
        Set<UUID> suppliedOriginNodeIds = WarSupplyGraph.suppliedNodeIds(
                nodes, detachment.sourceMindId(), origin.dimension(),
                WarTheaterConfig.snapshot().supplyLinkDistance(), (from, to) -> true);
        // The probe resolves the dimension on each query and reports false for an unresolvable
        // dimension.
        WarFrontLoadRules.ChunkProbe probe =
                (dimension, packedPosition) -> {
                    ServerLevel candidateLevel = dimensionLevel(server, dimension);
                    return candidateLevel != null && candidateLevel.m_46805_(BlockPos.m_122022_(packedPosition));
                };
        if (!WarDetachmentMaterializationRules.isMaterializable(
                detachment, front, nodes, suppliedOriginNodeIds, probe)) {
            return false;
        }
        ServerLevel level = dimensionLevel(server, origin.dimension());
        if (level == null) {
            return false;
        }
        // The spawn point is the origin node's own packed position, checked again against the
        // level before materializing.
        BlockPos spawnPos = BlockPos.m_122022_(origin.packedPosition());
        if (!level.m_46805_(spawnPos)) {
            return false;
        }
        return WarDetachmentRuntime.materialize(level, detachment, unitId, spawnPos, now);
    }

    /**
     * Returns null for a null, blank or unparseable dimension name; otherwise it looks up the
     * server level under that key.
     */
    private static ServerLevel dimensionLevel(MinecraftServer server, String dimension) {
        if (server == null || dimension == null || dimension.isBlank()) {
            return null;
        }
        ResourceLocation id = ResourceLocation.m_135820_(dimension);
        if (id == null) {
            return null;
        }
        return server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
    }

    /**
     * Linear search that returns the first node with a matching id, or null when the id is null or
     * absent.
     */
    private static TerritoryNodeRecord nodeById(List<TerritoryNodeRecord> nodes, UUID nodeId) {
        if (nodeId == null) {
            return null;
        }
        for (TerritoryNodeRecord node : nodes) {
            if (nodeId.equals(node.nodeId())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Same first-match linear search as nodeById, applied to war fronts.
     */
    private static WarFrontRecord frontById(List<WarFrontRecord> fronts, UUID frontId) {
        if (frontId == null) {
            return null;
        }
        for (WarFrontRecord front : fronts) {
            if (frontId.equals(front.frontId())) {
                return front;
            }
        }
        return null;
    }

    /**
     * Returns a fresh Mob that is not yet in the level; the caller must add it or discard it. Ids
     * that are not deployable, not registered, or that produce a non-Mob entity yield null.
     */
    static Mob createUnit(ServerLevel level, String unitId) {
        if (!SporeUnitCatalog.isDeployableUnit(unitId)) {
            return null;
        }
        ResourceLocation id = ResourceLocation.m_135820_(unitId);
        if (id == null || !BuiltInRegistries.f_256780_.m_7804_(id)) {
            return null;
        }
        Entity entity = BuiltInRegistries.f_256780_.m_7745_(id).m_20615_(level);
        return entity instanceof Mob mob ? mob : null;
    }

    /**
     * Places slot index beside a point 4 blocks from staging toward the objective. Even slots go
     * to one side and odd slots to the other, at 2, 2, 4, 4, 6 blocks and so on. The result stands
     * one block above the surface at that column, or is null if either the column or the spawn
     * block fails the level check.
     */
    private static Vec3 deploymentPosition(ServerLevel level, Vec3 staging, Vec3 objective, int index) {
        Vec3 delta = objective.m_82546_(staging);
        // When staging and objective nearly coincide, +X is used as the facing so normalization
        // never divides by a near-zero length.
        Vec3 direction = delta.m_82556_() < 0.000001D ? new Vec3(1.0D, 0.0D, 0.0D) : delta.m_82541_();
        // Alternate sides and widen every second unit to spread the line.
        double lateralSign = (index & 1) == 0 ? 1.0D : -1.0D;
        // Integer division pairs the slots: index 0 and 1 sit 2 blocks out, while 2 and 3 sit 4
        // blocks out.
        double lateralDistance = 2.0D + (index / 2) * 2.0D;
        // Rotating the horizontal direction by a quarter turn gives the sideways axis, so the line
        // forms perpendicular to the advance.
        Vec3 lateral = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_).m_82490_(lateralSign * lateralDistance);
        Vec3 anchor = staging.m_82549_(direction.m_82490_(4.0D)).m_82549_(lateral);

        BlockPos approximate = BlockPos.m_274446_(anchor);
        if (!level.m_46805_(approximate)) {
            return null;
        }
        int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                approximate.m_123341_(), approximate.m_123343_());
        BlockPos spawn = new BlockPos(approximate.m_123341_(), surfaceY + 1, approximate.m_123343_());
        if (!level.m_46805_(spawn)) {
            return null;
        }
        return Vec3.m_82539_(spawn);
    }

    /**
     * The seed combines both mind ids with the wave number, so the same pair and wave always yield
     * the same order, and a new wave reshuffles it.
     */
    private static List<WarDeploymentPolicy.Candidate> deterministicWeightedOrder(
            List<WarDeploymentPolicy.Candidate> legal,
            UUID sourceMindId,
            UUID targetMindId,
            WarDeploymentScheduler.DeploymentAttempt attempt,
            long now,
            WarTuning tuning,
            List<? extends String> tacticalRoleOverrides
    ) {
        long wave = WarDeploymentScheduler.waveNumber(attempt, now);
        long seed = sourceMindId.getMostSignificantBits()
                ^ sourceMindId.getLeastSignificantBits()
                ^ Long.rotateLeft(targetMindId.getMostSignificantBits(), 13)
                ^ Long.rotateLeft(targetMindId.getLeastSignificantBits(), 29)
                ^ wave;
        List<WarDeploymentPolicy.Candidate> ordered = new ArrayList<>(legal);
        // Lower keys come first, and ties are broken by unit id so the order stays fully
        // deterministic.
        ordered.sort(Comparator
                .comparingLong((WarDeploymentPolicy.Candidate candidate) ->
                        weightedKey(candidate, seed, tuning, tacticalRoleOverrides))
                .thenComparing(WarDeploymentPolicy.Candidate::unitId));
        return ordered;
    }

    /**
     * Produces a pseudo-random key that is biased by the unit's selection weight from its
     * effective role, built-in role and tier.
     */
    private static long weightedKey(WarDeploymentPolicy.Candidate candidate, long seed, WarTuning tuning,
                                    List<? extends String> tacticalRoleOverrides) {
        UnitTacticalRole effectiveRole = UnitTacticalRoleResolver.effectiveRole(candidate.unitId(), tacticalRoleOverrides);
        UnitTacticalRole builtInRole = SporeUnitCatalog.builtInTacticalRoleFor(candidate.unitId());
        WarMilitaryTier tier = WarUnitTierCatalog.tierFor(candidate.unitId(), tuning);
        int weight = WarTacticalRolePolicy.selectionWeight(effectiveRole, builtInRole, tier);
        // Deterministic hash of seed and unit id; dividing by weight moves heavier units forward.
        long mixed = seed ^ (candidate.unitId().hashCode() * -7046029254386353131L);
        // Two xor-shift and multiply rounds spread the combined bits so that similar ids still
        // give unrelated keys.
        mixed ^= mixed >>> 33;
        mixed *= -49064778989728563L;
        mixed ^= mixed >>> 33;
        // Clearing the sign bit keeps the key non-negative before dividing. For example, a raw
        // value of 1000 with weight 4 gives 250 and sorts ahead of a weight-1 unit whose raw value
        // is 900.
        long positive = mixed & Long.MAX_VALUE;
        return positive / weight;
    }

    /**
     * Ignores null facts. After appending, it trims from the head until at most MAX_FACTS remain.
     */
    private static void publishGroundedFact(DeploymentFact fact) {
        if (fact == null) {
            return;
        }
        GROUNDED_FACTS.addLast(fact);
        while (GROUNDED_FACTS.size() > MAX_FACTS) {
            GROUNDED_FACTS.removeFirst();
        }
    }

    /**
     * Returns a snapshot copy, so callers never see later additions or removals.
     */
    public static List<DeploymentFact> groundedFacts() {
        return List.copyOf(GROUNDED_FACTS);
    }

    /**
     * Empties the shared queue for every caller.
     */
    static void clearFacts() {
        GROUNDED_FACTS.clear();
    }
}
