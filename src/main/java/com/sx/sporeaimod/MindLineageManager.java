/*
 * Tracks which mind (a UUID) each spore entity belongs to as entities are born, infected, evolved,
 * linked or orphaned. It uses two world-data objects, both fetched through the level's server:
 * HiveWorldData holds per-mind life state (death count, permanent death, recovery flags,
 * metamorphosis state), and MultiMindWorldData holds brain-remnant lineage records keyed by
 * dimension and block position. Brain blocks recorded by recordBrainRemnant later let inheritTumor
 * give a new tumor the mind of the remnant at or near its trigger point. Tumors left without a
 * live lineage are tagged exhausted, and both canTumorCreateProto and
 * filterTumorAbsorptionCandidates read that tag. insertMatureProto spawns a proto only after
 * canTumorCreateProto passes, and only then does commitProtoFromTumor finish native recovery.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class MindLineageManager {
    /**
     * Persistent-data flag set on tumors whose lineage is no longer live or is archived; while it
     * is set, canTumorCreateProto returns false and filterTumorAbsorptionCandidates returns an
     * empty list.
     */
    public static final String EXHAUSTED_LINEAGE_KEY = "spore_ai_exhausted_lineage";

    private MindLineageManager() {}

    /**
     * A remnant is recorded only on a server level, and only when proto already has a mind id,
     * that mind's metamorphosis state is STATE_NONE, and the block at pos has a "spore" registry
     * namespace with "brain" in its path. The record stores the dimension id, the mind's current
     * death count as its generation, and the result of canLineageRegenerate for the mind's
     * permanent-death flag.
     */
    public static void recordBrainRemnant(Entity proto, BlockPos pos) {
        if (!(proto != null && pos != null && proto.m_9236_() instanceof ServerLevel level)) return;
        UUID mind = MindIdentityManager.peekMindId(proto);
        if (mind == null) return;

        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        if (hive.getMetaState(mind) != MetamorphosisManager.STATE_NONE) return;
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(level.m_8055_(pos).m_60734_());
        if (id == null || !"spore".equals(id.m_135827_()) || !id.m_135815_().contains("brain")) return;

        boolean active = MindLifecycleRules.canLineageRegenerate(hive.isPermanentlyDead(mind));
        MultiMindWorldData.get(level.m_7654_().m_129783_()).recordLineage(level.m_46472_().m_135782_().toString(), pos, mind, hive.getDeathCount(mind), active);
    }

    /**
     * Written before the first reconcile attempt, so each tumor is reconciled at most once, even
     * when no lineage is found.
     */
    private static final String TUMOR_LINEAGE_RECONCILED_KEY = "spore_ai_tumor_lineage_reconciled";
    /**
     * Minimum number of active remnants of the current generation; used by the proto-death check
     * and when choosing a nearby native candidate.
     */
    public static final int NATIVE_TUMOR_MINIMUM_REMNANTS = 3;

    /**
     * 原生恢复进行中且尚未转入 Tumor 恢复时，若本世代的活动遗迹不足，则回退到原生恢复流程。
     */
    public static void completeProtoDeathProducer(ServerLevel level, LivingEntity sourceProto) {
        if (level == null || sourceProto == null) return;
        UUID mindId = MindIdentityManager.peekMindId(sourceProto);
        if (mindId == null) return;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        // Acts only while native recovery is running and has not yet switched to tumor recovery,
        // since only then is there a proto-driven recovery to fall back from.
        if (!hive.isNativeRecoveryActive(mindId) || hive.isNativeTumorRecovery(mindId)) return;
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        // For example, with death count 2 and active remnants of generations 1, 2 and 2, only two
        // match the current generation, so the mind is not anchored and falls back to native
        // recovery with the value from m_46467_.
        boolean anchored = state.hasActiveLineageForMind(mindId) && state.countActiveLineageForMindGeneration(mindId, hive.getDeathCount(mindId)) >= NATIVE_TUMOR_MINIMUM_REMNANTS;
        if (!anchored) MindCoreLifecycleService.fallbackNativeRecovery(level, mindId, level.m_46467_());
    }

    /**
     * 新 Tumor 继承触发位置的脑族血脉；血脉已耗尽或已归档时只做耗尽标记。
     */
    public static Entity inheritTumor(Level rawLevel, BlockPos triggerPos, Entity tumor) {
        // A non-server level or a missing argument returns the tumor untouched, with no
        // affiliation and no exhausted flag.
        if (!(rawLevel instanceof ServerLevel level) || triggerPos == null || tumor == null) return tumor;
        MultiMindWorldData lineage = MultiMindWorldData.get(level.m_7654_().m_129783_());
        String dimension = level.m_46472_().m_135782_().toString();
        // 优先使用触发位置的遗迹记录；没有记录时在附近遗迹中选出唯一候选。
        MultiMindWorldData.LineageRecord sharedRecord = lineage.getLineage(dimension, triggerPos);
        UUID mindId;
        boolean lineageActive;
        // An exact record wins. Without one, a null cluster leaves the tumor unaffiliated and
        // unflagged, unlike the exhausted case below.
        if (sharedRecord != null) {
            mindId = sharedRecord.mindId();
            lineageActive = sharedRecord.active();
        } else {
            MindNativeTumorLineageRules.Candidate nativeCluster = resolveNativeTumorCluster(level, lineage, dimension, triggerPos);
            if (nativeCluster == null) return tumor;
            mindId = nativeCluster.mindId();
            lineageActive = nativeCluster.active();
        }
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        // Both conditions must hold: the record's own active flag, and whether the mind can still
        // regenerate now, because the record may predate the mind's permanent death.
        boolean live = lineageActive && MindLifecycleRules.canLineageRegenerate(hive.isPermanentlyDead(mindId));
        if (!live || lineage.isArchived(mindId)) {
            // Exhausted tumors keep the mind id only as a string, not as an affiliation, so
            // getAffiliatedMindId sees them as unowned while this flag still blocks them.
            tumor.getPersistentData().m_128379_(EXHAUSTED_LINEAGE_KEY, true);
            tumor.getPersistentData().m_128359_("spore_ai_exhausted_mind_id", mindId.toString());
            return tumor;
        }
        MindIdentityManager.setMindId(tumor, mindId);
        MindAffiliationManager.markAffiliated(tumor, mindId, MindAffiliationManager.AffiliationSource.LINEAGE);
        MindEmergencyRecoveryFence.stampNewTumor(tumor, hive, mindId);
        // Read before markTumorRecovery because that call can change isNativeTumorRecovery.
        // Comparing the flags before and after detects the switch from proto-driven to tumor
        // recovery, and only that switch fires the achievement hook.
        boolean progressImported = hive.isNativeRecoveryActive(mindId) && !hive.isNativeTumorRecovery(mindId);
        // Both branches pass the same id, because mindId was taken from sharedRecord whenever a
        // record exists.
        if (sharedRecord != null) hive.markTumorRecovery(sharedRecord.mindId());
        else hive.markTumorRecovery(mindId);
        boolean recoveryStartedFromProto = progressImported && hive.isNativeTumorRecovery(mindId);
        if (recoveryStartedFromProto) MindRecoveryAchievementManager.onTumorRecoveryStarted(level, mindId);
        // Reached only after a tumor has actually joined a live lineage.
        lineage.markWorldHasSeenMind();
        return tumor;
    }

    /**
     * 为尚无归属的 Tumor 补记一次脑族血脉，以其脚下方块作为触发位置。
     */
    public static void reconcileNativeTumorLineage(Entity tumor) {
        if (!(tumor != null && tumor.m_9236_() instanceof ServerLevel level)) return;
        // Skips tumors that already have an affiliation or were already reconciled.
        if (MindAffiliationManager.getAffiliatedMindId(tumor) != null || tumor.getPersistentData().m_128471_(TUMOR_LINEAGE_RECONCILED_KEY)) return;
        tumor.getPersistentData().m_128379_(TUMOR_LINEAGE_RECONCILED_KEY, true);
        // The block below the tumor's position is the trigger, so a tumor standing on a recorded
        // brain block takes that record directly.
        inheritTumor(level, tumor.m_20183_().m_7495_(), tumor);
    }

    /**
     * Looks up records near triggerPos, passing 8 as the search range, and turns each into a
     * Candidate. A candidate is eligible when its mind has native recovery running, is not
     * permanently dead and is not archived, and it is current when its generation equals the
     * mind's death count. selectUniqueCandidate then picks one using the three-remnant minimum, or
     * returns null.
     */
    private static MindNativeTumorLineageRules.Candidate resolveNativeTumorCluster(ServerLevel level, MultiMindWorldData lineage, String dimension, BlockPos triggerPos) {
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        List<MindNativeTumorLineageRules.Candidate> nearby = lineage.findLineageNear(dimension, triggerPos, 8).stream()
                .map(record -> new MindNativeTumorLineageRules.Candidate(record.mindId(), record.generation(), record.active(), hive.isNativeRecoveryActive(record.mindId()) && !hive.isPermanentlyDead(record.mindId()) && !lineage.isArchived(record.mindId()), record.generation() == hive.getDeathCount(record.mindId())))
                .toList();
        return MindNativeTumorLineageRules.selectUniqueCandidate(nearby, NATIVE_TUMOR_MINIMUM_REMNANTS);
    }

    /** 孩子继承父母的归属 MindId（父母本身是 Mind 实体时取其 MindId），并登记战争巢穴。 */
    public static Entity inheritChild(Entity parent, Entity child) {
        // The parent's affiliation is preferred; a mind entity with no affiliation falls back to
        // its own mind id.
        if (parent == null || child == null) return child; UUID mindId = MindAffiliationManager.getAffiliatedMindId(parent);
        if (mindId == null && MindIdentityManager.isMindEntity(parent)) mindId = MindIdentityManager.peekMindId(parent);
        if (mindId == null) return child;
        // Mind 实体写入本体 MindId；其他单位只标记血脉归属。
        if (MindIdentityManager.isMindEntity(child)) MindIdentityManager.setMindId(child, mindId); else MindAffiliationManager.markLineage(child, mindId);
        // Nest registration happens only when a mind id was found; otherwise the child is returned
        // before this point.
        WarTerritoryService.registerNest(child);
        return child;
    }

    public static boolean insertNativeOffspring(Level level, Entity parent, Entity child) {
        // The parent's affiliation is read once and passed to MindNativeOffspringBirth.insert,
        // together with a callback that ignores its argument and runs inheritChild on the captured
        // parent and child, and a callback that spawns the child. That call's boolean is returned.
        UUID affiliatedMindId = MindAffiliationManager.getAffiliatedMindId(parent);
        return MindNativeOffspringBirth.insert(
                affiliatedMindId,
                ignored -> inheritChild(parent, child),
                () -> level.m_7967_(child));
    }

    /** 感染产物继承来源的脑族归属，并标记为被感染单位。 */
    public static Entity inheritInfected(Entity source, Entity child) {
        if (source == null || child == null) return child;
        // resolveInfectedMind turns the source's affiliation into the mind the infected child
        // joins; null stops before any tagging.
        UUID mindId = MindAffiliationRules.resolveInfectedMind(MindAffiliationManager.getAffiliatedMindId(source));
        if (mindId == null) return child;
        // inheritChild applies the source's own affiliation and registers the nest; markInfected
        // then records the resolved id.
        inheritChild(source, child);
        if (child instanceof Mob childMob) MindIdentityManager.copyHelperOwnership(source, childMob);
        MindAffiliationManager.markInfected(child, mindId);
        MindInfectionAchievementManager.onInfectedInherited(source, child, mindId);
        return child;
    }

    /** 生成进化后的替代实体，并保留来源的脑族归属与协助者归属。 */
    public static boolean spawnEvolvedReplacement(Level level, Entity source, Entity replacement) {
        if (level == null || source == null || replacement == null) return false;
        UUID expectedMindId = MindAffiliationManager.getAffiliatedMindId(source);
        // 在 replacement 插入世界前先完成归属拷贝。
        if (expectedMindId != null) {
            MindAffiliationManager.copyAffiliation(source, replacement);
            if (replacement instanceof Mob mob) MindIdentityManager.copyHelperOwnership(source, mob);
        }
        boolean spawned = level.m_7967_(replacement);
        // The achievement hook runs on server levels whether or not the spawn succeeded; it
        // receives the spawn result and the id read before copying.
        if (level instanceof ServerLevel serverLevel) MindSporeLifecycleAchievementManager.onEvolutionCompleted(serverLevel, source, replacement, expectedMindId, spawned);
        return spawned;
    }

    /** 判断 Tumor 当前是否可以产出 ProtoBody。 */
    public static boolean canTumorCreateProto(Entity tumor) {
        // Checks run from persistent-data flags, through world-data lookups, to a scan of every
        // loaded entity in every level. An unaffiliated tumor passes as soon as it is neither
        // exhausted nor retired.
        if (!(tumor != null && tumor.m_9236_() instanceof ServerLevel level)) return false;
        if (tumor.getPersistentData().m_128471_(EXHAUSTED_LINEAGE_KEY)) return false;
        if (MindEmergencyRecoveryFence.isRetiredTumor(tumor)) return false;
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(tumor); if (mindId == null) return true;
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        if (state.isArchived(mindId) || hive.isPermanentlyDead(mindId)) return false;
        // The saved-body argument is true when the mind's metamorphosis state is hatching or
        // human.
        if (MindTumorMaturationRules.blocksMaturationForSavedBody(mindId, hive.getMetaState(mindId) == MetamorphosisManager.STATE_HATCHING || hive.getMetaState(mindId) == MetamorphosisManager.STATE_HUMAN, hive.getBodyStage(mindId))) return false;
        // Recovery Tumor 必须等到 tumorRecovery 被标记后才能产出 Proto。
        boolean recoveryTumor = MindAffiliationManager.getAffiliationSource(tumor) == MindAffiliationManager.AffiliationSource.LINEAGE && hive.isNativeRecoveryActive(mindId);
        if (recoveryTumor && !hive.isNativeTumorRecovery(mindId)) return false;
        // 任一维度中有 Mind 实体阻断该脑族成熟时，不得产出 Proto。
        for (ServerLevel candidateLevel : level.m_7654_().m_129785_()) for (Entity candidate : candidateLevel.m_8583_()) {
            if (MindIdentityManager.isMindEntity(candidate) && MindTumorMaturationRules.blocksMaturation(mindId, MindIdentityManager.peekMindId(candidate), candidate.m_6084_(), MindIdentityManager.isHiveTumor(candidate))) return false;
        }
        return true;
    }

    /** 只保留仍存活且允许被该 Tumor 吞噬的候选。 */
    public static List<?> filterTumorAbsorptionCandidates(Entity tumor, List<?> candidates) {
        if (tumor != null && tumor.getPersistentData().m_128471_(EXHAUSTED_LINEAGE_KEY)) return List.of();
        // For an unaffiliated tumor that is not exhausted, the input list is returned as is. The
        // retired check and the liveness filter are skipped.
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(tumor); if (mindId == null) return candidates;
        if (MindEmergencyRecoveryFence.isRetiredTumor(tumor)) return List.of();
        // Archive and permanent-death checks run only on server levels; on other levels they are
        // skipped.
        if (tumor.m_9236_() instanceof ServerLevel level) { MultiMindWorldData lineage = MultiMindWorldData.get(level.m_7654_().m_129783_()); HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_()); if (lineage.isArchived(mindId) || hive.isPermanentlyDead(mindId)) return List.of(); }
        // Non-entity elements are dropped; the rest must pass m_6084_ and mayAbsorb, given the
        // tumor's mind and the candidate's own mind id.
        return candidates.stream().filter(candidate -> candidate instanceof Entity core && core.m_6084_() && MindTumorMaturationRules.mayAbsorb(mindId, MindIdentityManager.peekMindId(core))).toList();
    }

    /** Proto 立即携带 Tumor 现有的归属；Tumor 无归属时保持不变。 */
    public static Entity inheritProtoFromTumor(Entity tumor, Entity proto) {
        if (tumor == null || proto == null) return proto;
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(tumor);
        if (mindId != null) MindIdentityManager.setMindId(proto, mindId);
        return proto;
    }

    /**
     * Missing tumor, a level mismatch for either entity, or a failed canTumorCreateProto discards
     * the proto. Otherwise the mind id is copied first so commitProtoFromTumor's id check can
     * pass, then spawn, commit and discard callbacks go to insertThenCommit, whose result is
     * returned.
     */
    public static boolean insertMatureProto(Level level, Entity tumor, Entity proto) {
        if (proto == null) return false;
        if (tumor == null || level != tumor.m_9236_() || level != proto.m_9236_() || !canTumorCreateProto(tumor)) {
            proto.m_146870_();
            return false;
        }
        inheritProtoFromTumor(tumor, proto);
        return MindTumorBirthTransaction.insertThenCommit(
                () -> level.m_7967_(proto),
                () -> commitProtoFromTumor(tumor, proto),
                proto::m_146870_);
    }

    /** 只有在 Proto 确实进入世界后才完成原生恢复。 */
    public static void commitProtoFromTumor(Entity tumor, Entity proto) {
        if (!(tumor != null && proto != null && proto.m_9236_() instanceof ServerLevel level)) return;
        // The level's lookup by the proto's m_20148_ id must return this same instance, which
        // confirms the spawn took effect.
        if (tumor.m_9236_() != level || !(level.m_8791_(proto.m_20148_()) == proto)) return;
        UUID mindId = MindAffiliationManager.getAffiliatedMindId(tumor);
        // The ids must match, so a proto whose mind id changed after inheritProtoFromTumor is not
        // credited.
        if (mindId == null || !mindId.equals(MindIdentityManager.peekMindId(proto))) return;
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        boolean tumorRecovery = hive.isNativeTumorRecovery(mindId);
        // The tumor-recovery flag and the life count are captured before completeNativeRecovery
        // changes them; nativeCompletionEligible compares the before and after values.
        int beforeLives = hive.getRemainingLives(mindId);
        hive.completeNativeRecovery(mindId, proto);
        boolean completedRecovery = MindRecoveryAchievementRules.nativeCompletionEligible(
                tumorRecovery, hive.isNativeRecoveryActive(mindId), beforeLives, hive.getRemainingLives(mindId));
        if (completedRecovery) MindRecoveryAchievementManager.onNativeRecoveryCompleted(level, mindId);
    }

    /** 关联断开时撤销关联归属；关联建立时沿用已有归属，或认领最近的可用 Core 所属脑族。 */
    public static void onLinkedChanged(Entity entity, boolean linked) {
        if (!(entity != null && entity.m_9236_() instanceof ServerLevel level)) return;
        if (!linked) {
            // Unlinking first ends the anchor's territory at the current level time, then clears
            // the linked affiliation with false.
            WarTerritoryService.onAnchorDestroyed(level, entity, level.m_46467_());
            MindAffiliationManager.clearLinkedAffiliation(entity, false);
            return;
        }
        // An existing affiliation is kept as is; only the nest is registered again.
        if (MindAffiliationManager.getAffiliatedMindId(entity) != null) {
            WarTerritoryService.registerNest(entity);
            return;
        }
        UUID nearest = findNearestLinkCore(level, entity);
        if (nearest != null) {
            // When no core qualifies, nearest is null and the entity stays unowned and
            // unregistered.
            MindAffiliationManager.markLinkedIfUnowned(entity, nearest);
            WarTerritoryService.registerNest(entity);
        }
    }

    /** 无归属的实体总可接受关联；已有归属时由规则结合最近 Core 判断。 */
    public static boolean canAcceptOfficialLink(Entity entity) {
        if (!(entity != null && entity.m_9236_() instanceof ServerLevel level)) return false;
        UUID current = MindAffiliationManager.getAffiliatedMindId(entity);
        if (current == null) return true;
        // The nearest core may be null here; the rules decide from both values.
        return MindAffiliationRules.canAcceptOfficialLink(current, findNearestLinkCore(level, entity));
    }

    private static UUID findNearestLinkCore(ServerLevel level, Entity linkedEntity) {
        // The box is inflated by 320 on each side. Candidates are live mind entities, or live
        // entities with a "spore" registry namespace and "tumor" in the path that already have an
        // affiliation.
        AABB box = linkedEntity.m_20191_().m_82400_(320.0D);
        List<Entity> candidates = level.m_6249_(linkedEntity, box, candidate -> {
            if (!(candidate != null && candidate.m_6084_())) return false;
            if (MindIdentityManager.isMindEntity(candidate)) return true;
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(candidate.m_6095_());
            return id != null && "spore".equals(id.m_135827_()) && id.m_135815_().contains("tumor") && MindAffiliationManager.getAffiliatedMindId(candidate) != null;
        });
        Entity best = null; double bestDistance = Double.MAX_VALUE;
        MultiMindWorldData state = MultiMindWorldData.get(level.m_7654_().m_129783_());
        HiveWorldData hive = HiveWorldData.get(level.m_7654_().m_129783_());
        // Candidates without an affiliation, or whose mind is archived or permanently dead, are
        // skipped. Among the rest the smallest m_20280_ distance wins, and on a tie the first one
        // kept stays.
        for (Entity core : candidates) {
            UUID candidateMind = MindAffiliationManager.getAffiliatedMindId(core);
            if (candidateMind == null || state.isArchived(candidateMind) || hive.isPermanentlyDead(candidateMind)) continue;
            double distance = core.m_20280_(linkedEntity);
            if (distance < bestDistance) { bestDistance = distance; best = core; }
        }
        return best == null ? null : MindAffiliationManager.getAffiliatedMindId(best);
    }

    public static void deactivateLineage(ServerLevel level, UUID mindId) {
        // A null level or mind id does nothing.
        if (level != null && mindId != null) MultiMindWorldData.get(level.m_7654_().m_129783_()).deactivateLineageForMind(mindId);
    }

    public static void orphanAffiliatedUnits(ServerLevel rootLevel, UUID mindId) {
        if (rootLevel == null || mindId == null) return;
        for (ServerLevel level : rootLevel.m_7654_().m_129785_()) for (Entity entity : level.m_8583_()) {
            // Mind entities keep their identity; every other entity affiliated with mindId, in
            // every level, loses its affiliation. Mobs also lose helper ownership and have m_6710_
            // called with null.
            if (MindIdentityManager.isMindEntity(entity) || !mindId.equals(MindAffiliationManager.getAffiliatedMindId(entity))) continue;
            MindAffiliationManager.clearAffiliation(entity);
            if (entity instanceof Mob mob) { MindIdentityManager.clearHelperOwnership(mob); mob.m_6710_(null); }
        }
    }
}
