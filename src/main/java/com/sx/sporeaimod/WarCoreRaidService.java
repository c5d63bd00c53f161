/*
 * Starts, polices and advances core raids, in which one mind (the source) sends a single scout mob
 * to find a rival mind's core (the target). Player requests and autonomous requests both pass
 * through prepare, which runs every refusal check and either returns a Prepared bundle or reports
 * a denial through a consumer. startDetailed then builds the scout, places it, charges for it,
 * inserts it and stores a SCOUTING record. Each end-of-tick pass walks the stored raid records: it
 * ends records whose conditions lapsed, periodically scans around a scout for the core, and hands
 * LOCATED and DEPLOYING records to WarCoreRaidLandingRuntime. Entity join and leave handlers keep
 * tagged scouts and raid members consistent with those records, and two static UUID sets are
 * shared between these paths.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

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
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "spore_ai")
public final class WarCoreRaidService {
    /**
     * Source minds with a start in progress. add returning false turns a second concurrent start
     * for the same source into "pending" or false, and every add is paired with a remove in a
     * finally block so a thrown exception cannot leave the source stuck.
     */
    private static final Set<UUID> STARTING = new HashSet<>();
    /**
     * Scout UUIDs for the duration of their own level insertion in startDetailed. The raid record
     * is stored only after insertion, so without this set onScoutJoin would find no matching
     * record and cancel the join.
     */
    private static final Set<UUID> INSERTING_SCOUTS = new HashSet<>();
    /**
     * Persistent-data key written on each scout, recording whether it was placed around a core
     * position seen directly (precise) rather than a reported point or observation.
     */
    static final String PRECISE_SCOUT = "spore_ai_raid_precise_scout";

    /**
     * Where a scout should land: a dimension id string, a center block and a precise flag. The
     * flag is true only when requestDetailed finds the live core itself in the player's level.
     */
    private record SearchRegion(String dimension, BlockPos center, boolean precise) {
        /**
         * Non-precise form, used for player-supplied points and for positions taken from
         * observation records.
         */
        private SearchRegion(String dimension, BlockPos center) {
            this(dimension, center, false);
        }
    }

    /**
     * Everything a successful prepare worked out, so startDetailed can reuse the level, region,
     * settings snapshot and facts rather than recomputing them.
     */
    private record Prepared(ServerLevel level, SearchRegion region, WarCoreRaidConfig.Settings settings,
            WarCoreRaidRules.StartFacts facts) {
    }

    private WarCoreRaidService() {
    }

    /**
     * Clears the start guard and the runtime caches when a server starts, so entries from an
     * earlier server run in the same JVM do not carry over.
     */
    @SubscribeEvent
    public static void started(ServerStartedEvent event) {
        STARTING.clear();
        WarDispatchFeedback.clear();
        WarCoreRaidLandingRuntime.clear();
        WarCoreRaidAutonomy.clear();
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Acting only in the END phase means tick runs once per server tick rather than once for
        // each phase.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        tick(event.getServer());
    }

    /**
     * Without a point, requestDetailed looks for the target core in the player's level and
     * otherwise falls back to observations.
     */
    public static boolean request(ServerPlayer player, UUID target) {
        return request(player, target, null);
    }

    public static boolean request(ServerPlayer player, UUID target, WarCoreRaidCoordinates.Point point) {
        return requestDetailed(player, target, point).accepted();
    }

    /**
     * Checks run in a fixed order and the first failure names the denial: bad input, no connected
     * mind, source not live or archived, missing authority, then a start already pending for this
     * source. The region comes from the point if one is given, else from a visible live core, else
     * stays null so prepare uses observations.
     */
    public static WarDispatchResult requestDetailed(ServerPlayer player, UUID target, WarCoreRaidCoordinates.Point point) {
        if (player == null || target == null || !player.f_8924_.m_18695_()) {
            return WarDispatchResult.denied("invalid");
        }
        WarDeclarationService.Actor actor = WarCommandServerGateway.context(player).actor();
        if (actor == null || actor.sourceMindId() == null) {
            return WarDispatchResult.denied("not_connected");
        }
        if (!actor.sourceLive() || actor.sourceArchived()) {
            return WarDispatchResult.denied("source_unavailable");
        }
        // Operators may always act; anyone else must be the actor's favored player.
        if (!actor.operator() && !player.m_20148_().equals(actor.favoredPlayerId())) {
            return WarDispatchResult.denied("authority");
        }
        UUID source = actor.sourceMindId();
        if (!STARTING.add(source)) {
            return WarDispatchResult.denied("pending");
        }
        try {
            // A supplied point is taken as lying in the player's current dimension, and prepare
            // refuses it with "dimension" when the source entity is in a different level.
            SearchRegion region = point == null ? null
                    : new SearchRegion(player.m_284548_().m_46472_().m_135782_().toString(),
                    new BlockPos(point.x(), point.y(), point.z()));
            if (point == null) {
                // The first living Mob that carries the target mind id and counts as a core gives
                // a precise region centered on that mob's block.
                for (Entity entity : player.m_284548_().m_8583_()) {
                    if (entity instanceof Mob core && core.m_6084_()
                            && target.equals(MindIdentityManager.peekMindId(core))
                            && WarCombatObjectiveRuntime.isCore(core)) {
                        region = new SearchRegion(player.m_284548_().m_46472_().m_135782_().toString(),
                                core.m_20183_(), true);
                        break;
                    }
                }
            }
            // explicit is true here, so prepare skips the autonomy readiness check and the
            // strength census.
            return startDetailed(player.f_8924_, source, target, true, player.f_8924_.m_129783_().m_46467_(), region);
        } finally {
            STARTING.remove(source);
        }
    }

    /**
     * Applies the same gate as requestDetailed but answers 0 for any refusal. Otherwise it
     * invalidates autonomy for the source at the current tick and returns how many raids were
     * cancelled; tick later cleans up CANCELLED records whose dimension is loaded.
     */
    public static int cancelOwn(ServerPlayer player) {
        if (player == null || !player.f_8924_.m_18695_()) return 0;
        WarDeclarationService.Actor actor = WarCommandServerGateway.context(player).actor();
        // Because && binds tighter than ||, the last two lines form one clause: authority fails
        // only when the actor is not an operator and the player is not the favored player.
        if (actor == null || actor.sourceMindId() == null
                || !actor.sourceLive() || actor.sourceArchived()
                || !actor.operator()
                && !player.m_20148_().equals(actor.favoredPlayerId())) return 0;
        WarCoreRaidAutonomy.invalidateSource(actor.sourceMindId(), player.f_8924_.m_129783_().m_46467_());
        return MultiMindWorldData.get(player.f_8924_.m_129783_()).cancelWarCoreRaidsStartedBy(actor.sourceMindId());
    }

    /**
     * Autonomous starts pass no region, so prepare can only use a recent core observation.
     * Readiness is checked here before the guard is taken and again inside prepare.
     */
    public static boolean requestAutonomous(MinecraftServer server, UUID source, UUID target, long decisionTick) {
        if (!WarCoreRaidAutonomy.ready(server, source, target, decisionTick) || !STARTING.add(source)) {
            return false;
        }
        try {
            return start(server, source, target, false, decisionTick);
        } finally {
            STARTING.remove(source);
        }
    }

    /**
     * A dry run of the autonomous path. It discards the denial reason, does not take the start
     * guard, and creates no scout, charge or record.
     */
    public static boolean canOfferAutonomous(MinecraftServer server, UUID source, UUID target, long decisionTick) {
        return server != null && server.m_18695_() && source != null && target != null
                && prepare(server, source, target, false, decisionTick) != null;
    }

    private static Prepared prepare(MinecraftServer server, UUID source, UUID target, boolean explicit, long decisionTick) {
        return prepare(server, source, target, explicit, decisionTick, null);
    }

    // 返回 null 表示被拒绝；此重载丢弃拒绝原因。
    private static Prepared prepare(MinecraftServer server, UUID source, UUID target, boolean explicit,
            long decisionTick, SearchRegion supplied) {
        return prepare(server, source, target, explicit, decisionTick, supplied, ignored -> {
        });
    }

    /**
     * Sends the denial to the consumer and returns null, so each check in prepare can end with a
     * single return statement.
     */
    private static Prepared rejected(Consumer<WarDispatchResult> rejected, String reason, Object... args) {
        rejected.accept(WarDispatchResult.denied(reason, args));
        return null;
    }

    /**
     * Returns null on refusal after sending exactly one denial to rejected, or a Prepared value
     * when every check passes. It reads world data but changes nothing, which is what lets
     * canOfferAutonomous call it safely.
     */
    private static Prepared prepare(MinecraftServer server, UUID source, UUID target, boolean explicit,
            long decisionTick, SearchRegion supplied, Consumer<WarDispatchResult> rejected) {
        MultiMindWorldData state = MultiMindWorldData.get(server.m_129783_());
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        long now = server.m_129783_().m_46467_();
        Entity own = MindIdentityManager.findMindEntity(server, source);
        // 源实体未加载、已死亡或不在服务端世界时拒绝。
        if (own == null || !own.m_6084_() || !(own.m_9236_() instanceof ServerLevel level)) {
            return rejected(rejected, "source_unloaded");
        }
        // 未提供区域时，选用同维度内最近 2400 tick 的最新核心观测。
        WarObservationRecord observation = supplied == null ? state.getWarObservations().stream()
                .filter(candidate -> source.equals(candidate.observerMindId())
                        && target.equals(candidate.subjectMindId())
                        && candidate.kind() == WarObservationKind.CORE
                        && candidate.dimension().equals(level.m_46472_().m_135782_().toString())
                        && now >= candidate.lastSeenTick()
                        && now - candidate.lastSeenTick() <= 2_400L)
                .max(Comparator.comparingLong(WarObservationRecord::lastSeenTick)
                        .thenComparing(WarObservationRecord::observationId)).orElse(null) : null;
        // The campaign check comes before region checks, so a pair with no campaign reports
        // "campaign" even when intelligence is also missing. The observation found above drops
        // stale or future-dated records (now 10000 keeps lastSeenTick 7600 but not 7599), and ties
        // on tick fall to the larger observationId.
        if (state.getWarCampaign(source, target) == null) return rejected(rejected, "campaign");
        // Only explicit requests may name a region; autonomous callers always pass null, and a
        // supplied region on that path counts as invalid.
        if (supplied != null && !explicit) return rejected(rejected, "invalid");
        // A supplied region wins; otherwise the chosen observation's packed position becomes a
        // non-precise center in the observation's dimension.
        SearchRegion region = supplied != null ? supplied
                : observation == null ? null : new SearchRegion(observation.dimension(),
                        BlockPos.m_122022_(observation.packedPosition()));
        if (region == null) return rejected(rejected, "intelligence");
        // The scout is spawned in the source entity's own level, so the region must be in that
        // dimension.
        if (!level.m_46472_().m_135782_().toString().equals(region.dimension())) return rejected(rejected, "dimension");
        if (level.m_151570_(region.center()) || !level.m_6857_().m_61937_(region.center())) {
            return rejected(rejected, "bounds");
        }
        if (!level.m_46805_(region.center())) return rejected(rejected, "unloaded");
        // Only the first stored record for this source is consulted. It supplies the "already
        // active" flag and the cooldown end, and 0 is used as the cooldown when there is none.
        WarCoreRaidRecord prior = state.getWarCoreRaids().stream()
                .filter(task -> source.equals(task.sourceMindId())).findFirst().orElse(null);
        // One snapshot is used for every check here and is passed on through Prepared, so a config
        // change mid-start cannot mix values.
        WarCoreRaidConfig.Settings settings = WarCoreRaidConfig.snapshot();
        WarCoreRaidRules.Tuning tuning = settings.startTuning();
        // Rechecked here so that canOfferAutonomous also respects autonomy readiness.
        if (!explicit && !WarCoreRaidAutonomy.ready(server, source, target, decisionTick)) {
            return rejected(rejected, "autonomy");
        }
        // Explicit requests skip the census and use an empty, incomplete strength snapshot, and
        // they also pass 0 as the weakness-stable ticks in the facts below.
        MindArmyStrength.Snapshot strength = explicit
                ? new MindArmyStrength.Snapshot(0, false)
                : MindArmyCensusData.get(server.m_129783_()).strength(target, state);
        // The loaded slot repeats the earlier loaded check and is therefore true here. The active
        // count covers every mind's active raids, not just this source's.
        WarCoreRaidRules.StartFacts facts = new WarCoreRaidRules.StartFacts(source, target,
            WarStrategyFactRules.campaignIdFor(source, target),
                live(hive, state, source) && live(hive, state, target), conflict(state, source, target),
                protectedPair(hive, state, source, target, now), level.m_46805_(region.center()),
                hive.getMindInfectionPoints(source), explicit, explicit, strength.complete(), strength.strength(),
                hive.getMindInfectionPoints(target),
                explicit ? 0L : tuning.weaknessStableTicks(),
                prior != null && prior.active(),
                (int) state.getWarCoreRaids().stream().filter(WarCoreRaidRecord::active).count(),
                now, prior == null ? 0L : prior.cooldownUntil());
        // Simple refusals are checked before the occupancy and rule checks, so a disabled config
        // reports "disabled" even when the pair is also at peace.
        if (!settings.enabled()) return rejected(rejected, "disabled");
        if (source.equals(target)) return rejected(rejected, "friendly");
        if (!facts.live()) return rejected(rejected, "lifecycle");
        if (!facts.conflict()) return rejected(rejected, "peace");
        if (facts.recoveryProtected()) return rejected(rejected, "protection");
        // The denial carries the current and needed amounts; 3 points against a cost of 5 gives
        // denied("nutrients", 3, 5).
        if (facts.sourceNutrients() < settings.scoutCost()) {
            return rejected(rejected, "nutrients", facts.sourceNutrients(), settings.scoutCost());
        }
        // An occupancy refusal is passed on unchanged, so the caller sees its specific reason
        // rather than a generic one.
        WarDispatchResult occupancy = WarDispatchFeedback.availability(state, source, now,
                settings.maxConcurrent());
        if (!occupancy.accepted()) {
            rejected.accept(occupancy);
            return null;
        }
        // canStart judges the combined facts against the tuning; its refusal shares the "autonomy"
        // reason.
        if (!WarCoreRaidRules.canStart(facts, tuning)) return rejected(rejected, "autonomy");
        // Reaching the cap already refuses: with a cap of 40, an army of exactly 40 gives
        // denied("army", 40, 40).
        int army = loadedArmy(level, source, region.center());
        int cap = HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.get();
        if (army >= cap) return rejected(rejected, "army", army, cap);
        return new Prepared(level, region, settings, facts);
    }

    private static boolean start(MinecraftServer server, UUID source, UUID target, boolean explicit, long decisionTick) {
        return start(server, source, target, explicit, decisionTick, null);
    }

    private static boolean start(MinecraftServer server, UUID source, UUID target, boolean explicit,
            long decisionTick, SearchRegion supplied) {
        return startDetailed(server, source, target, explicit, decisionTick, supplied).accepted();
    }

    /**
     * Steps are ordered so that only the nutrient deduction needs undoing. The scout is created,
     * tagged, placed and animated before any charge, and only failures after the deduction refund
     * points.
     */
    private static WarDispatchResult startDetailed(MinecraftServer server, UUID source, UUID target, boolean explicit,
            long decisionTick, SearchRegion supplied) {
        // A one-element array lets the lambda store the denial, since a local captured by a lambda
        // must be effectively final. "state" is reported only if prepare returns null without
        // reporting anything.
        WarDispatchResult[] failure = new WarDispatchResult[] {WarDispatchResult.denied("state")};
        Prepared prepared = prepare(server, source, target, explicit, decisionTick, supplied, result -> failure[0] = result);
        if (prepared == null) return failure[0];
        ServerLevel level = prepared.level();
        SearchRegion region = prepared.region();
        WarCoreRaidConfig.Settings settings = prepared.settings();
        WarCoreRaidRules.StartFacts facts = prepared.facts();
        WarCoreRaidRules.Tuning tuning = settings.startTuning();
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData state = MultiMindWorldData.get(server.m_129783_());
        long now = server.m_129783_().m_46467_();
        // Creates a spore:vigil entity. If the type does not produce a Mob, or produces nothing,
        // the instanceof test fails and the start is denied with "scout_type".
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(ResourceLocation.parse("spore:vigil"));
        if (!(type.m_20615_(level) instanceof Mob scout)) return WarDispatchResult.denied("scout_type");
        // A fresh id written into the scout's persistent data lets the join and leave handlers
        // match the entity back to its record.
        UUID taskId = UUID.randomUUID();
        scout.getPersistentData().m_128362_("spore_ai_core_raid_task", taskId);
        scout.getPersistentData().m_128379_(PRECISE_SCOUT, region.precise());
        // 关闭原版 AI，侦察体由本服务驱动。
        scout.m_21557_(true);
        // 防止侦察体自然消失。
        scout.m_21530_();
        // Each failure before insertion discards the scout, which has not been added to the level
        // yet.
        if (!placeScout(level, scout, region.center(), region.precise())) {
            scout.m_146870_();
            return WarDispatchResult.denied("scout_landing");
        }
        if (!WarCoreRaidScoutLifecycle.enter(scout)) {
            scout.m_146870_();
            return WarDispatchResult.denied("scout_animation");
        }
        MindAffiliationManager.markDeployed(scout, source);
        // Deduction can still fail if points were spent since prepare's check, so the scout is
        // discarded before anything is stored.
        if (!hive.tryDeductMindInfectionPoints(source, tuning.scoutCost())) {
            scout.m_146870_();
            return WarDispatchResult.denied("nutrients", hive.getMindInfectionPoints(source), tuning.scoutCost());
        }
        // Marks the scout so onScoutJoin lets it through during insertion; the finally block
        // clears the mark even if insertion throws.
        INSERTING_SCOUTS.add(scout.m_20148_());
        boolean inserted;
        try {
            inserted = level.m_7967_(scout);
        } finally {
            INSERTING_SCOUTS.remove(scout.m_20148_());
        }
        // Timings are offsets from now: with now 1000, lifetime 6000 and cooldown 12000, the
        // deadline is 7000 and cooldownUntil is 13000. The record starts in SCOUTING with no core,
        // no members, the charged cost and announced false.
        WarCoreRaidRecord record = new WarCoreRaidRecord(taskId, source, target, facts.campaign(),
                region.dimension(), region.center().m_121878_(), now, now + settings.lifetimeTicks(),
                now + settings.cooldownTicks(), WarCoreRaidRules.Phase.SCOUTING, scout.m_20148_(),
                null, 0L, List.of(), tuning.scoutCost(), false);
        // Storing can still be refused, for example by the concurrency limit; that case reports
        // "state", while a failed insertion reports "spawn".
        if (inserted && state.startWarCoreRaid(record, now, tuning.maxConcurrent())) return WarDispatchResult.success();

        // The refund is added in long and clamped so it cannot overflow: points of
        // Integer.MAX_VALUE - 2 plus a cost of 5 become Integer.MAX_VALUE.
        scout.m_146870_();
        hive.setMindInfectionPoints(source,
                (int) Math.min(Integer.MAX_VALUE, (long) hive.getMindInfectionPoints(source) + tuning.scoutCost()));
        return WarDispatchResult.denied(inserted ? "state" : "spawn");
    }

    /**
     * Moves the scout to the center of each candidate block in turn and returns true at the first
     * one that passes, leaving the scout there. On false the scout is left at the last spot tried
     * and the caller discards it.
     */
    private static boolean placeScout(ServerLevel level, Mob scout, BlockPos center, boolean precise) {
        // 依次尝试候选偏移：落点需已加载、地面坚固且硬度在 0~4 之间、无碰撞且流体安全。
        for (WarCoreRaidScoutPlacement.Offset offset : precise
                ? WarCoreRaidScoutPlacement.preciseOffsets() : WarCoreRaidScoutPlacement.offsets()) {
            BlockPos feet = center.m_7918_(offset.x(), offset.y(), offset.z());
            scout.m_6027_(feet.m_123341_() + 0.5D, feet.m_123342_(), feet.m_123343_() + 0.5D);
            // The scout's box grown by one block must be fully loaded before any terrain is read.
            if (!loadedBox(level, scout.m_20191_().m_82400_(1.0D))) continue;
            // The floor is the block below the feet, read by its packed position through the
            // terrain runtime; an empty result skips the candidate.
            Optional<BlockState> floor = WarCoreRaidTerrainRuntime.readLoaded(level.m_7654_(),
                    level.m_46472_().m_135782_().toString(), feet.m_7495_().m_121878_());
            if (floor.isEmpty() || !floor.get().m_60783_(level, feet.m_7495_(), Direction.UP)
                    || floor.get().m_60800_(level, feet.m_7495_()) < 0.0F
                    || floor.get().m_60800_(level, feet.m_7495_()) > 4.0F) continue;
            if (level.m_45786_(scout) && safeScoutFluid(level, scout)) {
                // 精确落点还要求周围没有其他存活实体。
                if (precise && !level.m_6249_(scout, scout.m_20191_().m_82400_(0.25D),
                        Entity::m_6084_).isEmpty()) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * When the first check on the scout's box fails, the spot counts as fluid-safe. A scout that
     * can drown in water is refused wherever that check passes.
     */
    private static boolean safeScoutFluid(ServerLevel level, Mob scout) {
        if (!level.m_46855_(scout.m_20191_())) return true;
        if (scout.canDrownInFluidType(ForgeMod.WATER_TYPE.get())) {
            return false;
        }
        // 不会溺水时，只允许空流体或水。
        return level.m_45556_(scout.m_20191_()).allMatch(state ->
                state.m_60819_().m_76178_() || state.m_60819_().m_205070_(FluidTags.f_13131_));
    }

    /**
     * Refuses boxes outside the level's vertical range, then requires every chunk column the box
     * touches to pass the chunk check, then applies the final check on the whole box. Flooring
     * before >> 4 maps negative coordinates correctly: x from -0.5 to 17.2 checks chunk columns
     * -1, 0 and 1.
     */
    static boolean loadedBox(ServerLevel level, AABB box) {
        if (box.f_82289_ < level.m_141937_() || box.f_82292_ >= level.m_151558_()) {
            return false;
        }
        for (int x = (int) Math.floor(box.f_82288_) >> 4;
                x <= (int) Math.floor(box.f_82291_) >> 4; x++) {
            for (int z = (int) Math.floor(box.f_82290_) >> 4;
                    z <= (int) Math.floor(box.f_82293_) >> 4; z++) {
                if (!level.m_7232_(x, z)) {
                    return false;
                }
            }
        }
        return level.m_6857_().m_61935_(box);
    }

    /**
     * Counts the mind's loaded, living, affiliated mobs, excluding mind entities. The box query is
     * narrowed to a sphere by comparing squared distances: with radius 16, a mob 20 blocks away
     * inside the cube corner is not counted.
     */
    static int loadedArmy(ServerLevel level, UUID mind, BlockPos center) {
        double radius = WarCoreRaidConfig.snapshot().detectionRadius();
        Vec3 point = Vec3.m_82512_(center);
        return level.m_6443_(Mob.class, new AABB(center).m_82400_(radius),
                mob -> mob.m_6084_() && !MindIdentityManager.isMindEntity(mob)
                        && mind.equals(MindAffiliationManager.getAffiliatedMindId(mob))
                        && mob.m_20182_().m_82557_(point) <= radius * radius).size();
    }

    /**
     * A mind is live only when it is known, not archived, not permanently dead, not in native
     * recovery, and its respawn time is not positive.
     */
    static boolean live(HiveWorldData hive, MultiMindWorldData state, UUID mind) {
        return hive.getKnownMindIds().contains(mind) && !state.isArchived(mind)
                && !hive.isPermanentlyDead(mind) && !hive.isNativeRecoveryActive(mind)
                && hive.getRespawnAt(mind) <= 0L;
    }

    /**
     * A missing relation record counts as no conflict.
     */
    static boolean conflict(MultiMindWorldData state, UUID a, UUID b) {
        MindRelationRecord relation = state.getRelation(a, b);
        return relation != null && relation.state() == MindRelationState.CONFLICT;
    }

    /**
     * Only CONFLICT or NEUTRAL is passed as the relation state, together with both sides'
     * native-recovery flags and protection end ticks.
     */
    static boolean protectedPair(HiveWorldData hive, MultiMindWorldData state, UUID source, UUID target, long now) {
        return WarRecoveryProtectionRules.isPairProtected(conflict(state, source, target)
                        ? MindRelationState.CONFLICT : MindRelationState.NEUTRAL,
                hive.isNativeRecoveryActive(source), hive.getRecoveryProtectionUntil(source),
                hive.isNativeRecoveryActive(target), hive.getRecoveryProtectionUntil(target), now);
    }

    /**
     * Per tick it prunes feedback to the stored raids, advances autonomy, samples landings, then
     * handles each record. Manual-dispatch records are handed off whole. The level comes from the
     * stored dimension string, and when it is not loaded the scout is treated as absent.
     */
    public static void tick(MinecraftServer server) {
        if (server == null || !server.m_18695_()) return;
        MultiMindWorldData state = MultiMindWorldData.get(server.m_129783_());
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        long now = server.m_129783_().m_46467_();
        WarCoreRaidConfig.Settings settings = WarCoreRaidConfig.snapshot();
        WarDispatchFeedback.retain(state.getWarCoreRaids());
        WarCoreRaidAutonomy.tick(server);
        WarCoreRaidLandingRuntime.sample(server, now);
        for (WarCoreRaidRecord task : state.getWarCoreRaids()) {
            if (task.manualDispatch()) {
                ManualDispatchService.tick(server, task, now);
                continue;
            }
            ServerLevel level = server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_,
                    ResourceLocation.parse(task.dimension())));
            Entity scout = level == null ? null : level.m_8791_(task.scoutId());
            // Inactive records are handled on every tick they remain stored. Outside the case
            // above, a loaded scout is retired and the landing runtime entry is cancelled.
            if (!task.active()) {
                // 已取消的任务在其维度已加载时交给 abort 清理。
                if (task.phase() == WarCoreRaidRules.Phase.CANCELLED && level != null) {
                    WarCoreRaidLandingRuntime.abort(level, state, task);
                    continue;
                }
                if (scout != null) {
                    WarCoreRaidScoutLifecycle.retire(scout, task.startedAt(), true);
                }
                WarCoreRaidLandingRuntime.cancel(task.taskId());
                continue;
            }
            // An unloaded scout does not end the raid by itself; only a loaded scout that has died
            // or now belongs to another mind does.
            if (now >= task.deadline()
                    || !live(hive, state, task.sourceMindId()) || !live(hive, state, task.targetMindId())
                    || !conflict(state, task.sourceMindId(), task.targetMindId())
                    || protectedPair(hive, state, task.sourceMindId(), task.targetMindId(), now)
                    || state.getWarCampaignById(task.campaignId()) == null
                    || scout != null && (!scout.m_6084_() || !task.sourceMindId()
                            .equals(MindAffiliationManager.getAffiliatedMindId(scout)))) {
                // Reasons are picked in priority order: the deadline first (NOT_FOUND while still
                // SCOUTING, TIMED_OUT otherwise), then protection, then a dead scout. Everything
                // else, including peace, a lost campaign or a changed affiliation, becomes
                // LIFECYCLE_CHANGED.
                WarCoreRaidEndReason reason = now >= task.deadline()
                        ? (task.phase() == WarCoreRaidRules.Phase.SCOUTING
                        ? WarCoreRaidEndReason.NOT_FOUND : WarCoreRaidEndReason.TIMED_OUT)
                        : protectedPair(hive, state, task.sourceMindId(), task.targetMindId(), now)
                        ? WarCoreRaidEndReason.RECOVERY_PROTECTED
                        : scout != null && !scout.m_6084_() ? WarCoreRaidEndReason.SCOUT_LOST
                        : WarCoreRaidEndReason.LIFECYCLE_CHANGED;
                // Without a loaded level there is nothing to clean up in the world, so the record
                // is revoked directly.
                if (level != null) {
                    WarCoreRaidLandingRuntime.abort(level, state, task, reason);
                } else {
                    state.updateWarCoreRaid(task, task.revoke(reason));
                    WarCoreRaidLandingRuntime.cancel(task.taskId());
                }
                continue;
            }
            // Scans happen on whole multiples of the interval since the start: with startedAt 1000
            // and interval 20, at 1000, 1020, 1040 and so on. A tick on which the scout is not
            // loaded misses that scan.
            if (scout != null && task.phase() == WarCoreRaidRules.Phase.SCOUTING
                    && (now - task.startedAt()) % settings.scanIntervalTicks() == 0L) {
                // Candidates include every mob in range with the target mind id, cores and
                // non-cores, living or not; WarCoreRaidRules.detect makes the final choice using
                // the scout's position and the radius.
                List<WarCoreRaidRules.CoreFact> facts = level.m_45976_(Mob.class,
                                scout.m_20191_().m_82400_(settings.detectionRadius())).stream()
                        .filter(candidate -> task.targetMindId().equals(MindIdentityManager.peekMindId(candidate)))
                        .map(candidate -> new WarCoreRaidRules.CoreFact(candidate.m_20148_(),
                                MindIdentityManager.peekMindId(candidate), task.dimension(),
                                candidate.m_20185_(), candidate.m_20186_(), candidate.m_20189_(),
                                WarCombatObjectiveRuntime.isCore(candidate), candidate.m_6084_()))
                        .toList();
                Optional<WarCoreRaidRules.CoreFact> detected = WarCoreRaidRules.detect(task.targetMindId(),
                        task.dimension(), scout.m_20185_(), scout.m_20186_(), scout.m_20189_(),
                        settings.detectionRadius(), facts);
                if (detected.isPresent()) {
                    WarCoreRaidRules.CoreFact core = detected.get();
                    // 发现核心后转入 LOCATED，并记录核心位置与实体。
                    state.updateWarCoreRaid(task,
                            new WarCoreRaidRecord(task.taskId(), task.sourceMindId(), task.targetMindId(),
                                    task.campaignId(),
                                    task.dimension(), BlockPos.m_274561_(core.x(), core.y(), core.z()).m_121878_(),
                                    task.startedAt(), task.deadline(), task.cooldownUntil(),
                                    WarCoreRaidRules.Phase.LOCATED, task.scoutId(), core.entityId(),
                                    now, task.members(), task.charged(), task.announced()));
                }
            }
            // Only a loaded Mob scout can drive landing, and only in LOCATED or DEPLOYING.
            if (scout instanceof Mob mob && (task.phase() == WarCoreRaidRules.Phase.LOCATED
                    || task.phase() == WarCoreRaidRules.Phase.DEPLOYING)) {
                WarCoreRaidLandingRuntime.advance(server, level, state, hive, task, mob, now);
            }
        }

    }

    /**
     * Grants an attack only when both mobs share a server level, the core is alive, both mind ids
     * are known, the unit is not returning home, the pair is live, in conflict, unprotected and in
     * a campaign, and at least one stored raid authorizes this unit against this core now.
     */
    public static boolean mayAttack(Mob unit, LivingEntity core) {
        if (!(unit.m_9236_() instanceof ServerLevel level) || core.m_9236_() != level || !core.m_6084_()) {
            return false;
        }
        UUID source = MindAffiliationManager.getAffiliatedMindId(unit);
        UUID target = MindIdentityManager.peekMindId(core);
        if (source == null || target == null) {
            return false;
        }
        if (WarRepatriationRuntime.isReturning(unit)) return false;
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        long now = level.m_7654_().m_129783_().m_46467_();
        if (!live(hive, state, source) || !live(hive, state, target)
                || !conflict(state, source, target)
                || protectedPair(hive, state, source, target, now)
                || state.getWarCampaign(source, target) == null) {
            return false;
        }
        return state.getWarCoreRaids().stream().anyMatch(task ->
                WarCoreRaidDeploymentRules.authorized(task, unit.m_20148_(), source,
                        core.m_20148_(), target, now));
    }

    /**
     * Lowest priority, so this runs after other handlers for the same join. Units that carry a
     * member tag are retired when their raid is CANCELLED and lists them. They are also retired
     * when their raid no longer exists, using the source and target ids saved on the unit.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMemberJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof Mob unit)) {
            return;
        }
        CompoundTag tag = unit.getPersistentData();
        if (!tag.m_128403_("spore_ai_core_raid_member")) {
            return;
        }
        UUID taskId = tag.m_128342_("spore_ai_core_raid_member");
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        WarCoreRaidRecord task = state.getWarCoreRaids().stream()
                .filter(candidate -> candidate.taskId().equals(taskId))
                .findFirst().orElse(null);
        if (task != null) {
            if (task.phase() == WarCoreRaidRules.Phase.CANCELLED
                    && task.members().contains(unit.m_20148_())) {
                WarCoreRaidLandingRuntime.retireMember(unit, state, taskId,
                        task.sourceMindId(), task.targetMindId());
            }
            // A raid that still exists and is not cancelled leaves the joining member alone.
            return;
        }
        if (tag.m_128403_("spore_ai_core_raid_source") && tag.m_128403_("spore_ai_core_raid_target")) {
            WarCoreRaidLandingRuntime.retireMember(unit, state, taskId,
                    tag.m_128342_("spore_ai_core_raid_source"),
                    tag.m_128342_("spore_ai_core_raid_target"));
        }
    }

    /**
     * Acts only on tagged entities leaving with a removal reason that passes the check on the
     * first line. The first active record matching this task id, scout and dimension is aborted as
     * SCOUT_LOST.
     */
    @SubscribeEvent
    public static void onScoutRemoved(EntityLeaveLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity scout = event.getEntity();
        Entity.RemovalReason reason = scout.m_146911_();
        if (reason == null || !reason.m_146965_()
                || !scout.getPersistentData().m_128403_("spore_ai_core_raid_task")) return;
        UUID taskId = scout.getPersistentData().m_128342_("spore_ai_core_raid_task");
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        for (WarCoreRaidRecord task : state.getWarCoreRaids()) {
            if (task.active() && task.taskId().equals(taskId) && task.scoutId().equals(scout.m_20148_())
                    && task.dimension().equals(level.m_46472_().m_135782_().toString())) {
                WarCoreRaidLandingRuntime.abort(level, state, task, WarCoreRaidEndReason.SCOUT_LOST);
                return;
            }
        }
    }

    /**
     * Highest priority, so a stale scout is refused before other handlers see it. A tagged entity
     * is kept only if it matches an active, unexpired record in this dimension that still has a
     * campaign and the same owning mind, or if it is retiring.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScoutJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        CompoundTag tag = entity.getPersistentData();
        if (!tag.m_128403_("spore_ai_core_raid_task") || INSERTING_SCOUTS.contains(entity.m_20148_())) return;
        UUID taskId = tag.m_128342_("spore_ai_core_raid_task");
        long now = level.m_7654_().m_129783_().m_46467_();
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        boolean valid = state.getWarCoreRaids().stream().anyMatch(task -> task.taskId().equals(taskId)
                && task.scoutId().equals(entity.m_20148_()) && task.active() && now < task.deadline()
                && task.dimension().equals(level.m_46472_().m_135782_().toString())
                && task.sourceMindId().equals(MindAffiliationManager.getAffiliatedMindId(entity))
                && state.getWarCampaignById(task.campaignId()) != null);
        // Retiring means an exit tick between 0 and 400 ticks ahead: at now 5000, an exit at 5300
        // keeps the entity, while an exit at 5500 or a negative value does not.
        boolean retiring = tag.m_128441_("spore_ai_raid_scout_exit_at")
                && tag.m_128454_("spore_ai_raid_scout_exit_at") >= 0
                && tag.m_128454_("spore_ai_raid_scout_exit_at") <= now + 400L;
        if (!valid && !retiring) {
            event.setCanceled(true);
            entity.m_146870_();
        }
    }

}
