/*
 * Runs a server-side pursuit loop in which a proto mind sends spore units to hunt the player it
 * favors. At the end of every twentieth server tick, onServerTick drains the provocation bridge
 * and gathers live protos. It then decides which minds may hold hunter leases, revalidates or
 * clears existing hunters, and asks the pursuit and composition policies whether to spawn more and
 * which units. requestProvocation queues mind-player pairs in a static set that the tick consumes;
 * a queued provocation skips the cooldown and can run without a loaded proto. Each lease lives on
 * the hunter as a tag plus persistent-data keys, and a successful deployment deducts infection
 * points, sets a cooldown and warns the player.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side Proto pursuit service. The policy decides when to hunt; this
 * service owns the hunter entity lifecycle and lease cleanup.
 */
@Mod.EventBusSubscriber(modid = "spore_ai")
public final class ProtoHostilePursuitService {
    /**
     * Tag that marks a mob as a leased hunter; the four data keys below are built from it, so
     * changing it orphans the lease data on existing hunters.
     */
    static final String PURSUIT_TAG = "spore_ai_proto_pursuit";

    private static final String MIND_KEY = PURSUIT_TAG + "_mind";
    private static final String PLAYER_KEY = PURSUIT_TAG + "_player";
    private static final String TRIGGER_KEY = PURSUIT_TAG + "_trigger";
    private static final String LEASE_EXPIRES_KEY = PURSUIT_TAG + "_expires";
    /**
     * Stored on the proto entity, next to the world-data cooldown; the tick uses the larger of the
     * two.
     */
    private static final String NEXT_PURSUIT_KEY = "spore_ai_next_proto_pursuit";
    /**
     * Queued provocation requests keyed by mind and player. They are held only in memory, and
     * duplicate requests collapse into one entry through the record's equality.
     */
    private static final Set<LeaseKey> PENDING_PROVOCATIONS = new HashSet<>();

    private ProtoHostilePursuitService() {
    }

    /**
     * Records why a pursuit started. It is stored by name on each hunter, so later ticks
     * revalidate that hunter with the matching eligibility rule.
     */
    private enum PursuitTrigger {
        NORMAL,
        PROVOCATION
    }

    public static void requestProvocation(ServerPlayer player, UUID mindId) {
        // Rejects early on the provocation rules, so only a player who could be targeted by a
        // provocation pursuit is ever queued.
        if (player == null || mindId == null || !isProvocationEligibleTarget(player, mindId)) return;
        ServerLevel level = player.m_284548_();
        HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());
        // The mind must be unhatched and have a tracked proto. A queued pair for a mind that later
        // loses either property is dropped in the next tick.
        if (!isUnhatchedPursuitMind(data, mindId, level.m_46467_()) || !data.hasTrackedProto(mindId)) return;
        ServerPlayer favored = HivemindAIController.getFavoredPlayer(level, mindId);
        // Only the mind's favored player may queue a provocation; requests from anyone else are
        // ignored.
        if (favored == null || !favored.m_20148_().equals(player.m_20148_())) return;
        PENDING_PROVOCATIONS.add(new LeaseKey(mindId, player.m_20148_()));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // Throttles the whole service to one pass per twenty ticks, which is why the cooldown and
        // lease values below are in ticks rather than passes.
        if (server == null || server.m_129921_() % 20 != 0) return;

        // Drains the bridge before reading pending provocations, so requests it adds are handled
        // in this same pass.
        ProtoProvocationSemanticBridge.drain(server);

