/*
 * Handles an administrator command that rebuilds a Spore Proto core for a mind that has no living
 * core, and the new core keeps the mind's existing MindId. recover first resolves the query to one
 * mind. It then reads that mind's state from HiveWorldData and MultiMindWorldData and lets
 * MindEmergencyRecoveryRules decide whether recovery is allowed. If it is, recover chooses a
 * position, checks that the chunks around it are loaded, and creates and inserts the Proto. The
 * saved records are changed only in the bookkeeping callback given to completeAfterInsertion.
 * Every refusal goes through fail, which reports an error and returns 0, and success returns 1.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * 心智应急恢复入口：为没有存活核心的心智重建 Proto，保留原 MindId。
 */
public final class MindEmergencyRecoveryService {
    private MindEmergencyRecoveryService() {}

    /**
     * Returns 1 once a Proto has been inserted and 0 on any refusal. Every check runs before the
     * entity is created, so a refused request leaves all saved data unchanged.
     */
    public static int recover(CommandSourceStack source, String query) {
        // Refuses unless the source passes the check at level 2, which is what the
        // administrator-level message reports.
        if (!source.m_6761_(2)) {
            return fail(source, "需要管理员权限（等级 2）。");
        }
        MinecraftServer server = source.m_81377_();
        MindCommandResolver.Resolution resolution = MindCommandResolver.resolve(server, query);
        if (!resolution.found()) {
            // An ambiguous name and an unknown query get different messages, so the user knows
            // when to give the full MindId instead of a name.
            return fail(source, resolution.status() == MindCommandResolver.Status.AMBIGUOUS
                    ? "心智名称不唯一，请指定完整 MindId。"
                    : "未找到指定心智，请指定已有心智的 MindId 或名称。");
        }

        UUID mindId = resolution.mindId();
        HiveWorldData hive = HiveWorldData.get(server.m_129783_());
        MultiMindWorldData multi = MultiMindWorldData.get(server.m_129783_());
        boolean known = hive.getKnownMindIds().contains(mindId);
        boolean archived = multi.isArchived(mindId);
        boolean permanent = hive.isPermanentlyDead(mindId);
        boolean transformed = hive.getMetaState(mindId) != MetamorphosisManager.STATE_NONE;
        boolean liveCore = hasLiveCore(server, mindId);
        boolean nativeRecovery = hive.isNativeRecoveryActive(mindId);
        // A negative respawn time means no respawn is scheduled.
        boolean scheduledRecovery = hive.getRespawnAt(mindId) >= 0L;
        // When the rules refuse, the flags are tested in a fixed order, so a mind that is both
        // archived and permanently dead reports only the archived message. The last message covers
        // any refusal that none of the four flags matches.
        if (!MindEmergencyRecoveryRules.mayRecover(known, archived, permanent, transformed, liveCore, nativeRecovery, scheduledRecovery)) {
            if (archived) return fail(source, "该心智已归档，不能使用应急恢复。");
            if (permanent) return fail(source, "该心智已永久死亡，不能使用应急恢复。");
            if (transformed) return fail(source, "该心智处于转化或人形状态，不能重建 Proto。");
            if (liveCore) return fail(source, "该心智已有存活核心，无需重复恢复。");
            return fail(source, "该心智当前没有恢复事务；未加载本身不代表死亡。");
        }
        // The mind count cap is checked before anything is spawned, so reaching the cap keeps the
        // recovery state as it was, as the message says.
        if (HiveBrain.INSTANCE.countMindEntities(server) >= HiveConfig.MAX_MIND_COUNT.get()) {
            return fail(source, "已达到当前世界的心智数量上限，原恢复状态已保留。");
        }
        // The native recovery origin is preferred. If native recovery is inactive, or either the
        // origin or its dimension is missing, the mind's last known location is used instead.
        BlockPos preferred = nativeRecovery ? hive.getNativeRecoveryOrigin(mindId) : null;
        String dimension = nativeRecovery ? hive.getNativeRecoveryDimension(mindId) : null;
        if (preferred == null || dimension == null) {
            HiveWorldData.MindLocation ownLocation = hive.getLastKnownMindLocation(mindId);
            if (ownLocation == null) {
                return fail(source, "该心智没有可用的原生恢复位置或历史位置。");
            }
            preferred = new BlockPos(ownLocation.x(), ownLocation.y(), ownLocation.z());
            dimension = ownLocation.dimension();
        }
        // The null check turns a dimension string that yields no ResourceLocation into the
        // unavailable-dimension message.
        ResourceLocation dimensionId = ResourceLocation.m_135820_(dimension);
        ServerLevel level = dimensionId == null ? null : server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, dimensionId));
        if (level == null) return fail(source, "该心智记录的维度当前不可用。");
        // The safe-spawn search runs only when every chunk around the preferred position is
        // loaded.
        if (!spawnSearchLoaded(level, preferred)) {
            return fail(source, "恢复位置周围区块尚未加载，请先前往该心智记录的位置再重试。");
        }
        BlockPos safe = HiveBrain.INSTANCE.findSafeSpawnPosition(level, preferred);
        if (safe == null) return fail(source, "恢复位置周围没有安全的核心生成位置。");

        ResourceLocation protoId = ResourceLocation.m_135820_("spore:proto");
        // The spore:proto id must be present in the entity registry before a core can be created.
        if (protoId == null || !BuiltInRegistries.f_256780_.m_7804_(protoId)) {
            return fail(source, "当前未注册 Spore Proto 实体，无法恢复。");
        }
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(protoId);
        Entity created = type.m_20615_(level);
        // A created entity that is not a Mob is refused, because the MindId and the position are
        // then set on the Mob.
        if (!(created instanceof Mob proto)) return fail(source, "无法创建 Spore Proto 实体。");
        MindIdentityManager.setMindId(proto, mindId);
        // Adding 0.5 to x and z centres the Proto on the safe block.
        proto.m_7678_(safe.m_123341_() + 0.5, safe.m_123342_(), safe.m_123343_() + 0.5, 0.0f, 0.0f);
        // The generation is read before insertion and passed unchanged to the fence retirement
        // inside the callback.
        UUID recoveryGeneration = hive.getNativeRecoveryGeneration(mindId);
        // completeAfterInsertion receives the insertion and the bookkeeping as separate callbacks,
        // and its result alone decides between success and the retryable failure.
        boolean inserted = MindEmergencyRecoveryRules.completeAfterInsertion(
                () -> level.m_7967_(proto),
                () -> {
                    // The record that is updated follows the same nativeRecovery flag that chose
                    // the position, so a scheduled respawn is registered rather than completed.
                    if (nativeRecovery) {
                        hive.completeNativeRecovery(mindId, proto);
                    } else {
                        hive.registerRespawnedProto(mindId, proto);
                    }
                    hive.rememberMindLocation(mindId, proto);
                    MindEmergencyRecoveryFence.retire(server, mindId, recoveryGeneration);
                });
        if (!inserted) {
            return fail(source, "核心加入世界失败；原恢复状态已保留，可重试。");
        }
        source.m_288197_(() -> Component.m_237113_("已应急恢复心智「" + hive.getMindName(mindId) + "」：保留原 MindId、生命次数、性格和归属。"), true);
        return 1;
    }

    /**
     * Scans every entity in every level and skips dead entities and hive tumors, so a tumor that
     * carries the MindId does not count as a live core.
     */
    private static boolean hasLiveCore(MinecraftServer server, UUID mindId) {
        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (!entity.m_6084_() || !MindIdentityManager.isMindEntity(entity)
                        || MindIdentityManager.isHiveTumor(entity)) continue;
                if (mindId.equals(MindIdentityManager.peekMindId(entity))) return true;
            }
        }
        return false;
    }

    /**
     * Returns whether every chunk within 16 blocks horizontally of the center
     * is currently loaded.
     */
    private static boolean spawnSearchLoaded(ServerLevel level, BlockPos center) {
        // For example, a center x of 5 gives chunks from floorDiv(-11,16) = -1 to floorDiv(21,16)
        // = 1, which is three columns. floorDiv puts negative coordinates in the correct chunk.
        int minChunkX = Math.floorDiv(center.m_123341_() - 16, 16);
        int maxChunkX = Math.floorDiv(center.m_123341_() + 16, 16);
        int minChunkZ = Math.floorDiv(center.m_123343_() - 16, 16);
        int maxChunkZ = Math.floorDiv(center.m_123343_() + 16, 16);
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int z = minChunkZ; z <= maxChunkZ; z++) {
                // Each chunk is probed at its corner block, at the center's height.
                if (!level.m_46805_(new BlockPos(x * 16, center.m_123342_(), z * 16))) return false;
            }
        }
        return true;
    }

    /**
     * Sends the message to the source as an error and returns 0, the command's failure result.
     */
    private static int fail(CommandSourceStack source, String message) {
        source.m_81352_(Component.m_237113_(message));
        return 0;
    }
}
