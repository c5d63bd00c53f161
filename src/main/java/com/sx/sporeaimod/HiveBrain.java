/*
 * Coordinates the spore hive's mind entities, nutrient (infection-point) accounting and unit
 * deployment on a Minecraft server. A single shared instance keeps a global point pool, mirrored
 * into HiveWorldData whenever a server has been supplied through initialize, while per-mind pools
 * live only in HiveWorldData and are keyed by the mind UUID that MindIdentityManager resolves for
 * a player. ensureProto, the summon helpers and respawnMindWithId find or create "spore:proto"
 * mobs, stamp them with mind IDs and register them as initial or respawned. executeAction turns an
 * AI action string into spawnUnits or spawnUnitsAtTarget calls, which reuse idle units before
 * paying for new ones. state builds a BrainState snapshot around one player.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Singleton: the private constructor means all callers share INSTANCE, so every field below is
 * server-wide state that must be reset through initialize when a server starts.
 */
public final class HiveBrain {
    public static final HiveBrain INSTANCE = new HiveBrain();

    /**
     * Registry ID compared as a string against each entity type's key when searching for protos
     * and counting minds.
     */
    public static final String PROTO_ID = "spore:proto";
    /**
     * Half-width of the box around a centre that findProto and state search; a box, not a sphere,
     * so corners reach further.
     */
    public static final double PROTO_SEARCH_RADIUS = 300.0D;
    /**
     * Minimum gap in game ticks between proto checks in ensureProto while the mind is not
     * respawn-ready.
     */
    private static final long PROTO_CHECK_INTERVAL = 200L;

    private boolean initialized = false;
    /**
     * -1 means "no check yet"; both tick caches use this sentinel so the first call is never
     * throttled.
     */
    private long lastProtoCheckTick = -1L;
    private long lastProtoRespawnAttemptTick = -1L;

    /**
     * Global pool, distinct from the per-mind pools in HiveWorldData; only the no-player overloads
     * and the null-player paths read or change it.
     */
    private int infectionPoints = 0;
    /**
     * Derived from infectionPoints by updateHiveLevel, so it must be recomputed after every change
     * to the global pool.
     */
    private int hiveLevel = 0;
    /**
     * Copied from world data on initialize; ensureProto and state read hibernation per mind from
     * HiveWorldData instead.
     */
    public long hibernationUntil = 0L;
    /**
     * Set by initialize; while null, changes to the global pool stay in memory and are not written
     * to world data.
     */
    private MinecraftServer currentServer = null;
    public long calamityCooldownUntil = 0L;

    private HiveBrain() {
    }

    /**
     * Must run before the global add/deduct methods can persist anything. It clears the tick
     * caches and reloads the global pool and hibernation from the overworld's saved data. Finally
     * it tries to ensure a proto exists.
     */
    public void initialize(MinecraftServer server) {
        this.initialized = true;
        this.currentServer = server;
        this.lastProtoCheckTick = -1L;
        this.lastProtoRespawnAttemptTick = -1L;
        this.calamityCooldownUntil = 0L;

        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        this.infectionPoints = data.getGlobalInfectionPoints();
        this.hibernationUntil = data.getHibernationUntil();
        // hiveLevel is not saved, so it is rebuilt from the freshly loaded points.
        updateHiveLevel();

        ensureProto(server);
    }

    /**
     * Resets the in-memory global pool to the configured starting value and clears cooldown and
     * tick caches. The stored global value is not written here; it changes on the next global add
     * or deduct while a server is set.
     */
    public void forceResetMemory() {
        this.infectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get();
        updateHiveLevel();
        this.calamityCooldownUntil = 0L;
        this.lastProtoCheckTick = -1L;
        this.lastProtoRespawnAttemptTick = -1L;
    }