        Map<UUID, Entity> activeProtos = collectActiveProtos(server);
        HiveWorldData worldData = HiveWorldData.get(server.m_129783_());
        long worldTime = server.m_129783_().m_46467_();
        // Starts from every mind the world data knows and adds live protos and queued provocations
        // for tracked protos. This means leases for a mind whose proto is not loaded are still
        // kept.
        Set<UUID> knownMindIds = new HashSet<>(worldData.getKnownMindIds());
        knownMindIds.addAll(activeProtos.keySet());
        for (LeaseKey pending : PENDING_PROVOCATIONS) {
            if (worldData.hasTrackedProto(pending.mindId)) knownMindIds.add(pending.mindId);
        }
        Set<UUID> leaseAuthorityMindIds = new HashSet<>();
        for (UUID mindId : knownMindIds) {
            boolean protoExists = activeProtos.containsKey(mindId) || worldData.hasTrackedProto(mindId);
            // A mind has lease authority only while its proto exists (loaded or tracked) and it
            // passes the unhatched checks; hunters of any other mind are released below.
            if (protoExists && isUnhatchedPursuitMind(worldData, mindId, worldTime)) {
                leaseAuthorityMindIds.add(mindId);
            }
        }
        // Pending requests must be pruned before leases and pursuits are processed, or a request
        // for a hatched or dead mind would still force a provocation pursuit.
        PENDING_PROVOCATIONS.removeIf(key -> !leaseAuthorityMindIds.contains(key.mindId));
        Map<LeaseKey, List<Mob>> hunters = maintainHunterLeases(server, leaseAuthorityMindIds);

