package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Deploys calamities for a mind. An explicit request (a calamity the player asked for) summons
 * exactly that calamity and charges its price to the exact mind. Every autonomous deployment
 * instead starts a managed reconstructor womb, which grows a calamity on the mind's budget.
 */
public final class CalamityDeploymentService {
    private static final String WOMB_ID = "spore:reconstructor";

    private CalamityDeploymentService() {
    }

    /** True for the calamity-tier ids of the unit catalogue (aliases allowed); null gives false. */
    public static boolean isKnownCalamityId(String unitId) {
        return SporeUnitCatalog.isCalamity(unitId);
    }

    /** PERSONAL waits for the personal cooldown, WAR for the war one; any other purpose is refused. */
    public static boolean cooldownReady(DeploymentPurpose purpose, long now, long personalCooldownUntil,
            long warCooldownUntil) {
        if (purpose == DeploymentPurpose.PERSONAL) return now >= personalCooldownUntil;
        if (purpose == DeploymentPurpose.WAR) return now >= warCooldownUntil;
        return false;
    }

    /** The server-side deployment itself. */
    public static final class Runtime {
        private Runtime() {
        }

        /** success, the deployed id (the calamity or "spore:reconstructor"), the nutrients charged and the unit. */
        public record Result(boolean success, String unitId, int cost, Mob unit) {
            public static Result none() {
                return new Result(false, "", 0, null);
            }
        }

        /**
         * Read-only check that a WAR deployment of unitId could start now: a known calamity, both
         * positions loaded, the campaign phase and the mind's nutrients at tier 5, and a managed
         * womb the mind may start (no womb yet, war cooldown over, funds).
         */
        public static boolean canDeployWar(ServerLevel level, UUID sourceMindId, String unitId, Vec3 sourcePos,
                Vec3 objectivePos, WarPhase phase, WarTuning tuning) {
            return level != null && sourceMindId != null && isKnownCalamityId(unitId)
                    && loaded(level, sourcePos) && loaded(level, objectivePos)
                    && warTierReady(level, sourceMindId, phase, tuning)
                    && CalamityCultivationRuntime.canStartManaged(level, sourceMindId, DeploymentPurpose.WAR);
        }

        /** An autonomous deployment: the same as the explicitRequest form with false. */
        public static Result deploy(DeploymentPurpose purpose, ServerLevel level, ServerPlayer player, UUID mindId,
                Entity sourceMind, LivingEntity target, String unitId, Vec3 position, boolean allowOverdraft,
                WarPhase phase, WarTuning tuning) {
            return deploy(purpose, level, player, mindId, sourceMind, target, unitId, position, allowOverdraft,
                    phase, tuning, false);
        }

        /**
         * With explicitRequest, summons unitId at position, charges it to mindId (the balance may go
         * down to -MAX_OVERDRAFT_POINTS when allowOverdraft), makes it the player's helper, sets
         * the target and starts the purpose's cooldown. Without it, cultivates instead: a managed
         * reconstructor womb starts at the source mind (the womb transaction charges the startup
         * cost and starts the cooldown). WAR needs tier 5 from phase and nutrients either way.
         * Anything refused gives Result.none() and charges nothing.
         */
        public static Result deploy(DeploymentPurpose purpose, ServerLevel level, ServerPlayer player, UUID mindId,
                Entity sourceMind, LivingEntity target, String unitId, Vec3 position, boolean allowOverdraft,
                WarPhase phase, WarTuning tuning, boolean explicitRequest) {
            if (purpose == null || level == null || mindId == null || position == null || !isKnownCalamityId(unitId)
                    || (purpose == DeploymentPurpose.WAR && !warTierReady(level, mindId, phase, tuning))) {
                return Result.none();
            }
            float yaw = sourceMind != null ? sourceMind.m_146908_() : player != null ? player.m_146908_() : 0.0F;
            return explicitRequest
                    ? summon(purpose, level, player, mindId, target, SporeUnitCatalog.canonicalizeId(unitId), position,
                            yaw, allowOverdraft)
                    : cultivate(purpose, level, mindId,
                            sourceMind != null && sourceMind.m_9236_() == level ? sourceMind.m_20182_() : position, yaw);
        }

