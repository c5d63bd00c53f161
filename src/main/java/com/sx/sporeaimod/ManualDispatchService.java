/*
 * Checks and starts player-ordered raids against a rival mind's core, then drives their deployment
 * each tick. `requestDetailed` runs an ordered chain of checks, each with its own denial key, and
 * test-probes candidate units for cost and a landing spot. Only then does it register a
 * `WarCoreRaidRecord` in the `DEPLOYING` phase. `tick` re-checks the same legality, cancels and
 * retires members when the raid becomes invalid, and refreshes member objectives. On its deploy
 * cadence it lands units one at a time, deducting nutrients and rolling back on failure, until the
 * requested count is reached. `options` and `landing` are shared by both paths, so candidate
 * ordering and landing rules stay the same between the probe and the real deployment.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ManualDispatchService {
	private ManualDispatchService() {
	}

	public static boolean request(ServerPlayer player, String mode, int count, BlockPos destination, Mob target) {
		return requestDetailed(player, mode, count, destination, target).accepted();
	}

	/**
	 * The first failing check decides the result. Nothing is written to world state before
	 * `startWarCoreRaid`; the only side effect of a denial is a probe unit that is created and
	 * removed again.
	 */
	public static WarDispatchResult requestDetailed(ServerPlayer player, String mode, int count,
			BlockPos destination, Mob target) {
		if (player == null || !player.f_8924_.m_18695_() || target == null
				|| destination == null || !("new".equals(mode) || "existing".equals(mode)))
			return WarDispatchResult.denied("invalid");
		var context = WarCommandServerGateway.context(player);
		var actor = context.actor();
		if (actor == null || actor.sourceMindId() == null)
			return WarDispatchResult.denied("not_connected");
		if (!actor.sourceLive() || actor.sourceArchived())
			return WarDispatchResult.denied("source_unavailable");
		// Non-operators may only dispatch if they are the actor's favored player.
		if (!actor.operator() && !player.m_20148_().equals(actor.favoredPlayerId()))
			return WarDispatchResult.denied("authority");

		MinecraftServer server = player.f_8924_;
		ServerLevel level = player.m_284548_();
		MultiMindWorldData state = MultiMindWorldData.get(server.m_129783_());
		HiveWorldData hive = HiveWorldData.get(server.m_129783_());
		UUID source = actor.sourceMindId();
		UUID rival = MindAffiliationManager.getAffiliatedMindId(target);
		WarCoreRaidConfig.Settings settings = WarCoreRaidConfig.snapshot();
		long now = server.m_129783_().m_46467_();
		if (!settings.enabled())
			return WarDispatchResult.denied("disabled");
		if (count < 1 || count > settings.maxUnits())
			return WarDispatchResult.denied("count", count, settings.maxUnits());
		if (rival == null)
			return WarDispatchResult.denied("owner");
		if (rival.equals(source))
			return WarDispatchResult.denied("friendly");
		if (target.m_9236_() != level)
			return WarDispatchResult.denied("dimension");
		if (!target.m_6084_() || !HiveBrain.isSporeEntity(target))
			return WarDispatchResult.denied("target");
		// This is a squared distance: 4096 is 64², so the target must be within 64 blocks of the
		// destination's center. The reported value is rounded up, e.g. a squared distance of 5000
		// reports 71 against a limit of 64.
		double distance = target.m_20238_(Vec3.m_82539_(destination));
		if (distance > 4096)
			return WarDispatchResult.denied("distance", (int) Math.ceil(Math.sqrt(distance)), 64);
		if (!WarCoreRaidService.loadedBox(level, new AABB(destination).m_82400_(4)))
			return WarDispatchResult.denied("unloaded");
		if (!WarCoreRaidService.live(hive, state, source) || !WarCoreRaidService.live(hive, state, rival))
			return WarDispatchResult.denied("lifecycle");
		if (!WarCoreRaidService.conflict(state, source, rival))
			return WarDispatchResult.denied("peace");
		if (WarCoreRaidService.protectedPair(hive, state, source, rival, now))
			return WarDispatchResult.denied("protection");
		if (state.getWarCampaign(source, rival) == null)
			return WarDispatchResult.denied("campaign");
		int army = WarCoreRaidService.loadedArmy(level, source, destination);
		int cap = HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.get();
		if (army >= cap)
			return WarDispatchResult.denied("army", army, cap);
		WarDispatchResult availability = WarDispatchFeedback.availability(state, source, now, settings.maxConcurrent());
		if (!availability.accepted())
			return availability;
		// Any positive balance passes here; the per-unit cost is checked in the probe loop below.
		if (hive.getMindInfectionPoints(source) <= 0)
			return WarDispatchResult.denied("nutrients", hive.getMindInfectionPoints(source), 1);
		UUID id = UUID.randomUUID();
		WarCoreRaidRecord task = new WarCoreRaidRecord(id, source, rival,
				WarStrategyFactRules.campaignIdFor(source, rival), level.m_46472_().m_135782_().toString(),
				destination.m_121878_(), now, now + 2400, now + settings.cooldownTicks(),
				WarCoreRaidRules.Phase.DEPLOYING, id, target.m_20148_(), now, List.of(), 0, false)
				.withDispatch(mode, count);
		List<Option> options = options(level, state, hive, task);
		if (options.isEmpty())
			return WarDispatchResult.denied(mode.equals("existing") ? "no_troops" : "roster");
		// Probe candidates until one is both affordable and has a valid landing spot
		boolean affordable = false;
		boolean landed = false;
		int cheapest = Integer.MAX_VALUE;
		for (Option option : options) {
			Mob unit = option.existing() == null
					? WarCoreRaidLandingRuntime.create(level, option.capability().unitId())
					: option.existing();
			if (unit == null)
				continue;
			cheapest = Math.min(cheapest, option.capability().cost());
			// `affordable` accumulates across options, while `landed` is overwritten each pass;
			// because the loop breaks as soon as it is true, it ends true only if some affordable
			// option found a spot. Example: with 5 points and costs 8 then 3, the first option is
			// unaffordable, and the second is affordable and decides `landed`.
			affordable |= option.capability().cost() <= hive.getMindInfectionPoints(source);
			landed = option.capability().cost() <= hive.getMindInfectionPoints(source)
					&& landing(level, unit, destination, option.capability().underwaterCombat()) != null;
			if (option.existing() == null)
				unit.m_146870_();
			if (landed)
				break;
		}
		if (!affordable)
			return WarDispatchResult.denied("nutrients", hive.getMindInfectionPoints(source),
					cheapest == Integer.MAX_VALUE ? 1 : cheapest);
		if (!landed)
			return WarDispatchResult.denied("landing");
		// The state can still refuse the raid, for example under the concurrency limit passed in,
		// which yields "state".
		return state.startWarCoreRaid(task, now, settings.maxConcurrent()) ? WarDispatchResult.success()
				: WarDispatchResult.denied("state");
	}

	/**
	 * A null `existing` means a new unit of `capability.unitId()` is created; otherwise the given
	 * loaded mob is moved.
	 */
	private record Option(WarCoreRaidTerrainRules.Capability capability, Mob existing) {
	}

	/**
	 * In "existing" mode, only living, source-affiliated mobs are eligible, and they must not
	 * already be in this raid, not carry the helper tag or detachment marker, not be busy in
	 * another raid, and be at most 2 wide and 4 tall. Results are sorted by adjusted assault
	 * value, highest first, then by unit id, then by UUID, with new units using the zero UUID, so
	 * the order is deterministic.
	 */
	private static List<Option> options(ServerLevel level, MultiMindWorldData state, HiveWorldData hive,
			WarCoreRaidRecord task) {
		List<Option> result = new ArrayList<>();
		if (task.dispatchMode().equals("new"))
			for (var c : WarCoreRaidLandingRuntime.candidates(level, state, hive, task))
				result.add(new Option(c, null));
		else
			for (Entity entity : level.m_8583_())
				if (entity instanceof Mob unit && unit.m_6084_()
						&& task.sourceMindId().equals(MindAffiliationManager.getAffiliatedMindId(unit))
						&& !task.members().contains(unit.m_20148_()) && !unit.m_20159_()
						&& !unit.m_20160_() && !unit.m_21523_()
						&& !WarRepatriationRuntime.isReturning(unit)
						&& (!unit.m_19880_().contains("spore_helper")
								&& !unit.getPersistentData().m_128403_("spore_ai_war_detachment"))
						&& !busy(unit, state, level.m_7654_().m_129783_().m_46467_())
						&& unit.m_20205_() <= 2 && unit.m_20206_() <= 4) {
					String id = BuiltInRegistries.f_256780_.m_7981_(unit.m_6095_()).toString();
					// Units without a raid combat class or with a non-positive cost are never
					// offered.
					if (SporeUnitCatalog.raidCombatClass(id).isEmpty())
						continue;
					int base = UnitNutrientCostService.cost(id);
					if (base <= 0)
						continue;
					// Redeploying an existing unit costs a quarter of its base price
					var capability = WarCoreRaidCapabilityCatalog.describe(unit,
							Math.max(1, (int) Math.ceil(base * 0.25)));
					if (capability.verified())
						result.add(new Option(capability, unit));
				}
		result.sort(Comparator.comparingDouble((Option o) -> -adjusted(o.capability(), task, level))
				.thenComparing(o -> o.capability().unitId())
				.thenComparing(o -> o.existing() == null ? new UUID(0, 0) : o.existing().m_20148_()));
		return result;
	}

	/**
	 * A unit is busy only while the raid named in its tag exists, is not cancelled and has not
	 * passed its deadline; a stale tag from a finished raid does not block it.
	 */
	private static boolean busy(Mob unit, MultiMindWorldData state, long now) {
		CompoundTag tag = unit.getPersistentData();
		if (!tag.m_128403_("spore_ai_core_raid_member"))
			return false;
		UUID taskId = tag.m_128342_("spore_ai_core_raid_member");
		return state.getWarCoreRaids().stream().anyMatch(r -> r.taskId().equals(taskId)
				&& r.phase() != WarCoreRaidRules.Phase.CANCELLED && now < r.deadline());
	}

	/**
	 * Counts only members that are currently loaded and share this unit id. For example, an
	 * assault value of 10 with two copies already present gives 10 / 1.7 ≈ 5.88.
	 */
	private static double adjusted(WarCoreRaidTerrainRules.Capability c, WarCoreRaidRecord task, ServerLevel level) {
		long copies = task.members().stream().map(level::m_8791_).filter(Objects::nonNull)
				.filter(e -> BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString().equals(c.unitId()))
				.count();
		// Diminish the value of unit types already present in the squad
		return c.assaultValue() / (1 + copies * 0.35);
	}

	private static Vec3 landing(ServerLevel level, Mob unit, BlockPos destination, boolean water) {
		return landing(level, unit, destination, water, null);
	}

	/**
	 * Tries the offsets in the order `WarCoreRaidLandingOffsets` returns them and gives back the
	 * first point that passes every check, or null. The test box is the unit's own box shifted by
	 * the gap between its position and the candidate point, so the unit does not have to be there
	 * yet.
	 */
	static Vec3 landing(ServerLevel level, Mob unit, BlockPos destination, boolean water, Mob target) {
		for (var offset : WarCoreRaidLandingOffsets.forTarget(target != null)) {
			BlockPos pos = destination.m_7918_(offset.x(), offset.y(), offset.z());
			Vec3 point = Vec3.m_82539_(pos);
			AABB box = unit.m_20191_().m_82383_(point.m_82546_(unit.m_20182_()));
			if (!WarCoreRaidService.loadedBox(level, box.m_82400_(1)) || !level.m_45756_(unit, box))
				continue;
			boolean wet = level.m_6425_(pos).m_205070_(FluidTags.f_13131_);
			// Liquid is only tolerated for underwater units standing in plain water
			if (level.m_46855_(box) && (!water || !wet || level.m_45556_(box)
					.anyMatch(b -> !b.m_60819_().m_76178_() && !b.m_60819_().m_205070_(FluidTags.f_13131_))))
				continue;
			BlockState below = level.m_8055_(pos.m_7495_());
			// A dry spot needs a block below that is sturdy on its top face, and that block must
			// not be one of three excluded blocks; any spot, wet or dry, fails if its box contains
			// one of three other blocks.
			if ((!wet && (!below.m_60783_(level, pos.m_7495_(), Direction.UP)
					|| below.m_60713_(Blocks.f_50450_) || below.m_60713_(Blocks.f_50128_)
					|| below.m_60713_(Blocks.f_50683_)))
					|| level.m_45556_(box).anyMatch(b -> b.m_60713_(Blocks.f_50083_)
							|| b.m_60713_(Blocks.f_50084_) || b.m_60713_(Blocks.f_152499_)))
				continue;
			// Any living entity within a quarter block of the box rejects the spot.
			if (!level.m_6249_(unit, box.m_82400_(0.25), e -> e.m_6084_()).isEmpty())
				continue;
			if (target != null) {
				var sight = new AABB(point.m_82520_(0, unit.m_20192_(), 0), target.m_146892_()).m_82400_(0.01);
				if (!WarCoreRaidService.loadedBox(level, sight))
					continue;
			}
			// With a target, the spot must be within 5 blocks (25 squared) of it, and the ray from
			// the unit's eye height to the target's eyes must hit no block collider.
			if (target != null && (point.m_82557_(target.m_20182_()) > 25
					|| level.m_45547_(new ClipContext(point.m_82520_(0, unit.m_20192_(), 0), target.m_146892_(),
					ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, unit)).m_6662_() != HitResult.Type.MISS))
				continue;
			return point;
		}
		return null;
	}

	/**
	 * The dimension is rebuilt from the stored string; if that level is not present, the raid is
	 * cancelled outright.
	 */
	static void tick(MinecraftServer server, WarCoreRaidRecord initial, long now) {
		MultiMindWorldData state = MultiMindWorldData.get(server.m_129783_());
		HiveWorldData hive = HiveWorldData.get(server.m_129783_());
		ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
				ResourceLocation.parse(initial.dimension())));
		if (level == null) {
			state.cancelWarCoreRaidTask(initial.taskId(), WarCoreRaidEndReason.LIFECYCLE_CHANGED);
			return;
		}
		WarCoreRaidRecord task = initial;
		Entity entity = level.m_8791_(task.coreId());
		boolean legal = WarCoreRaidService.live(hive, state, task.sourceMindId())
				&& WarCoreRaidService.live(hive, state, task.targetMindId())
				&& WarCoreRaidService.conflict(state, task.sourceMindId(), task.targetMindId())
				&& !WarCoreRaidService.protectedPair(hive, state, task.sourceMindId(), task.targetMindId(), now)
				&& state.getWarCampaignById(task.campaignId()) != null;
		// A core that is not loaded (`entity` null) does not end the raid; it only stops the work
		// below at the next check.
		if (task.phase() == WarCoreRaidRules.Phase.CANCELLED || now >= task.deadline() || !legal
				|| (entity != null && (!entity.m_6084_() || !task.targetMindId()
						.equals(MindAffiliationManager.getAffiliatedMindId(entity))))) {
			// A record that is already cancelled is not cancelled again, but its stored reason is
			// still reported and its members are still retired.
			if (task.phase() != WarCoreRaidRules.Phase.CANCELLED)
				state.cancelWarCoreRaidTask(task.taskId(),
						now >= task.deadline() ? WarCoreRaidEndReason.TIMED_OUT
								: WarCoreRaidEndReason.LIFECYCLE_CHANGED);
			WarDispatchFeedback.ended(level, task,
					task.phase() == WarCoreRaidRules.Phase.CANCELLED ? task.endReason()
							: now >= task.deadline() ? WarCoreRaidEndReason.TIMED_OUT
									: WarCoreRaidEndReason.LIFECYCLE_CHANGED);
			for (UUID id : task.members())
				if (level.m_8791_(id) instanceof Mob unit)
					WarCoreRaidLandingRuntime.retireMember(unit, state, task.taskId(), task.sourceMindId(),
							task.targetMindId());
			return;
		}
		if (!(entity instanceof Mob target))
			return;
		// Objectives are re-issued every 10 ticks counted from `startedAt`, and only to loaded
		// members still affiliated with the source that are not returning home.
		for (UUID id : task.members())
			if (level.m_8791_(id) instanceof Mob unit && unit.m_6084_()
					&& task.sourceMindId().equals(MindAffiliationManager.getAffiliatedMindId(unit))
					&& !WarRepatriationRuntime.isReturning(unit)
					&& (now - task.startedAt()) % 10 == 0) {
				WarCombatObjectiveRuntime.apply(unit,
						new WarCombatObjectiveRuntime.Objective(target, target.m_20182_()));
			}
		// Deployment runs only every 20 ticks, and only while the task is active.
		if (!task.active() || (now - task.startedAt()) % 20 != 0)
			return;
		WarCoreRaidConfig.Settings settings = WarCoreRaidConfig.snapshot();
		BlockPos destination = BlockPos.m_122022_(task.knownPosition());
		// Each pass lands at most one unit. `options` is rebuilt on every pass because `task`
		// changes after each arrival, which affects both member exclusion and the diminishing
		// sort.
		for (int n = 0; n < settings.maxBatch() && task.members().size() < task.requestedUnits()
				&& WarCoreRaidService.loadedArmy(level, task.sourceMindId(), destination) < HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT
						.get();
				n++) {
			boolean arrived = false;
			boolean affordable = false;
			boolean landed = false;
			for (Option option : options(level, state, hive, task)) {
				int cost = option.capability().cost();
				if (cost > hive.getMindInfectionPoints(task.sourceMindId()))
					continue;
				affordable = true;
				Mob unit = option.existing() == null
						? WarCoreRaidLandingRuntime.create(level, option.capability().unitId())
						: option.existing();
				if (unit == null)
					continue;
				Vec3 point = landing(level, unit, destination, option.capability().underwaterCombat());
				if (point == null) {
					if (option.existing() == null)
						unit.m_146870_();
					continue;
				}
				landed = true;
				// If the deduction fails after a spot was found, the search stops; with options
				// present and `affordable` set, the end reason becomes `SPAWN_REJECTED`.
				if (!hive.tryDeductMindInfectionPoints(task.sourceMindId(), cost)) {
					if (option.existing() == null)
						unit.m_146870_();
					break;
				}
				// The starting position is kept so an existing unit can be moved back if the
				// arrival fails.
				Vec3 original = unit.m_20182_();
				boolean success = false;
				try {
					if (option.existing() == null) {
						MindAffiliationManager.markDeployed(unit, task.sourceMindId());
						unit.m_6027_(point.f_82479_, point.f_82480_, point.f_82481_);
						unit.m_21530_();
						success = level.m_7967_(unit);
					} else {
						unit.m_6021_(point.f_82479_, point.f_82480_, point.f_82481_);
						// An existing unit counts as arrived only if it ended within 0.1 blocks
						// (0.01 squared) of the point and is still alive.
						success = unit.m_20182_().m_82557_(point) < 0.01 && unit.m_6084_();
					}
					WarCoreRaidRecord next = WarCoreRaidDeploymentRules.receipt(task, unit.m_20148_(), cost, success);
					// `receipt` returning the same record, or the state refusing the update, is
					// treated as failure and triggers the rollback.
					success = success && next != task && state.updateWarCoreRaid(task, next);
					if (success) {
						unit.m_21573_().m_26573_();
						unit.f_19789_ = 0;
						unit.getPersistentData().m_128362_("spore_ai_core_raid_member", task.taskId());
						unit.getPersistentData().m_128362_("spore_ai_core_raid_source", task.sourceMindId());
						unit.getPersistentData().m_128362_("spore_ai_core_raid_target", task.targetMindId());
						task = next;
						arrived = true;
						WarCombatObjectiveRuntime.apply(unit,
							new WarCombatObjectiveRuntime.Objective(target, target.m_20182_()));
					}
				} catch (RuntimeException failure) {
					LogUtils.getLogger().warn("Manual dispatch arrival failed for task {}", task.taskId(), failure);
				} finally {
					// Roll back the unit and refund the deducted nutrients on any failure
					if (!success) {
						if (option.existing() == null)
							unit.m_146870_();
						else
							unit.m_6021_(original.f_82479_, original.f_82480_, original.f_82481_);
						// The refund is added as a long and capped at `Integer.MAX_VALUE`, so it
						// cannot overflow.
						hive.setMindInfectionPoints(task.sourceMindId(),
								(int) Math.min(Integer.MAX_VALUE,
										(long) hive.getMindInfectionPoints(task.sourceMindId()) + cost));
					}
				}
				if (arrived)
					break;
			}
			if (arrived)
				continue;
			// The end reason is picked in order: no options at all, then nothing affordable, then
			// no landing spot, otherwise `SPAWN_REJECTED`.
			var reason = options(level, state, hive, task).isEmpty() ? WarCoreRaidEndReason.NO_SUITABLE_SQUAD
					: !affordable ? WarCoreRaidEndReason.INSUFFICIENT_NUTRIENTS
					: !landed ? WarCoreRaidEndReason.LANDING_BLOCKED : WarCoreRaidEndReason.SPAWN_REJECTED;
			state.cancelWarCoreRaidTask(task.taskId(), reason);
			WarDispatchFeedback.ended(level, task, reason);
			break;
		}
		// The raid moves to `COMPLETE` only when the member count exactly equals the requested
		// units.
		if (task.members().size() == task.requestedUnits())
			state.updateWarCoreRaid(task, WarCoreRaidLandingRuntime.phase(task, WarCoreRaidRules.Phase.COMPLETE));
	}
}