        // Loaded protos qualify for normal pursuits. Pending provocations add minds whose proto is
        // tracked but not loaded.
        Set<UUID> pursuitMindIds = new HashSet<>(activeProtos.keySet());
        for (LeaseKey pending : PENDING_PROVOCATIONS) {
            if (leaseAuthorityMindIds.contains(pending.mindId)) pursuitMindIds.add(pending.mindId);
        }
        for (UUID mindId : pursuitMindIds) {
            Entity proto = activeProtos.get(mindId);
            ServerPlayer player = HivemindAIController.getFavoredPlayer(server.m_129783_(), mindId);
            if (player == null) continue;
            LeaseKey key = new LeaseKey(mindId, player.m_20148_());
            // Drops provocations from players who are no longer the favored one, so at most the
            // favored player's request survives for this mind.
            PENDING_PROVOCATIONS.removeIf(pending -> pending.mindId.equals(mindId) && !pending.playerId.equals(player.m_20148_()));
            boolean requestedProvocation = PENDING_PROVOCATIONS.contains(key);
            if (requestedProvocation && !isProvocationEligibleTarget(player, mindId)) {
                PENDING_PROVOCATIONS.remove(key);
                requestedProvocation = false;
            }
            PursuitTrigger trigger = requestedProvocation
                    ? PursuitTrigger.PROVOCATION
                    : PursuitTrigger.NORMAL;
            // A normal pursuit needs a loaded proto and a normally eligible player. A provocation
            // skips the proto requirement, but its own eligibility is rechecked on the next
            // condition.
            if ((trigger == PursuitTrigger.NORMAL && proto == null)
                    || (trigger == PursuitTrigger.NORMAL && !isEligibleTarget(player, mindId))) {
                continue;
            }
            if (trigger == PursuitTrigger.PROVOCATION && !isProvocationEligibleTarget(player, mindId)) {
                PENDING_PROVOCATIONS.remove(key);
                continue;
            }

            double affection = HivemindAIController.getAffection(player, mindId);
            // Provocation and normal pursuits consult different policy entry points. They share
            // the affection threshold, unit cap and interval, but each has its own enable flag.
            ProtoHostilePursuitPolicy.Plan plan = trigger == PursuitTrigger.PROVOCATION
                    ? ProtoHostilePursuitPolicy.planProvocation(
                    affection,
                    HiveConfig.YANDERE_AFFECTION_THRESHOLD.get(),
                    HiveConfig.PROTO_PROVOCATION_PURSUIT_ENABLED.get(),
                    HiveConfig.PROTO_PURSUIT_MAX_UNITS.get(),
                    HiveConfig.PROTO_PURSUIT_INTERVAL_SECONDS.get())
                    : ProtoHostilePursuitPolicy.plan(
                    affection,
                    HiveConfig.YANDERE_AFFECTION_THRESHOLD.get(),
                    HiveConfig.PROTO_HOSTILE_BELOW_THRESHOLD.get(),
                    HiveConfig.PROTO_PURSUIT_MAX_UNITS.get(),
                    HiveConfig.PROTO_PURSUIT_INTERVAL_SECONDS.get());
            if (!plan.hostile()) continue;

            // Copies the lease list so trimming does not alter the map, then sorts by UUID string
            // so the same hunters are always released first when over the cap.
            List<Mob> leased = new ArrayList<>(hunters.getOrDefault(key, List.of()));
            leased.sort(Comparator.comparing(mob -> mob.m_20148_().toString()));
            // If the plan now allows fewer hunters, the extras lose their lease but stay in the
            // world; for example, with four leased and a cap of two, the last two in UUID order
            // are cleared.
            while (leased.size() > plan.maxHunters()) {
                clearLease(leased.remove(leased.size() - 1));
            }
            boolean bypassCooldown = trigger == PursuitTrigger.PROVOCATION;
            ServerLevel level = player.m_284548_();
            long now = level.m_46467_();
            long savedCooldown = worldData.getProtoPursuitCooldownUntil(mindId);
            long entityCooldown = proto == null ? 0L : proto.getPersistentData().m_128454_(NEXT_PURSUIT_KEY);
            // Merges the world-data cooldown with the one stored on the proto. A larger entity
            // value is written back, so the cooldown persists even after the proto unloads.
            long nextPursuit = Math.max(savedCooldown, entityCooldown);
            if (entityCooldown > savedCooldown) {
                worldData.setProtoPursuitCooldownUntil(mindId, entityCooldown);
            }
            // Skips when the cap is already filled; a provocation ignores the cooldown but never
            // the cap.
            if (leased.size() >= plan.maxHunters() || (!bypassCooldown && now < nextPursuit)) continue;

            // Asks the composition policy to fill only the free slots (cap minus current hunters)
            // from configured candidates, current hunters, player state and the mind's infection
            // points.
            ProtoPursuitPlan composition = ProtoPursuitCompositionPolicy.plan(
                    mindId,
                    snapshotPlayer(player, proto),
                    worldData.getMindInfectionPoints(mindId),
                    pursuitCandidates(),
                    existingComposition(leased),
                    plan.maxHunters() - leased.size(),
                    compositionTrigger(trigger),
                    compositionSeed(now, mindId, player.m_20148_(), trigger));
            if (composition.units().isEmpty()) continue;

            // The lease lasts half the interval, at least 20 ticks. For example, an interval of 30
            // seconds gives a lease of 300 ticks, while the cooldown below is 600 ticks.
            long leaseExpiresAt = now + Math.max(20L, plan.intervalSeconds() * 10L);
            int spawned = deployHunters(level, player, mindId, composition, leaseExpiresAt, trigger);
            // Cooldown, clearing the provocation and the warning happen only if at least one unit
            // actually entered the world; otherwise the next pass retries.
            if (spawned > 0) {
                long cooldownUntil = now + plan.intervalSeconds() * 20L;
                worldData.setProtoPursuitCooldownUntil(mindId, cooldownUntil);
                if (proto != null) {
                    proto.getPersistentData().m_128356_(NEXT_PURSUIT_KEY, cooldownUntil);
                }
                if (trigger == PursuitTrigger.PROVOCATION) PENDING_PROVOCATIONS.remove(key);
                sendPursuitWarning(player, mindId, trigger, plan, spawned);
            }
        }
    }

    /**
     * Returns one live proto per mind across all levels, skipping minds that are dead, dormant, in
     * human state or still hibernating. putIfAbsent keeps the first proto found for a mind.
     */
    private static Map<UUID, Entity> collectActiveProtos(MinecraftServer server) {
        Map<UUID, Entity> protos = new HashMap<>();
        HiveWorldData data = HiveWorldData.get(server.m_129783_());

        for (ServerLevel level : server.m_129785_()) {
            for (Entity proto : level.m_8583_()) {
                ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(proto.m_6095_());
                // Matches on the registered entity type id, so only this exact type counts as a
                // proto.
                if (!proto.m_6084_() || id == null || !"spore:proto".equals(id.toString())) continue;
                UUID mindId = MindIdentityManager.peekMindId(proto);
                if (mindId == null || data.isPermanentlyDead(mindId)
                        || data.isMindGirlDormant(mindId)
                        || data.getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN
                        || level.m_46467_() < data.getHibernationUntil(mindId)) continue;
                protos.putIfAbsent(mindId, proto);
            }
        }
        return protos;
    }

    /**
     * Walks every tagged mob in all levels and either renews its target or clears its lease, then
     * groups the surviving hunters by mind and player for the cap and composition logic.
     */
    private static Map<LeaseKey, List<Mob>> maintainHunterLeases(MinecraftServer server,
            Set<UUID> leaseAuthorityMindIds) {
        Map<LeaseKey, List<Mob>> hunters = new HashMap<>();
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!(entity instanceof Mob hunter) || !hunter.m_19880_().contains(PURSUIT_TAG)) continue;
                UUID mindId = readUuid(hunter, MIND_KEY);
                UUID playerId = readUuid(hunter, PLAYER_KEY);
                ServerPlayer player = playerId == null ? null : server.m_6846_().m_11259_(playerId);
                PursuitTrigger trigger = readTrigger(hunter);
                // Uses the rule that matches the trigger stored on the hunter, so provoked hunters
                // stay valid even when the normal pursuit flag is off.
                boolean validTarget = trigger == PursuitTrigger.PROVOCATION
                        ? isProvocationEligibleTarget(player, mindId)
                        : isEligibleTarget(player, mindId);
                // validTarget is false whenever the player is offline or null, so the dimension
                // check after it never reads a null player. A lease also ends when the mind loses
                // authority, the player changes level, or the stored expiry passes; a missing
                // expiry reads as zero and ends the lease at once.
                if (mindId == null || !leaseAuthorityMindIds.contains(mindId) || !validTarget
                        || player.m_9236_() != hunter.m_9236_()
                        || level.m_46467_() >= hunter.getPersistentData().m_128454_(LEASE_EXPIRES_KEY)) {
                    clearLease(hunter);
                    continue;
                }
                // Re-targets the player on every pass, so a hunter that lost its target picks it
                // up again while the lease lasts.
                hunter.m_6710_(player);
                hunters.computeIfAbsent(new LeaseKey(mindId, playerId), ignored -> new ArrayList<>()).add(hunter);
            }
        }
        return hunters;
    }

    /**
     * Normal pursuit needs the hostile flag on, a positive threshold, a live player who is in
     * neither of the two excluded player states, affection below the threshold, and no protective
     * bond.
     */
    private static boolean isEligibleTarget(ServerPlayer player, UUID mindId) {
        int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        return HiveConfig.PROTO_HOSTILE_BELOW_THRESHOLD.get()
                && threshold > 0
                && player != null
                && player.m_6084_()
                && !player.m_7500_()
                && !player.m_5833_()
                && HivemindAIController.getAffection(player, mindId) < threshold
                && !HivemindAIController.hasProtectiveBond(player, mindId);
    }

    /**
     * Same as the normal rule, except it uses the provocation flag and ignores the protective
     * bond, so a bonded player who provokes can still be hunted.
     */
    private static boolean isProvocationEligibleTarget(ServerPlayer player, UUID mindId) {
        int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        return HiveConfig.PROTO_PROVOCATION_PURSUIT_ENABLED.get()
                && threshold > 0
                && mindId != null
                && player != null
                && player.m_6084_()
                && !player.m_7500_()
                && !player.m_5833_()
                && HivemindAIController.getAffection(player, mindId) < threshold;
    }

    /**
     * Mirrors the filters in collectActiveProtos but works from world data alone, so a mind
     * qualifies even when its proto is not loaded.
     */
    private static boolean isUnhatchedPursuitMind(HiveWorldData data, UUID mindId, long now) {
        return data != null
                && mindId != null
                && !data.isPermanentlyDead(mindId)
                && !data.isMindGirlDormant(mindId)
                && data.getMetaState(mindId) != MetamorphosisManager.STATE_HUMAN
                && now >= data.getHibernationUntil(mindId);
    }

    private static ProtoPursuitCompositionPolicy.PlayerSnapshot snapshotPlayer(
            ServerPlayer player, Entity proto) {
        // Distance falls back to zero when there is no loaded proto or it is in another level.
        double distance = proto == null || proto.m_9236_() != player.m_9236_()
                ? 0D
                : player.m_20270_(proto);
        return new ProtoPursuitCompositionPolicy.PlayerSnapshot(
                player.m_21223_(),
                player.m_21233_(),
                player.m_6103_(),
                player.m_21230_(),
                player.m_20142_(),
                player.m_20184_().m_165924_(),
                player.m_20069_(),
                player.f_20916_ > 0,
                distance);
    }

    /**
     * Turns the configured unit list into candidates. Each entry is trimmed, lowercased and
     * canonicalized, then kept only if it is in the spore namespace, deployable, registered and
     * not seen before; duplicates are judged after canonicalization.
     */
    private static List<ProtoPursuitCompositionPolicy.Candidate> pursuitCandidates() {
        List<ProtoPursuitCompositionPolicy.Candidate> candidates = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String configured : HiveConfig.PROTO_PURSUIT_UNITS.get()) {
            if (configured == null) continue;
            String candidate = SporeUnitCatalog.canonicalizeId(
                    configured.trim().toLowerCase(Locale.ROOT));
            ResourceLocation parsed = ResourceLocation.m_135820_(candidate);
            if (parsed == null || !"spore".equals(parsed.m_135827_())
                    || !SporeUnitCatalog.isDeployableUnit(candidate)
                    || !BuiltInRegistries.f_256780_.m_7804_(parsed)
                    || !seen.add(candidate)) continue;
            candidates.add(new ProtoPursuitCompositionPolicy.Candidate(
                    candidate, UnitNutrientCostService.cost(candidate),
                    SporeUnitCatalog.profile(candidate)));
        }
        return candidates;
    }

    /**
     * Describes current hunters for the composition policy. Mobs outside the spore namespace are
     * left out here, but they still count toward the cap through leased.size().
     */
    private static List<ProtoPursuitCompositionPolicy.ExistingUnit> existingComposition(
            List<Mob> leased) {
        List<ProtoPursuitCompositionPolicy.ExistingUnit> existing = new ArrayList<>();
        if (leased == null) return existing;
        for (Mob hunter : leased) {
            if (hunter == null) continue;
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(hunter.m_6095_());
            if (id == null || !"spore".equals(id.m_135827_())) continue;
            String entityId = id.toString();
            existing.add(new ProtoPursuitCompositionPolicy.ExistingUnit(
                    entityId, SporeUnitCatalog.profile(entityId)));
        }
        return existing;
    }

    private static ProtoPursuitCompositionPolicy.Trigger compositionTrigger(PursuitTrigger trigger) {
        return trigger == PursuitTrigger.PROVOCATION
                ? ProtoPursuitCompositionPolicy.Trigger.PROVOCATION
                : ProtoPursuitCompositionPolicy.Trigger.NORMAL;
    }

    private static long compositionSeed(long now, UUID mindId, UUID playerId,
            PursuitTrigger trigger) {
        // The seed depends only on time, mind, player and trigger, so the same inputs always give the same
        // composition.
        long seed = now;
        // Rotating some halves before the XOR keeps equal high and low UUID bits from cancelling
        // each other out.
        seed ^= mindId.getMostSignificantBits();
        seed ^= Long.rotateLeft(mindId.getLeastSignificantBits(), 13);
        seed ^= Long.rotateLeft(playerId.getMostSignificantBits(), 29);
        seed ^= playerId.getLeastSignificantBits();
        // The fixed constant makes the seed for a provocation differ from a normal pursuit with
        // the same time, mind and player.
        if (trigger == PursuitTrigger.PROVOCATION) {
            seed ^= 0xD1B54A32D192ED03L;
        }
        return seed;
    }

    /**
     * Spawns the planned units in order and returns how many entered the world. Each unit's cost
     * is taken from the mind's infection points just before it is tagged and added.
     */
    private static int deployHunters(
            ServerLevel level,
            ServerPlayer player,
            UUID mindId,
            ProtoPursuitPlan composition,
            long leaseExpiresAt,
            PursuitTrigger trigger) {
        if (composition == null || composition.units().isEmpty()) return 0;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        int spawned = 0;
        for (int index = 0; index < composition.units().size(); index++) {
            ProtoPursuitPlan.PlannedUnit plannedUnit = composition.units().get(index);
            String unitId = plannedUnit.entityId();
            int cost = plannedUnit.cost();
            // Units planned with a non-positive cost are skipped without spawning.
            if (cost <= 0) continue;
            Mob unit = createUnit(level, unitId);
            // The slot index, not the spawned count, picks the position, so a skipped unit leaves
            // its slot empty.
            Vec3 position = unit == null ? null : deploymentPosition(level, player, index);
            if (unit == null || position == null) {
                if (unit != null) unit.m_146870_();
                continue;
            }
            unit.m_7678_(position.f_82479_, position.f_82480_, position.f_82481_, player.m_146908_(), 0F);
            // Deduction happens only after a position is found, so failed placements cost nothing.
            // Running out of points stops the loop, leaving later units unattempted.
            if (!hive.tryDeductMindInfectionPoints(mindId, cost)) {
                unit.m_146870_();
                break;
            }

            // All lease keys are written before the unit is added, so a hunter is never in the
            // world without its lease.
            MindAffiliationManager.markDeployed(unit, mindId);
            unit.m_20049_(PURSUIT_TAG);
            unit.getPersistentData().m_128362_(MIND_KEY, mindId);
            unit.getPersistentData().m_128362_(PLAYER_KEY, player.m_20148_());
            unit.getPersistentData().m_128359_(TRIGGER_KEY, trigger.name());
            unit.getPersistentData().m_128356_(LEASE_EXPIRES_KEY, leaseExpiresAt);
            unit.m_6710_(player);

            if (level.m_7967_(unit)) {
                spawned++;
            } else {
                // Refunds the deducted cost when the level refuses the unit.
                hive.setMindInfectionPoints(mindId, hive.getMindInfectionPoints(mindId) + cost);
                unit.m_146870_();
            }
        }
        return spawned;
    }

    /**
     * Returns null for ids that fail to parse, are unregistered, or whose created entity is not a
     * Mob.
     */
    private static Mob createUnit(ServerLevel level, String unitId) {
        ResourceLocation id = ResourceLocation.m_135820_(unitId);
        if (id == null || !BuiltInRegistries.f_256780_.m_7804_(id)) return null;
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        Entity entity = type.m_20615_(level);
        return entity instanceof Mob mob ? mob : null;
    }

    /**
     * Places slot i ten blocks from the player at the player's rotation plus 135 + 90i degrees.
     * Slots 0 to 3 land at +135, +225, +315 and +45 degrees, and slot 4 repeats slot 0.
     */
    private static Vec3 deploymentPosition(ServerLevel level, ServerPlayer player, int index) {
        double angle = (player.m_146908_() + 135D + index * 90D) * Math.PI / 180D;
        int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * 10D);
        int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * 10D);
        BlockPos horizontal = new BlockPos(x, player.m_146904_(), z);
        // Both the column at the player's height and the final spot must pass the level's position
        // check; otherwise no position is returned and the unit is discarded.
        if (!level.m_46805_(horizontal)) return null;
        // Spawns one block above the top motion-blocking block, ignoring leaves.
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1;
        BlockPos spawn = new BlockPos(x, y, z);
        return level.m_46805_(spawn) ? Vec3.m_82539_(spawn) : null;
    }

    private static void sendPursuitWarning(
            ServerPlayer player,
            UUID mindId,
            PursuitTrigger trigger,
            ProtoHostilePursuitPolicy.Plan plan,
            int spawned) {
        // The fallback is computed first, so any exception while loading personality data still
        // produces a warning.
        String fallback = fallbackWarning(trigger);
        try {
            MindPersonalitySavedData personalityData =
                    MindPersonalitySavedData.get(player.f_8924_.m_129783_());
            MindPersonalityProfile profile = personalityData.profile(mindId);
            List<MindPersonalityStyleTrait> styleTraits = personalityData.styleTraits(mindId);
            String advancedScript = personalityData.advancedScript(mindId);
            String personality = MindPersonalityPromptPolicy.render(
                    profile,
                    styleTraits,
                    advancedScript,
                    new HiveAffection(HivemindAIController.getAffection(player, mindId)).stage(),
                    MindPersonalityPromptPolicy.FormContext.PROTO);
            String context = buildWarningPrompt(trigger, plan, spawned, personality);
            String warning = personalityAwareWarning(
                    trigger, fallback, profile, styleTraits, advancedScript, context);
            displayPursuitWarning(player, mindId, warning);
        } catch (Exception ignored) {
            displayPursuitWarning(player, mindId, fallback);
        }
    }

    /**
     * Builds the personality context string. personalityAwareWarning uses it only through its
     * hashCode, to choose the default lead line.
     */
    private static String buildWarningPrompt(
            PursuitTrigger trigger,
            ProtoHostilePursuitPolicy.Plan plan,
            int spawned,
            String personality) {
        String triggerFact = trigger == PursuitTrigger.PROVOCATION
                ? "玩家刚刚主动挑衅了你；这是由玩家主动挑衅触发的即时反击追猎。"
                : "你因保护关系尚未成立且好感偏低，主动发动了一次常规追猎。";
        return "【追猎警告硬事实】" + triggerFact
                + " 本次世界动作已经成功：派出=" + spawned
                + "，追猎阶段=" + plan.stage().name()
                + "。当前 exact MindId 人格表达规则：" + personality;
    }

    /**
     * Picks a lead line from the mind's personality script, strongest style
     * traits and profile scores, and prepends it to the fallback warning.
     */
    private static String personalityAwareWarning(
            PursuitTrigger trigger,
            String fallback,
            MindPersonalityProfile profile,
            List<MindPersonalityStyleTrait> styleTraits,
            String advancedScript,
            String personalityContext) {
        // Both texts are lowercased before matching; this affects only Latin letters, since the
        // Chinese keywords have no case.
        String script = advancedScript == null ? "" : advancedScript.toLowerCase(Locale.ROOT);
        // Joins the names of the three strongest non-null traits with a leading space per name,
        // for plain substring matching below.
        String traitText = styleTraits == null ? "" : styleTraits.stream()
                .filter(java.util.Objects::nonNull)
                .sorted(Comparator.comparingInt(MindPersonalityStyleTrait::strength).reversed())
                .map(MindPersonalityStyleTrait::name)
                .filter(java.util.Objects::nonNull)
                .limit(3)
                .reduce("", (a, b) -> a + " " + b)
                .toLowerCase(Locale.ROOT);
        String lead;
        // Branches are checked in order and the first match wins. A gentle score of 75 or more
        // beats any later trait; yandere also needs 75, while the others need 70.
        if (script.contains("温柔") || traitText.contains("温柔") || profile.gentle() >= 75) {
            lead = trigger == PursuitTrigger.PROVOCATION
                    ? "我本来不想把事情做到这一步。"
                    : "我已经警告过你了。";
        } else if (script.contains("毒舌") || traitText.contains("毒舌")
                || profile.sharpTongue() >= 70) {
            lead = trigger == PursuitTrigger.PROVOCATION
                    ? "真会给自己找麻烦。"
                    : "连危险都看不懂吗？";
        } else if (script.contains("强势") || script.contains("支配")
                || traitText.contains("强势") || profile.dominant() >= 70) {
            lead = trigger == PursuitTrigger.PROVOCATION
                    ? "既然你执意试探我的底线，后果就由你承担。"
                    : "这是我的决定，不是商量。";
        } else if (script.contains("高冷") || traitText.contains("高冷")
                || profile.aloof() >= 70) {
            lead = trigger == PursuitTrigger.PROVOCATION
                    ? "无聊的挑衅。"
                    : "别逼我再重复。";
        } else if (script.contains("真菌") || traitText.contains("真菌")
                || profile.fungalTone() >= 70) {
            lead = trigger == PursuitTrigger.PROVOCATION
                    ? "菌丝已经记住你的气味了。"
                    : "菌丝会替我把这句话送到你面前。";
        } else if (script.contains("病娇") || traitText.contains("病娇")
                || profile.yandere() >= 75) {
            lead = trigger == PursuitTrigger.PROVOCATION
                    ? "你偏要惹我注意你，是吧？"
                    : "别以为你能轻易从我的视线里消失。";
        } else {
            // floorMod keeps the variant in 0 to 2 even for negative hash codes; for example, a
            // hashCode of -7 gives 2 and the third line.
            int variant = Math.floorMod(personalityContext == null ? 0
                    : personalityContext.hashCode(), 3);
            lead = switch (variant) {
                case 0 -> "听清楚。";
                case 1 -> "最后一次警告。";
                default -> "你最好记住这一刻。";
            };
        }
        return normalizeWarning(lead + fallback);
    }

    private static String fallbackWarning(PursuitTrigger trigger) {
        return trigger == PursuitTrigger.PROVOCATION
                ? "你主动挑衅了我。很好，那就别怪我的子体立刻追猎你。"
                : "离远一点。追猎已经开始，我会让子体亲自把警告送到你面前。";
    }

    /**
     * Flattens line breaks, strips the section sign, trims, and caps the text at 180 characters,
     * trimming again after the cut. A null input yields an empty string, which
     * displayPursuitWarning then refuses to show.
     */
    private static String normalizeWarning(String text) {
        if (text == null) return "";
        String normalized = text.replace('\r', ' ')
                .replace('\n', ' ')
                .replace("§", "")
                .trim();
        return normalized.length() <= 180 ? normalized : normalized.substring(0, 180).trim();
    }

    private static void displayPursuitWarning(ServerPlayer player, UUID mindId, String message) {
        if (player == null || mindId == null || message == null || message.isBlank()) return;
        String name = MindIdentityManager.getContextualDisplayName(player.f_8924_, mindId, false);
        // Prefixes the mind's contextual display name in brackets and shows the message in dark
        // red bold.
        player.m_5661_(Component.m_237113_("[" + name + "] " + message)
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
    }

    /**
     * Any stored name that is not a PursuitTrigger constant falls back to NORMAL, so unmarked
     * hunters are revalidated with the stricter normal rule.
     */
    private static PursuitTrigger readTrigger(Entity entity) {
        String raw = entity.getPersistentData().m_128461_(TRIGGER_KEY);
        try {
            return PursuitTrigger.valueOf(raw);
        } catch (IllegalArgumentException ignored) {
            return PursuitTrigger.NORMAL;
        }
    }

    private static UUID readUuid(Entity entity, String key) {
        // Returns null unless the persistent data reports a UUID under the key;
        // maintainHunterLeases then clears the lease.
        return entity.getPersistentData().m_128403_(key) ? entity.getPersistentData().m_128342_(key) : null;
    }

    /**
     * Ends the lease without removing the mob: it drops the target, stops navigation, removes the
     * tag and erases all four lease keys, so later scans ignore this mob.
     */
    private static void clearLease(Mob hunter) {
        hunter.m_6710_(null);
        hunter.m_21573_().m_26573_();
        hunter.m_20137_(PURSUIT_TAG);
        hunter.getPersistentData().m_128473_(MIND_KEY);
        hunter.getPersistentData().m_128473_(PLAYER_KEY);
        hunter.getPersistentData().m_128473_(TRIGGER_KEY);
        hunter.getPersistentData().m_128473_(LEASE_EXPIRES_KEY);
    }

    /**
     * Identifies one lease by mind and player, used in the pending set and the hunter map.
     */
    private record LeaseKey(UUID mindId, UUID playerId) {}
}