    /**
     * Runs every precondition before any world search: config enabled, overworld present, primary
     * mind not permanently dead, not hibernating, and no initial proto spawned yet. It then
     * throttles by tick, reuses a nearby proto if one exists, and otherwise summons one with a
     * command. Identity and registration happen in a task queued on the server thread after the
     * command.
     */
    public void ensureProto(MinecraftServer server) {
        if (server == null || !HiveConfig.AUTO_CREATE_PROTO.get()) {
            return;
        }

        ServerLevel overworld = server.m_129783_();
        if (overworld == null) {
            return;
        }

        HiveWorldData data = HiveWorldData.get(overworld);
        UUID primaryMindId = data.getOrCreatePrimaryMindId();
        if (data.isPermanentlyDead(primaryMindId)) {
            return;
        }

        // Game time of the overworld; every tick comparison below uses this one clock.
        long now = overworld.m_46467_();
        if (now < data.getHibernationUntil(primaryMindId)) {
            return;
        }

        if (data.hasSpawnedInitialProto(primaryMindId)) {
            return;
        }

        // If game time is now behind the last recorded check, the caches came from a different
        // timeline. They are cleared so the throttles below cannot block for a long stretch.
        if (lastProtoCheckTick >= 0L && now < lastProtoCheckTick) {
            lastProtoCheckTick = -1L;
            lastProtoRespawnAttemptTick = -1L;
            calamityCooldownUntil = 0L;
        }

        // Two throttles. A respawn-ready mind retries at most once per 20 ticks. Otherwise checks
        // are spaced PROTO_CHECK_INTERVAL apart, e.g. last check at 1000 means nothing happens
        // until tick 1200.
        boolean respawnReady = data.isRespawnReady(primaryMindId, now);
        if (respawnReady) {
            if (lastProtoRespawnAttemptTick >= 0L && now - lastProtoRespawnAttemptTick < 20L) {
                return;
            }
            lastProtoRespawnAttemptTick = now;
        } else {
            if (lastProtoCheckTick >= 0L && !respawnReady && now - lastProtoCheckTick < PROTO_CHECK_INTERVAL) {
                return;
            }
            lastProtoCheckTick = now;
        }

        // The search and the summon both centre on the world spawn point.
        BlockPos spawn = overworld.m_220360_();
        Mob existing = findProto(overworld, spawn);

        // An existing proto within the search box is adopted rather than duplicated. It gets an ID
        // and is registered as initial only when it is not already tracked and the mind has never
        // died.
        if (existing != null) {
            if (!data.hasSpawnedInitialProto(primaryMindId)) {
                MindIdentityManager.setMindId(existing, primaryMindId);
            } else {
                MindIdentityManager.ensureMindId(existing);
            }
            // Called again after the branch so existingMindId holds whatever ID the entity ends up
            // with, whichever branch ran.
            UUID existingMindId = MindIdentityManager.ensureMindId(existing);
            if (!data.isTrackedProto(primaryMindId, existing) && data.getDeathCount(primaryMindId) == 0) {
                data.registerInitialProto(existing);
                data.registerInitialProto(existingMindId, existing);
            }
            return;
        }
        // Any mind entity in any dimension, humanoid or proto, blocks the summon. The count also
        // assigns IDs to those entities as a side effect.
        if (countMindEntities(server) > 0) {
            return;
        }
        boolean isFirstTime = !data.hasSpawnedInitialProto(primaryMindId);
        boolean isRespawn = respawnReady;
        if (!isFirstTime && !isRespawn) {
            return;
        }
        // Without a free surface spot within 16 blocks of spawn, nothing is summoned and the next
        // throttled call tries again.
        BlockPos safeSpawn = findSafeSpawnPosition(overworld, spawn);
        if (safeSpawn == null) {
            return;
        }
        // Locale.ROOT keeps the integers in plain ASCII digits, so the command parses under any
        // default locale.
        String command = String.format(Locale.ROOT, "summon %s %d %d %d",
                PROTO_ID, safeSpawn.m_123341_(), safeSpawn.m_123342_(), safeSpawn.m_123343_());

        try {
            // The command source is bound to the overworld and positioned at the spawn block's
            // centre, so the summon runs in that dimension.
            CommandSourceStack source = server.m_129893_()
                    .m_81327_(overworld)
                    .m_81348_(Vec3.m_82512_(safeSpawn))
                    .m_81324_();

            server.m_129892_().m_230957_(source, command);

            // The proto is looked up in a task queued on the server thread rather than straight
            // away. A death count of zero registers it as initial; otherwise it is registered as
            // respawned.
            server.execute(() -> {
                Mob proto = findProto(overworld, safeSpawn);
                if (proto != null) {
                    if (!data.hasSpawnedInitialProto(primaryMindId)) {
                        MindIdentityManager.setMindId(proto, primaryMindId);
                    } else {
                        MindIdentityManager.ensureMindId(proto);
                    }
                    UUID spawnedMindId = MindIdentityManager.ensureMindId(proto);
                    if (data.getDeathCount(primaryMindId) == 0) {
                        data.registerInitialProto(proto);
                        data.registerInitialProto(spawnedMindId, proto);
                    } else {
                        data.registerRespawnedProto(proto);
                        data.registerRespawnedProto(spawnedMindId, proto);
                    }
                    System.out.println("[Spore AI] 初始 Proto 心智已建立/重建。");
                }
            });
        } catch (Exception exception) {
            System.err.println("[Spore AI] Proto生成失败：" + exception.getMessage());
        }
    }

    /**
     * Returns the first safe surface block. It tries the spawn column first, then squares of
     * radius 1 through 16 around it, scanning dx from -r to r with dz inner. Each radius rescans
     * the inner squares as well. Returns null when no column within 16 blocks on x or z passes
     * isSafeSpawnPosition.
     */
    public BlockPos findSafeSpawnPosition(ServerLevel level, BlockPos spawn) {
        int x = spawn.m_123341_();
        int z = spawn.m_123343_();

        // The heightmap ignores leaves, so canopy tops are not taken as ground;
        // MindCoreRespawnPositionRules then turns the column height into the candidate block.
        int y = level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                x, z);
        MindCoreRespawnPositionRules.Candidate directCandidate =
                MindCoreRespawnPositionRules.surfaceCandidate(x, y, z);

        BlockPos direct = new BlockPos(directCandidate.x(), directCandidate.y(), directCandidate.z());

        if (isSafeSpawnPosition(level, direct)) {
            return direct;
        }