        private static Result summon(DeploymentPurpose purpose, ServerLevel level, ServerPlayer player, UUID mindId,
                LivingEntity target, String unitId, Vec3 position, float yaw, boolean allowOverdraft) {
            HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
            long now = level.m_46467_();
            if (!cooldownReady(purpose, now, hive.getCalamityCooldownUntil(mindId),
                    hive.getWarCalamityCooldownUntil(mindId))) {
                return Result.none();
            }
            Mob unit = create(level, unitId);
            if (unit == null) {
                return Result.none();
            }
            // The calamity costs the cultivation base price on top of its own unit price.
            int cost = (int) Math.min(Integer.MAX_VALUE,
                    (long) Math.max(0, HiveConfig.COST_CALAMITY_BASE.get()) + UnitNutrientCostService.cost(unitId));
            if (!debit(hive, mindId, cost, allowOverdraft)) {
                unit.m_146870_();
                return Result.none();
            }
            unit.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, yaw, 0.0F);
            MindAffiliationManager.markDeployed(unit, mindId);
            if (player != null) {
                MindIdentityManager.markHelperForMind(unit, mindId, player.m_20148_());
            }
            if (target != null) {
                unit.m_6710_(target);
            }
            if (!level.m_7967_(unit)) {
                hive.setMindInfectionPoints(mindId,
                        (int) Math.min(Integer.MAX_VALUE, (long) hive.getMindInfectionPoints(mindId) + cost));
                unit.m_146870_();
                return Result.none();
            }
            if (purpose == DeploymentPurpose.WAR) {
                hive.setWarCalamityCooldownUntil(mindId, now + HiveConfig.WAR_CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L);
            } else {
                hive.setCalamityCooldownUntil(mindId, now + HiveConfig.CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L);
            }
            return new Result(true, unitId, cost, unit);
        }

        private static Result cultivate(DeploymentPurpose purpose, ServerLevel level, UUID mindId, Vec3 at, float yaw) {
            Mob womb = create(level, WOMB_ID);
            if (womb == null) {
                return Result.none();
            }
            womb.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, yaw, 0.0F);
            if (!CalamityCultivationRuntime.insertManaged(level, mindId, womb, purpose)) {
                womb.m_146870_();
                return Result.none();
            }
            return new Result(true, WOMB_ID, Math.max(0, HiveConfig.COST_CALAMITY_BASE.get()), womb);
        }

        /** Without overdraft the balance must cover the cost; with it, it may fall to -MAX_OVERDRAFT_POINTS. */
        private static boolean debit(HiveWorldData hive, UUID mindId, int cost, boolean allowOverdraft) {
            if (!allowOverdraft) {
                return hive.tryDeductMindInfectionPoints(mindId, cost);
            }
            int points = hive.getMindInfectionPoints(mindId);
            if ((long) points - cost < -HiveConfig.MAX_OVERDRAFT_POINTS.get()) {
                return false;
            }
            hive.setMindInfectionPoints(mindId, points - cost);
            return true;
        }

        private static boolean warTierReady(ServerLevel level, UUID mindId, WarPhase phase, WarTuning tuning) {
            int nutrients = HiveWorldData.get(level.m_7654_().m_129783_()).getMindInfectionPoints(mindId);
            return WarMilitaryTierRules.effectiveTier(phase, nutrients, tuning) == WarMilitaryTier.TIER_5;
        }

        private static boolean loaded(ServerLevel level, Vec3 position) {
            return position != null && level.m_46805_(BlockPos.m_274446_(position));
        }

        private static Mob create(ServerLevel level, String id) {
            ResourceLocation location = ResourceLocation.m_135820_(id);
            if (location == null || !BuiltInRegistries.f_256780_.m_7804_(location)) return null;
            Entity entity = BuiltInRegistries.f_256780_.m_7745_(location).m_20615_(level);
            return entity instanceof Mob mob ? mob : null;
        }
    }
}