        for (int radius = 1; radius <= 16; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int testX = x + dx;
                    int testZ = z + dz;
                    int testY = level.m_6924_(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            testX, testZ);

                    MindCoreRespawnPositionRules.Candidate candidate =
                            MindCoreRespawnPositionRules.surfaceCandidate(testX, testY, testZ);
                    BlockPos test = new BlockPos(candidate.x(), candidate.y(), candidate.z());

                    if (isSafeSpawnPosition(level, test)) {
                        return test;
                    }
                }
            }
        }

        return null;
    }

    /**
     * 检查位置是否安全（不在方块内）
     */
    private boolean isSafeSpawnPosition(ServerLevel level, BlockPos pos) {
        // Needs two empty blocks, the position and the one above, for a two-block-tall body. The
        // block below must not be empty, so the mob stands on something.
        if (!level.m_46859_(pos)) {
            return false;
        }
        if (!level.m_46859_(pos.m_7494_())) {
            return false;
        }
        if (level.m_46859_(pos.m_7495_())) {
            return false;
        }
        return true;
    }

    /**
     * Returns the proto nearest to center inside a box inflated by PROTO_SEARCH_RADIUS, or null
     * when none is found. Distances are compared squared, which keeps the same order without a
     * square root. On a tie the earlier entity in the list wins because the comparison is strict.
     */
    public Mob findProto(ServerLevel level, BlockPos center) {
        AABB area = new AABB(center).m_82400_(PROTO_SEARCH_RADIUS);
        List<Mob> result = level.m_6443_(
                Mob.class,
                area,
                mob -> {
                    ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_());
                    return id != null && PROTO_ID.equals(id.toString());
                }
        );

        if (result.isEmpty()) {
            return null;
        }

        Vec3 centerVec = Vec3.m_82512_(center);
        Mob nearest = result.get(0);
        double nearestDistance = nearest.m_20238_(centerVec);

        for (int i = 1; i < result.size(); i++) {
            Mob candidate = result.get(i);
            double candidateDistance = candidate.m_20238_(centerVec);

            if (candidateDistance < nearestDistance) {
                nearest = candidate;
                nearestDistance = candidateDistance;
            }
        }

        return nearest;
    }

    /**
     * Walks every loaded entity in every dimension, so the cost grows with total entity count.
     * Humanoid minds and protos each count once: the continue stops a humanoid that is also a
     * proto from counting twice. Each counted entity is given a mind ID if it lacks one.
     */
    public int countMindEntities(MinecraftServer server) {
        if (server == null) {
            return 0;
        }

        int count = 0;

        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof HumanoidMindEntity) {
                    MindIdentityManager.ensureMindId(entity);
                    count++;
                    continue;
                }

                ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
                if (id != null && PROTO_ID.equals(id.toString())) {
                    MindIdentityManager.ensureMindId(entity);
                    count++;
                }
            }
        }

        return count;
    }
    /**
     * 直接召唤 Proto 实体（非命令方式）。
     */
    public Mob summonInitialMind(ServerLevel level, BlockPos preferredPosition) {
        if (level == null || preferredPosition == null) {
            return null;
        }

        MinecraftServer server = level.m_7654_();

        if (countMindEntities(server) >= HiveConfig.MAX_MIND_COUNT.get()) {
            return null;
        }

        BlockPos safeSpawn = findSafeSpawnPosition(level, preferredPosition);
        if (safeSpawn == null) {
            return null;
        }

        ResourceLocation protoId = ResourceLocation.m_135820_(PROTO_ID);
        // Checking the registry first keeps the lookup below from yielding a default type when the
        // ID is unknown.
        if (protoId == null || !BuiltInRegistries.f_256780_.m_7804_(protoId)) {
            return null;
        }

        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(protoId);
        Entity spawned = type.m_20615_(level);

        if (!(spawned instanceof Mob proto)) {
            return null;
        }

        // Adding 0.5 on x and z centres the mob on the block; yaw and pitch start at zero.
        proto.m_7678_(safeSpawn.m_123341_() + 0.5D, safeSpawn.m_123342_(), safeSpawn.m_123343_() + 0.5D, 0.0F, 0.0F);

        // If the level rejects the entity, null is returned before any world data is touched, so a
        // failed add leaves no registration behind.
        if (!level.m_7967_(proto)) {
            return null;
        }

        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        UUID spawnedMindId;
        if (!data.hasSpawnedInitialProto()) {
            MindIdentityManager.setMindId(proto, data.getOrCreatePrimaryMindId());
            data.registerInitialProto(proto);
            spawnedMindId = MindIdentityManager.ensureMindId(proto);
        } else {
            spawnedMindId = MindIdentityManager.ensureMindId(proto);
        }
        // Runs on both branches, so the mind ID is always linked to the proto, and on the first
        // spawn it runs after the entity-only registration.
        data.registerInitialProto(spawnedMindId, proto);

        return proto;
    }

    /**
     * Returns an already loaded mob with this mind ID without checking the cap, so repeat calls do
     * not duplicate a mind. The ID is stamped before the entity joins the level, so it is present
     * from its first tick. Only initial registration is done here.
     */
    public Mob summonMindWithId(ServerLevel level, BlockPos preferredPosition, UUID mindId) {
        if (level == null || preferredPosition == null || mindId == null) return null;
        MinecraftServer server = level.m_7654_();
        Entity existing = MindIdentityManager.findMindEntity(server, mindId);
        if (existing instanceof Mob mob) return mob;
        if (countMindEntities(server) >= HiveConfig.MAX_MIND_COUNT.get()) return null;
        BlockPos safeSpawn = findSafeSpawnPosition(level, preferredPosition);
        ResourceLocation protoId = ResourceLocation.m_135820_(PROTO_ID);
        if (safeSpawn == null || protoId == null || !BuiltInRegistries.f_256780_.m_7804_(protoId)) return null;
        Entity spawned = BuiltInRegistries.f_256780_.m_7745_(protoId).m_20615_(level);
        if (!(spawned instanceof Mob proto)) return null;
        MindIdentityManager.setMindId(proto, mindId);
        proto.m_7678_(safeSpawn.m_123341_() + 0.5D, safeSpawn.m_123342_(), safeSpawn.m_123343_() + 0.5D, 0.0F, 0.0F);
        if (!level.m_7967_(proto)) return null;
        HiveWorldData.get(server.m_129783_()).registerInitialProto(mindId, proto);
        return proto;
    }

    /**
     * Succeeds only when the mind is respawn-ready and not already loaded. It prefers the last
     * known location: the overworld spawn is replaced only when the recorded dimension parses and
     * its level is loaded. On success it adds a respawned registration on top of the initial one
     * made by summonMindWithId.
     */
    public Mob respawnMindWithId(MinecraftServer server, UUID mindId) {
        if (server == null || mindId == null) return null;
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        if (!data.isRespawnReady(mindId, server.m_129783_().m_46467_()) || MindIdentityManager.findMindEntity(server, mindId) != null) return null;
        HiveWorldData.MindLocation location = data.getLastKnownMindLocation(mindId);
        ServerLevel level = server.m_129783_();
        BlockPos preferredPosition = level.m_220360_();
        if (location != null) {
            ResourceLocation dimensionId = ResourceLocation.m_135820_(location.dimension());
            if (dimensionId != null) {
                ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
                ServerLevel recordedLevel = server.m_129880_(dimensionKey);
                if (recordedLevel != null) {
                    level = recordedLevel;
                    preferredPosition = new BlockPos(location.x(), location.y(), location.z());
                }
            }
        }
        Mob proto = summonMindWithId(level, preferredPosition, mindId);
        if (proto != null) data.registerRespawnedProto(mindId, proto);
        return proto;
    }

    /**
     * Creates a proto for a brand-new mind. It draws random UUIDs until MindLifecycleRules accepts
     * one against the archived ID and world data does not already know it. Here the ID is set
     * after the entity joins, and the world is marked as having seen a mind.
     */
    public Mob summonNewWorldMind(ServerLevel level, BlockPos preferredPosition, UUID archivedMindId) {
        if (level == null || preferredPosition == null) {
            return null;
        }

        MinecraftServer server = level.m_7654_();
        HiveWorldData data = HiveWorldData.get(server.m_129783_());

        if (countMindEntities(server) >= HiveConfig.MAX_MIND_COUNT.get()) {
            return null;
        }

        BlockPos safeSpawn = findSafeSpawnPosition(level, preferredPosition);
        ResourceLocation protoId = ResourceLocation.m_135820_(PROTO_ID);

        if (safeSpawn == null || protoId == null || !BuiltInRegistries.f_256780_.m_7804_(protoId)) {
            return null;
        }

        Entity spawned = BuiltInRegistries.f_256780_.m_7745_(protoId).m_20615_(level);
        if (!(spawned instanceof Mob proto)) {
            return null;
        }
        UUID newMindId;
        do {
            newMindId = UUID.randomUUID();
        } while (!MindLifecycleRules.isNewWorldMindId(archivedMindId, newMindId)
                || data.getKnownMindIds().contains(newMindId));

        proto.m_7678_(safeSpawn.m_123341_() + 0.5D, safeSpawn.m_123342_(), safeSpawn.m_123343_() + 0.5D, 0.0F, 0.0F);

        if (!level.m_7967_(proto)) {
            return null;
        }

        MindIdentityManager.setMindId(proto, newMindId);
        data.registerInitialProto(newMindId, proto);
        MultiMindWorldData.get(server.m_129783_()).markWorldHasSeenMind();

        return proto;
    }

    /**
     * Picks where the hive counts as located for a player: the player's active mind entity, else
     * the proto nearest the player, else the centre of the world spawn block. The zero vector is
     * used for a null player.
     */
    public Vec3 getHiveOrigin(ServerPlayer player) {
        if (player == null) {
            return Vec3.f_82478_;
        }

        ServerLevel level = player.m_284548_();
        BlockPos spawn = level.m_220360_();
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        Entity mindEntity = MindIdentityManager.findMindEntity(player.f_8924_, mindId);
        if (mindEntity != null) {
            return mindEntity.m_20182_();
        }
        Mob proto = findProto(level, player.m_20183_());
        return proto != null ? proto.m_20182_() : Vec3.m_82512_(spawn);
    }

    /**
     * Convenience overload that routes to the player's active mind.
     */
    public void observe(ServerPlayer player, HiveEvent event) {
        observe(player, MindIdentityManager.resolveActiveMind(player), event);
    }

    /**
     * Converts event intensity into points as intensity / 2 (integer division), clamped to 0..5.
     * Intensity 7 gives 3, 12 gives 5, and a negative value gives 0, which the add methods then
     * ignore. Without a mind ID, the player-based add resolves the mind itself.
     */
    public void observe(ServerPlayer player, UUID mindId, HiveEvent event) {
        if (event == null) {
            return;
        }

        int gained = Math.max(0, Math.min(5, event.intensity() / 2));
        if (mindId == null) {
            addInfectionPoints(player, gained);
        } else {
            addInfectionPoints(player.m_284548_().m_7654_(), mindId, gained);
        }
    }

    /**
     * Thresholds are inclusive lower bounds: 19 gives level 0, 20 gives 1, 50 gives 2, and 100 or
     * more gives 3. state repeats the same table for per-mind points.
     */
    private void updateHiveLevel() {
        if (infectionPoints >= 100) {
            hiveLevel = 3;
        } else if (infectionPoints >= 50) {
            hiveLevel = 2;
        } else if (infectionPoints >= 20) {
            hiveLevel = 1;
        } else {
            hiveLevel = 0;
        }
    }

    public int hiveLevel() {
        return hiveLevel;
    }

    public int infectionPoints() {
        return infectionPoints;
    }

    /**
     * Per-mind balance of the player's active mind read from world data; a null player falls back
     * to the global pool.
     */
    public int infectionPoints(ServerPlayer player) {
        if (player == null) return infectionPoints;
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        return HiveWorldData.get(player.m_284548_().m_7654_().m_129783_()).getMindInfectionPoints(mindId);
    }

    /**
     * Per-mind deduction. A non-positive amount succeeds without change. Without overdraft the
     * balance must cover the amount. With overdraft it may go as low as minus the configured
     * maximum: points 10, amount 30, max 50 gives -20, which is allowed, while amount 70 would
     * give -60 and fail.
     */
    public boolean deductInfectionPoints(ServerPlayer player, int amount, boolean allowOverdraft) {
        if (player == null) return deductInfectionPoints(amount, allowOverdraft);
        if (amount <= 0) return true;
        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        int points = data.getMindInfectionPoints(mindId);
        int maxOverdraft = HiveConfig.MAX_OVERDRAFT_POINTS.get();
        if (!allowOverdraft && points < amount) return false;
        if (allowOverdraft && points - amount < -maxOverdraft) return false;
        data.setMindInfectionPoints(mindId, points - amount);
        return true;
    }

    /**
     * Routes to the active mind of the player; non-positive amounts are dropped before the mind is
     * resolved.
     */
    public void addInfectionPoints(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) return;
        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        addInfectionPoints(player.m_284548_().m_7654_(), mindId, amount);
    }

    /**
     * Read-modify-write on the stored per-mind balance; a null server or mind, or a non-positive
     * amount, changes nothing.
     */
    public void addInfectionPoints(MinecraftServer server, UUID mindId, int amount) {
        if (server == null || mindId == null || amount <= 0) return;
        HiveWorldData data = HiveWorldData.get(server.m_129783_());
        data.setMindInfectionPoints(mindId, data.getMindInfectionPoints(mindId) + amount);
    }

    /**
     * Same overdraft rules as the per-mind version but on the global pool. hiveLevel is
     * recomputed, and the new total is persisted when a server is known.
     */
    public boolean deductInfectionPoints(int amount, boolean allowOverdraft) {
        if (amount <= 0) {
            return true;
        }

        int maxOverdraft = HiveConfig.MAX_OVERDRAFT_POINTS.get();

        if (!allowOverdraft && infectionPoints < amount) {
            return false;
        }

        if (allowOverdraft && infectionPoints - amount < -maxOverdraft) {
            return false;
        }

        infectionPoints -= amount;
        updateHiveLevel();

        if (currentServer != null) {
            HiveWorldData.get(currentServer.m_129783_())
                    .setGlobalInfectionPoints(infectionPoints);
        }

        return true;
    }

    /**
     * Adds to the global pool only; non-positive amounts are ignored so the pool cannot be lowered
     * through this path.
     */
    public void addInfectionPoints(int amount) {
        if (amount <= 0) {
            return;
        }

        infectionPoints += amount;
        updateHiveLevel();

        if (currentServer != null) {
            HiveWorldData.get(currentServer.m_129783_())
                    .setGlobalInfectionPoints(infectionPoints);
        }
    }
    /**
     * Below the configured affection threshold this is a plain per-mind deduction. At or above it,
     * the player's own points cover what the mind cannot. Example: mind 10, player 15, amount 20
     * takes 10 from the mind and leaves the player 5. The player must not be null, since its level
     * and UUID are read before any check.
     */
    public boolean tryDeductCombinedPoints(ServerPlayer player, int amount, boolean allowOverdraft, double affectionValue) {
        if (amount <= 0) {
            return true;
        }

        HiveWorldData data = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        int playerPts = data.getPlayerPoints(player.m_20148_());
        int mindPoints = infectionPoints(player);

        boolean highAff = affectionValue >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();

        if (!highAff) {
            return deductInfectionPoints(player, amount, allowOverdraft);
        }

        // A negative mind balance counts as zero when judging whether the two pools together cover
        // the amount.
        int effectiveHive = Math.max(0, mindPoints);
        if (effectiveHive + playerPts >= amount) {
            if (effectiveHive >= amount) {
                return deductInfectionPoints(player, amount, false);
            } else {
                int remainder = amount - effectiveHive;
                if (effectiveHive > 0) {
                    deductInfectionPoints(player, effectiveHive, false);
                }
                data.setPlayerPoints(player.m_20148_(), playerPts - remainder);
                return true;
            }
        }

        // If overflow is allowed, drain the personal battery first, then let
        // the mind go negative up to MAX_OVERDRAFT_POINTS.
        if (allowOverdraft) {
            // Example: amount 30, player 5, mind 10, max overdraft 50 gives shortfall 15 and
            // projected -15. The player is drained to 0 and the mind is charged 25, ending at -15.
            // An existing debt is included: mind -5 gives projected -30.
            int maxOverdraft = HiveConfig.MAX_OVERDRAFT_POINTS.get();
            int shortfall = amount - playerPts - effectiveHive;
            int projected = (mindPoints < 0 ? mindPoints : 0) - shortfall;
            if (projected < -maxOverdraft) return false;
            if (playerPts > 0) data.setPlayerPoints(player.m_20148_(), 0);
            return deductInfectionPoints(player, amount - playerPts, true);
        }
        return false;
    }

    /**
     * Delegates to UnitNutrientCostService, so callers see the same price that spawnUnits charges.
     */
    public int getDeploymentCost(String unit) {
        return UnitNutrientCostService.cost(unit);
    }

    /**
     * For a null player no mind is resolved and the other overload returns an empty snapshot.
     */
    public BrainState state(ServerPlayer player) {
        return state(player, player == null ? null : MindIdentityManager.resolveActiveMind(player));
    }

    /**
     * Fills a BrainState for the player and mind. When a mind ID is given but its entity is not
     * loaded, no nearest-proto fallback is used and protoExists stays false. Spores are counted
     * around the world spawn, not the player. When filtering by mind, only units affiliated with
     * that mind count.
     */
    public BrainState state(ServerPlayer player, UUID mindId) {
        BrainState state = new BrainState();
        if (player == null) {
            return state;
        }

        ServerLevel level = player.m_284548_();
        BlockPos spawn = level.m_220360_();
        Entity exactMind = MindIdentityManager.findMindEntity(player.f_8924_, mindId);
        LivingEntity proto = exactMind instanceof LivingEntity living
                ? living
                : (mindId == null ? findProto(level, player.m_20183_()) : null);

        state.protoExists = proto != null;
        if (proto != null) {
            state.protoX = proto.m_20185_();
            state.protoY = proto.m_20186_();
            state.protoZ = proto.m_20189_();
            state.protoHealth = proto.m_21223_();
            state.protoMaxHealth = proto.m_21233_();
            state.protoDistance = proto.m_20270_(player);
        } else {
            // Without a proto, coordinates fall back to the spawn block and the distance stays at
            // the maximum so distance checks treat it as infinitely far.
            state.protoX = spawn.m_123341_();
            state.protoY = spawn.m_123342_();
            state.protoZ = spawn.m_123343_();
            state.protoDistance = Double.MAX_VALUE;
        }

        AABB area = new AABB(spawn).m_82400_(PROTO_SEARCH_RADIUS);
        List<Entity> spores = level.m_6443_(
                Entity.class,
                area,
                candidate -> isSporeEntity(candidate)
                        && (mindId == null || mindId.equals(MindAffiliationManager.getAffiliatedMindId(candidate)))
        );

        state.sporeCount = spores.size();

        for (Entity entity : spores) {
            // sporeCount includes every matching entity; aliveSporeMobs counts only living
            // entities that still report alive.
            if (entity instanceof LivingEntity livingSpore && livingSpore.m_6084_()) {
                state.aliveSporeMobs++;
            }

            // Compares identity with the player, so only mobs whose current target is this player
            // count as attackers.
            if (entity instanceof Mob mob && mob.m_5448_() == player) {
                state.attackingPlayerCount++;
            }
        }

        // An enchanter is any mob carrying the "spore_enchanter" tag within 16 blocks of the
        // player's bounding box.
        AABB enchanterBox = player.m_20191_().m_82400_(16.0D);
        state.hasEnchanter = !level.m_6443_(
                Mob.class,
                enchanterBox,
                m -> m.m_19880_().contains("spore_enchanter")
        ).isEmpty();

        // The player overload resolves the active mind, so per-mind points are read either way,
        // and the level is derived with the same thresholds as updateHiveLevel.
        state.infectionPoints = mindId == null
                ? infectionPoints(player)
                : HiveWorldData.get(player.m_284548_().m_7654_().m_129783_()).getMindInfectionPoints(mindId);
        state.hiveLevel = state.infectionPoints >= 100 ? 3
                : state.infectionPoints >= 50 ? 2
                : state.infectionPoints >= 20 ? 1
                : 0;
        state.hibernationUntil = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_()).getHibernationUntil(mindId);

        return state;
    }

    /**
     * Any entity whose type is registered under the "spore" namespace counts, whatever its path.
     */
    public static boolean isSporeEntity(Entity entity) {
        if (entity == null) {
            return false;
        }

        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return id != null && "spore".equals(id.m_135827_());
    }

    /**
     * Maps an AI action to deployment. Above the affection threshold the player is treated as
     * helped, so STALK and TAUNT become REINFORCE. A TAUNT from a non-helper becomes STALK with at
     * least 20 nutrients, otherwise OBSERVE. SCOUT, STALK, REINFORCE and ASSAULT spawn units;
     * every other action does nothing. Null player or tracking aborts; null affection defaults to
     * 50.
     */
    public void executeAction(
            ServerPlayer player,
            String action,
            String role,
            String requestedUnit,
            int count,
            int distance,
            PlayerRelationship relationship,
            BrainState state,
            PlayerTrackingState tracking,
            HiveAffection affection,
            Vec3 targetPos
            ) {
        if (player == null || tracking == null) {
            return;
        }

        if (affection == null) {
            affection = new HiveAffection(50.0D);
        }

        String normalized = action == null ? "OBSERVE" : action.toUpperCase(Locale.ROOT);

        boolean isHelper = affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        boolean hostileProvocation = !isHelper && normalized.equals("TAUNT");
        // Negative balances are treated as zero so debt never raises the provocation thresholds.
        int provocationNutrients = hostileProvocation ? Math.max(0, infectionPoints(player)) : 0;

        if (isHelper) {
            if (normalized.equals("STALK") || normalized.equals("TAUNT")) {
                normalized = "REINFORCE";
            }
        } else if (hostileProvocation) {
            normalized = provocationNutrients >= 20 ? "STALK" : "OBSERVE";
        }

        double confidence = tracking.getConfidence();
        // With the affection option turned off, affection leaves summon counts unchanged.
        double summonMultiplier = !HiveConfig.AFFECTION_AFFECTS_SUMMON.get()
                ? 1.0D
                : affection.summonMultiplier();

        int dangerCap;

        // The confidence bands give the danger cap: 80 gives 3, 60 gives 2, 40 gives 1. It rises
        // to 4 only at confidence 90 or more when the global hiveLevel field is 3.
        if (confidence >= 75.0D) {
            dangerCap = 3;
        } else if (confidence >= 55.0D) {
            dangerCap = 2;
        } else {
            dangerCap = 1;
        }

        if (hiveLevel >= 3 && confidence >= 90.0D) {
            dangerCap = 4;
        }

        // A hostile provocation caps danger by nutrients as well. With 60 nutrients and confidence
        // 80 the cap is min(3, 2) = 2.
        if (hostileProvocation) {
            int nutrientDangerCap = provocationNutrients >= 200 ? 4 : provocationNutrients >= 100 ? 3 : provocationNutrients >= 50 ? 2 : provocationNutrients >= 20 ? 1 : 0;
            dangerCap = Math.min(dangerCap, nutrientDangerCap);
        }

        switch (normalized) {
            // Scouting always sends one unit 10 blocks from the estimated player position.
            case "SCOUT" -> spawnUnits(player, role, requestedUnit, 1, 10, dangerCap, tracking, isHelper, affection.get());

            case "STALK" -> {
                // Two stalkers at confidence 70 or more, but a provoked stalk with fewer than 200
                // nutrients sends one; closer spacing of 10 blocks applies from confidence 75.
                int stalkCount = confidence >= 70.0D ? 2 : 1;
                if (hostileProvocation) {
                    stalkCount = Math.min(stalkCount, provocationNutrients >= 200 ? 2 : 1);
                }
                spawnUnits(
                        player,
                        role,
                        requestedUnit,
                        stalkCount,
                        confidence >= 75.0D ? 10 : 16,
                        dangerCap,
                        tracking,
                        isHelper,
                        affection.get()
                );
            }

            case "REINFORCE" -> {
               // Count is the request scaled by the multiplier and clamped to a confidence-based
               // ceiling. Request 4, multiplier 0.6 and confidence 70 give round(2.4) = 2 within
               // 1..2.
               spawnUnits(player, role, requestedUnit, clamp((int)Math.round(Math.max(1, count) * summonMultiplier), 1, confidence >= 85.0D ? 3 : confidence >= 60.0D ? 2 : 1), 15, dangerCap, tracking, isHelper, affection.get());
            }

            case "ASSAULT" -> {
                // Same scaling with stricter bands. With a target position units scatter around
                // it; otherwise they ring the player at 12 or 18 blocks depending on confidence.
                int assaultCount = clamp((int)Math.round(Math.max(1, count) * summonMultiplier), 1, confidence >= 90.0D ? 3 : confidence >= 75.0D ? 2 : 1);
                int tacticalDistance = confidence >= 85.0D ? 12 : 18;
                if (targetPos != null) {
                    spawnUnitsAtTarget(player, role, requestedUnit, assaultCount, targetPos, dangerCap, isHelper, affection.get());
                } else {
                    spawnUnits(player, role, requestedUnit, assaultCount, tacticalDistance, dangerCap, tracking, isHelper, affection.get());
                }
            }

            default -> {
            }
        }
    }

    /**
     * Deploys up to count units near the player's estimated position. Idle units of the same type
     * within 80 blocks of the hive origin are teleported first. The rest are new spawns the mind
     * can afford, each paid for before it joins. Non-helpers are blocked during the mind's
     * calamity cooldown, which is read from world data.
     */
    private void spawnUnits(
            ServerPlayer player,
            String role,
            String requestedUnit,
            int count,
            int tacticalDistance,
            int dangerCap,
            PlayerTrackingState tracking,
            boolean isHelper,
            double affectionValue
    ) {
        if (!HiveConfig.ENABLE_SUMMON.get()) {
            return;
        }

        UUID mindId = MindIdentityManager.resolveActiveMind(player);

        // 灾厄冷却期间，非协助模式下不部署单位
        HiveWorldData hive = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        if (player.m_284548_().m_46467_() < hive.getCalamityCooldownUntil(mindId) && !isHelper) return;

        // A bare name such as "Leaper" becomes "spore:leaper"; an empty request falls back to a
        // unit chosen by the danger cap.
        String unit = requestedUnit == null ? "" : requestedUnit.trim();
        if (!unit.isBlank() && !unit.contains(":")) {
            unit = "spore:" + unit.toLowerCase(Locale.ROOT);
        }

        if (unit.isBlank()) {
            unit = fallbackUnit(role, dangerCap);
        }

        // IDs with another namespace are rejected here, so this method only places spore units.
        if (!unit.startsWith("spore:")) {
            return;
        }

        if (!SporeUnitCatalog.isDeployableUnit(unit)) {
            return;
        }

        unit = SporeUnitCatalog.canonicalizeId(unit);
        int cost = UnitNutrientCostService.cost(unit);

        // 在心智位置周围 80 格内寻找可复用的空闲单位
        Vec3 protoPos = getHiveOrigin(player);
        AABB searchBox = new AABB(
                protoPos.f_82479_ - 80.0D, protoPos.f_82480_ - 80.0D, protoPos.f_82481_ - 80.0D,
                protoPos.f_82479_ + 80.0D, protoPos.f_82480_ + 80.0D, protoPos.f_82481_ + 80.0D
        );

        String targetUnitId = unit;
        // Reusable units are idle (no target), not mind entities, not tagged as helpers, and
        // either unaffiliated or affiliated with the deploying mind.
        List<Mob> existingUnits = player.m_284548_().m_6443_(
                Mob.class,
                searchBox,
                m -> {
                    ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(m.m_6095_());
                    UUID affiliation = MindAffiliationManager.getAffiliatedMindId(m);
                    return id != null && id.toString().equals(targetUnitId) && m.m_5448_() == null
                            && !MindIdentityManager.isMindEntity(m)
                            && !m.m_19880_().contains("spore_helper")
                            && (affiliation == null || mindId.equals(affiliation));
                }
        );

        int availableToTeleport = existingUnits.size();
        int unitsToTeleport = Math.min(count, availableToTeleport);
        int unitsToSpawn = count - unitsToTeleport;

        // Example: count 3, one idle unit, 25 points and cost 10 teleport 1 and allow 2 spawns, so
        // 3 are deployed. A cost of zero or less allows no new spawns, only teleports.
        int affordableSpawnCount = cost <= 0 ? 0 : Math.max(0,
                hive.getMindInfectionPoints(mindId) / cost);
        int actualSpawnCount = clamp(unitsToSpawn, 0, affordableSpawnCount);
        int totalDeployed = unitsToTeleport + actualSpawnCount;

        if (totalDeployed == 0) {
            return;
        }

        long gameTime = player.m_284548_().m_46467_();
        Vec3 estimated = tracking.getEstimatedPosition(gameTime);
        double uncertainty = tracking.getUncertaintyRadius();

        int teleportedSoFar = 0;
        int landed = 0;

        for (int i = 0; i < totalDeployed; i++) {
            // Each unit lands on a ring of tacticalDistance around the estimated position, pushed
            // by a random offset up to the tracking uncertainty, so spread grows with uncertainty.
            double randomAngle = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);
            double randomRadius = ThreadLocalRandom.current().nextDouble(0.0D, uncertainty);
            double tacticalAngle = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);

            double spawnX = estimated.f_82479_ + Math.cos(tacticalAngle) * tacticalDistance + Math.cos(randomAngle) * randomRadius;
            double spawnZ = estimated.f_82481_ + Math.sin(tacticalAngle) * tacticalDistance + Math.sin(randomAngle) * randomRadius;

            BlockPos approximate = BlockPos.m_274561_(spawnX, estimated.f_82480_, spawnZ);
            int surfaceY = player.m_284548_().m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    approximate.m_123341_(),
                    approximate.m_123343_()
            );
            // Placed one block above the surface, but never below a level-defined minimum plus
            // two.
            double spawnY = Math.max(player.m_284548_().m_141937_() + 2, surfaceY + 1);

            // 1. 优先瞬移已有的实体
            if (teleportedSoFar < unitsToTeleport) {
                Mob m = existingUnits.get(teleportedSoFar);
                m.m_6021_(spawnX, spawnY, spawnZ);
                MindAffiliationManager.markDeployed(m, mindId);
                if (isHelper) MindIdentityManager.markHelper(m, player);
                teleportedSoFar++;
                continue;
            }

            // 2. 已有实体用完后，扣除养分生成新实体
            ResourceLocation unitId = ResourceLocation.m_135820_(unit);
            EntityType<?> type = unitId == null
                    ? null
                    : BuiltInRegistries.f_256780_.m_7745_(unitId);

            Entity spawned = type == null ? null : type.m_20615_(player.m_284548_());

            // When the type cannot be created as a Mob the slot is skipped without charging
            // anything.
            if (!(spawned instanceof Mob mob)) {
                continue;
            }

            mob.m_7678_(spawnX, spawnY, spawnZ, player.m_146908_(), 0.0F);

            // Payment happens before the entity joins. When it fails the mob is discarded and the
            // loop stops, because the balance only falls within this loop except for refunds.
            if (!hive.tryDeductMindInfectionPoints(mindId, cost)) {
                mob.m_146870_();
                break;
            }

            // Affiliation and the helper mark are applied before the entity joins the level, so it
            // enters with them.
            MindAffiliationManager.markDeployed(mob, mindId);
            if (isHelper) {
                MindIdentityManager.markHelper(mob, player);
            }

            if (!player.m_284548_().m_7967_(mob)) {
                // 孢子入场失败时退回养分，避免召唤入场失败被白白扣除
                hive.setMindInfectionPoints(mindId, hive.getMindInfectionPoints(mindId) + cost);
                mob.m_146870_();
            } else {
                landed++;
            }
        }
        // Units sent to the player's side are the mind's personal combat support; in its wars they
        // count toward mass_deployment.
        if (isHelper) MindWarAchievementManager.onPersonalCombatSupportDeployed(player.m_284548_(), mindId, unit,
                teleportedSoFar + landed, gameTime);
    }

    /**
     * Target-point variant of spawnUnits with the same filtering, reuse and payment rules. The
     * count is clamped to 1..64, and units scatter 2 to 6 blocks around targetPos. A burst of 30
     * particles marks the target even when nothing was deployed.
     */
    private void spawnUnitsAtTarget(ServerPlayer player, String role, String requestedUnit, int count, Vec3 targetPos, int dangerCap, boolean isHelper, double affectionValue) {
        if (!HiveConfig.ENABLE_SUMMON.get() || targetPos == null) return;

        UUID mindId = MindIdentityManager.resolveActiveMind(player);
        HiveWorldData hive = HiveWorldData.get(player.m_284548_().m_7654_().m_129783_());
        if (player.m_284548_().m_46467_() < hive.getCalamityCooldownUntil(mindId) && !isHelper) return;

        String unit = requestedUnit == null ? "" : requestedUnit.trim();
        if (!unit.isBlank() && !unit.contains(":")) unit = "spore:" + unit.toLowerCase(Locale.ROOT);
        if (unit.isBlank()) unit = fallbackUnit(role, dangerCap);
        if (!unit.startsWith("spore:")) return;

        if (!SporeUnitCatalog.isDeployableUnit(unit)) return;

        unit = SporeUnitCatalog.canonicalizeId(unit);
        int safeCount = clamp(count, 1, 64);
        int cost = UnitNutrientCostService.cost(unit);

        // 在心智位置周围 80 格内寻找可复用的空闲单位
        Vec3 protoPos = getHiveOrigin(player);
        AABB searchBox = new AABB(
                protoPos.f_82479_ - 80.0D, protoPos.f_82480_ - 80.0D, protoPos.f_82481_ - 80.0D,
                protoPos.f_82479_ + 80.0D, protoPos.f_82480_ + 80.0D, protoPos.f_82481_ + 80.0D
        );

        String targetUnitId = unit;
        List<Mob> existingUnits = player.m_284548_().m_6443_(
                Mob.class,
                searchBox,
                m -> {
                    ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(m.m_6095_());
                    UUID affiliation = MindAffiliationManager.getAffiliatedMindId(m);
                    return id != null && id.toString().equals(targetUnitId) && m.m_5448_() == null
                            && !MindIdentityManager.isMindEntity(m)
                            && !m.m_19880_().contains("spore_helper")
                            && (affiliation == null || mindId.equals(affiliation));
                }
        );

        int availableToTeleport = existingUnits.size();
        int unitsToTeleport = Math.min(safeCount, availableToTeleport);
        int unitsToSpawn = safeCount - unitsToTeleport;

        int affordableSpawnCount = cost <= 0 ? 0 : Math.max(0,
                hive.getMindInfectionPoints(mindId) / cost);
        int actualSpawnCount = clamp(unitsToSpawn, 0, affordableSpawnCount);
        int totalDeployed = unitsToTeleport + actualSpawnCount;

        if (totalDeployed == 0) return;

        int landed = 0;
        for (int i = 0; i < totalDeployed; i++) {
            // 模拟目标点周围小范围散布（xz 平面上随机偏移 2~6 格，y 轴不偏移）
            double angle = ThreadLocalRandom.current().nextDouble(0.0D, Math.PI * 2.0D);
            double radius = ThreadLocalRandom.current().nextDouble(2.0D, 6.0D);

            double spawnX = targetPos.f_82479_ + Math.cos(angle) * radius;
            double spawnZ = targetPos.f_82481_ + Math.sin(angle) * radius;

            BlockPos approximate = BlockPos.m_274561_(spawnX, targetPos.f_82480_, spawnZ);
            int surfaceY = player.m_284548_().m_6924_(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    approximate.m_123341_(),
                    approximate.m_123343_()
            );
            double spawnY = Math.max(player.m_284548_().m_141937_() + 2, surfaceY + 1);

            // Here the loop index picks the reused unit directly, since all teleports come before
            // any spawn.
            if (i < unitsToTeleport) {
                Mob mob = existingUnits.get(i);
                mob.m_6021_(spawnX, spawnY, spawnZ);
                MindAffiliationManager.markDeployed(mob, mindId);
                if (isHelper) MindIdentityManager.markHelper(mob, player);
                continue;
            }

            ResourceLocation unitId = ResourceLocation.m_135820_(unit);
            EntityType<?> type = unitId == null ? null : BuiltInRegistries.f_256780_.m_7745_(unitId);
            Entity spawned = type == null ? null : type.m_20615_(player.m_284548_());

            if (spawned instanceof Mob mob) {
                mob.m_7678_(spawnX, spawnY, spawnZ, player.m_146908_(), 0.0F);
                if (!hive.tryDeductMindInfectionPoints(mindId, cost)) {
                    mob.m_146870_();
                    break;
                }
                MindAffiliationManager.markDeployed(mob, mindId);
                if (isHelper) MindIdentityManager.markHelper(mob, player);
                if (!player.m_284548_().m_7967_(mob)) {
                    // 孢子入场失败时退回养分，避免召唤入场失败被白白扣除
                    hive.setMindInfectionPoints(mindId, hive.getMindInfectionPoints(mindId) + cost);
                    mob.m_146870_();
                } else {
                    landed++;
                }
            }
        }
        // Reports teleports plus joined spawns only in helper mode; failed or refunded spawns are
        // excluded.
        if (isHelper) MindWarAchievementManager.onPersonalCombatSupportDeployed(player.m_284548_(), mindId, unit,
                unitsToTeleport + landed, player.m_284548_().m_46467_());

        player.m_284548_().m_8767_(
                ParticleTypes.f_123784_,
                targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_,
                30, 1.5D, 0.5D, 1.5D, 0.05D
        );
    }

    /**
     * Maps the danger cap to a unit: 1 or less gives scamper, 2 gives leaper, 3 gives knight, and
     * 4 or more gives vanguard.
     */
    private String fallbackUnit(String role, int dangerCap) {
        if (dangerCap <= 1) {
            return "spore:scamper";
        }
        if (dangerCap == 2) {
            return "spore:leaper";
        }
        if (dangerCap == 3) {
            return "spore:knight";
        }
        return "spore:vanguard";
    }

    /**
     * Assumes min <= max; otherwise max wins, for example clamp(5, 3, 2) returns 3.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Plain mutable snapshot filled by state. The defaults describe "no proto found": zero
     * position and health, and an infinite distance.
     */
    public static final class BrainState {
        public boolean protoExists = false;
        public double protoX = 0.0D;
        public double protoY = 0.0D;
        public double protoZ = 0.0D;
        public float protoHealth = 0.0F;
        public float protoMaxHealth = 0.0F;
        /**
         * Double.MAX_VALUE stands for "no proto" so any nearness comparison fails.
         */
        public double protoDistance = Double.MAX_VALUE;

        /**
         * sporeCount covers every spore-namespace entity in range; aliveSporeMobs and
         * attackingPlayerCount are subsets of it.
         */
        public int sporeCount = 0;
        public int aliveSporeMobs = 0;
        public int attackingPlayerCount = 0;

        /**
         * Derived in state from the per-mind infectionPoints with the same thresholds as
         * updateHiveLevel.
         */
        public int hiveLevel = 0;
        public int infectionPoints = 0;

        public boolean hasEnchanter = false;

        /**
         * Game tick until which the mind hibernates, read from world data for the requested mind.
         */
        public long hibernationUntil = 0L;
    }
}
