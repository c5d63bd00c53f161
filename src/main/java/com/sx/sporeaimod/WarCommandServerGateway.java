/*
 * Connects player war commands to the persisted war state held in HiveWorldData and
 * MultiMindWorldData, which each method looks up again from the level on every call. context
 * builds the actor and the sorted target candidates that a WarCommandCoordinator works from.
 * declareTransaction checks the request again against the live state, prepares the war from
 * snapshot records with WarCampaignService, commits it through MultiMindWorldData, and then
 * notifies the achievement manager. The two grounded-fact methods turn coordinator and order
 * outcomes into fixed server-fact text for dialogue, and the remaining helpers list campaign ids
 * and node targets for strategic orders.
 */
package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Server transaction boundary between player war commands and persisted war state. */
public final class WarCommandServerGateway {
    private WarCommandServerGateway() {}

    /**
     * With no player or no f_8924_, this returns a Context whose actor is null and whose candidate
     * list is empty. Otherwise every known mind becomes a candidate, and archived or
     * non-participating minds are kept with their flags set instead of being dropped.
     */
    public static WarCommandCoordinator.Context context(ServerPlayer player) {
        if (player == null || player.f_8924_ == null) return new WarCommandCoordinator.Context(null, List.of());
        ServerLevel level = player.f_8924_.m_129783_();
        HiveWorldData hive = HiveWorldData.get(level);
        MultiMindWorldData multiMind = MultiMindWorldData.get(level);
        UUID active = MindIdentityManager.resolveActiveMind(player);
        Set<UUID> known = hive.getKnownMindIds();
        List<WarTargetResolver.Candidate> candidates = new ArrayList<>();
        // Null ids are skipped, and sorting by the UUID string gives the same candidate order on
        // every call.
        known.stream().filter(id -> id != null).sorted(Comparator.comparing(UUID::toString)).forEach(id -> {
            boolean archived = multiMind.isArchived(id);
            boolean alive = canParticipateInWar(hive, multiMind, id);
            candidates.add(new WarTargetResolver.Candidate(id, MindIdentityManager.shortId(id), hive.getMindName(id), alive, archived));
        });
        UUID canonicalFavored = favoredPlayerId(hive, active);
        boolean activeArchived = active != null && multiMind.isArchived(active);
        // Unlike a candidate's alive flag, the actor's alive flag also requires the active mind to
        // be in the known-mind set, so an active mind that is not tracked yet counts as not alive.
        boolean activeAlive = active != null && known.contains(active) && canParticipateInWar(hive, multiMind, active);
        boolean operator = player.m_20203_().m_6761_(2);
        WarDeclarationService.Actor actor = new WarDeclarationService.Actor(player.m_20148_(), active, canonicalFavored, operator, activeAlive, activeArchived);
        return new WarCommandCoordinator.Context(actor, candidates);
    }

    /**
     * Boolean shortcut over declareTransaction, true only when the transaction reports success.
     */
    public static boolean declare(ServerPlayer player, UUID source, UUID target) {
        return declareTransaction(player, source, target).successful();
    }

    /**
     * The checks run from cheapest to dearest. The first group needs no world data and also
     * rejects a self-declaration. The second rejects any source that is no longer the player's
     * active mind at commit time, so a stale confirmation fails.
     */
    public static WarDeclarationService.TransactionResult declareTransaction(ServerPlayer player, UUID source, UUID target) {
        if (player == null || player.f_8924_ == null || source == null || target == null || source.equals(target)) {
            return WarDeclarationService.TransactionResult.failed();
        }
        if (!source.equals(MindIdentityManager.resolveActiveMind(player))) {
            return WarDeclarationService.TransactionResult.failed();
        }
        ServerLevel level = player.f_8924_.m_129783_();
        HiveWorldData hive = HiveWorldData.get(level);
        MultiMindWorldData multiMind = MultiMindWorldData.get(level);
        Set<UUID> known = hive.getKnownMindIds();
        // The archived flags are read only to pass to WarCampaignService.declare, and
        // canParticipateInWar checks archival again on its own.
        boolean sourceArchived = multiMind.isArchived(source);
        boolean targetArchived = multiMind.isArchived(target);
        if (!known.contains(source) || !known.contains(target) || !canParticipateInWar(hive, multiMind, source)
                || !canParticipateInWar(hive, multiMind, target)) {
            return WarDeclarationService.TransactionResult.failed();
        }
        long tick = level.m_46467_();
        MindConflictTuning tuning = MindConflictTuning.fromConfig();
        WarTuning warTuning = WarTuning.fromConfig();
        // WarCampaignService.declare prepares the result from these snapshot records, and
        // applyWarDeclarationTransaction commits it. The outcome is decided by the status that the
        // commit returns, not by the prepared one.
        MindRelationRecord snapshotRelation = multiMind.getRelation(source, target);
        WarCampaignRecord snapshotCampaign = multiMind.getWarCampaign(source, target);
        WarCampaignService.Result prepared = WarCampaignService.declare(
                snapshotRelation, snapshotCampaign, source, target, player.m_20148_(),
                tick, sourceArchived, targetArchived, tuning, warTuning);
        WarCampaignService.Result result = multiMind.applyWarDeclarationTransaction(
                source, target, prepared, warTuning, tick);
        // This hook runs for every committed result, whatever its status, so any filtering by
        // status has to happen inside the manager.
        MindRelationPositionAchievementManager.onTruceBrokenCampaignCommitted(level, result);
        // Only DECLARED and TRUCE_BROKEN count as success, and every other status is reported as a
        // plain failure.
        return switch (result.status()) {
            case DECLARED -> WarDeclarationService.TransactionResult.declared();
            case TRUCE_BROKEN -> WarDeclarationService.TransactionResult.truceBroken();
            default -> WarDeclarationService.TransactionResult.failed();
        };
    }

    /**
     * Returns an empty string for a null result or for NONE. Each other outcome yields a fixed
     * fact naming the resolved target. The non-success facts state that the relation was not
     * changed, so dialogue cannot claim a war that never started.
     */
    public static String groundedDialogueFact(ServerPlayer player, WarCommandCoordinator.Context context,
                                              WarCommandCoordinator.Result result) {
        if (result == null) return "";
        String target = targetLabel(player, context, result.targetMindId());
        return switch (result.outcome()) {
            case DECLARED -> "【战争命令·服务器事实】玩家已完成最终确认；服务器已正式向" + target + "宣战，关系已进入交战并建立新的动员阶段。你可以基于这个已经发生的事实回应。";
            case TRUCE_BROKEN -> "【战争命令·服务器事实】玩家已明确确认撕毁与" + target
                    + "的停战；服务器已记录背叛与正式宣战，并以新的动员阶段重新开始战争。你可以表达对此的态度，但不要虚构尚未发生的战果。";
            case PENDING_CONFIRMATION -> "【战争命令·服务器事实】玩家提出向" + target
                    + "宣战。服务器尚未改变关系，正在等待玩家明确确认。请只回应态度，不要声称战争已经开始。";
            case AMBIGUOUS_TARGET -> "【战争命令·服务器事实】玩家提出战争请求，但目标名称对应多个可用心智。服务器没有猜测目标、没有创建宣战授权。请让玩家用更精确的心智名称或短ID确认目标。";
            case TARGET_NOT_FOUND -> "【战争命令·服务器事实】玩家提出战争请求，但服务器没有解析到唯一且有效的目标心智。没有创建宣战授权。请让玩家明确目标。";
            case UNAUTHORIZED -> "【战争命令·服务器事实】玩家提出战争请求，但服务器判定该玩家不是当前心智的 Favored Player，且没有管理员权限。没有创建或执行宣战授权。可以回应，但不要声称已经宣战。";
            case INVALID_SOURCE -> "【战争命令·服务器事实】战争请求没有可用的当前 Active Mind，或来源心智已不可用。服务器没有宣战。";
            case INVALID_TARGET -> "【战争命令·服务器事实】战争目标在确认时已经无效、归档、死亡或与来源心智相同。服务器没有宣战。";
            case NO_PENDING_CONFIRMATION -> "【战争命令·服务器事实】玩家发送了确认式战争命令，但服务器没有找到仍有效的待确认宣战。服务器没有宣战，请让玩家重新提出目标。";
            case FAILED -> "【战争命令·服务器事实】玩家的宣战确认未能通过服务器事务。服务器没有确认战争开始。";
            case NONE -> "";
        };
    }

    /**
     * Returns the id of the first campaign, in the store's iteration order, that has the mind on
     * either side, without checking the campaign's state. It returns null when no campaign
     * matches.
     */
    public static UUID activeCampaignId(ServerPlayer player, UUID mind) {
        if (player == null || player.f_8924_ == null || mind == null) return null;
        MultiMindWorldData state = MultiMindWorldData.get(player.f_8924_.m_129783_());
        for (WarCampaignRecord c : state.getAllWarCampaigns())
            if (c != null && (mind.equals(c.firstMindId()) || mind.equals(c.secondMindId())))
                return WarStrategyFactRules.campaignIdFor(c.firstMindId(), c.secondMindId());
        return null;
    }

    /**
     * Keeps the input order and collects nodes the mind owns plus nodes whose owner is in CONFLICT
     * with it. Unowned nodes and nodes without an id are never included.
     */
    public static List<TerritoryNodeRecord> orderNodeCandidates(ServerPlayer player, UUID mind) {
        if (player == null || player.f_8924_ == null || mind == null) return List.of();
        MultiMindWorldData state = MultiMindWorldData.get(player.f_8924_.m_129783_());
        List<TerritoryNodeRecord> result = new ArrayList<>();
        for (TerritoryNodeRecord node : state.getTerritoryNodes()) {
            if (node == null || node.nodeId() == null) continue;
            if (mind.equals(node.ownerMindId())) result.add(node);
            else if (node.ownerMindId() != null && isEnemy(state, mind, node.ownerMindId())) result.add(node);
        }
        return result;
    }

    /**
     * Returns an empty string for a null result. The context and player are unused here, so the
     * order facts never name a target.
     */
    public static String groundedOrderFact(ServerPlayer player, WarCommandCoordinator.Context context, WarPlayerOrderRules.Result result) {
        if (result == null) return "";
        return switch (result.outcome()) {
            case ACCEPTED -> "【战争命令·服务器事实】玩家的战略命令已被服务器接受为当前强制目标，由心智按自身人格执行。";
            case UNAUTHORIZED -> "【战争命令·服务器事实】服务器判定该玩家不是当前心智的 Favored Player，且没有管理员权限；命令被拒绝。";
            case INVALID_SOURCE -> "【战争命令·服务器事实】当前没有可用的 Active Mind，或来源心智已不可用；命令被拒绝。";
            case IDENTITY_MISMATCH -> "【战争命令·服务器事实】命令指向的心智与当前 Active Mind 不一致；命令被拒绝。";
            case NEEDS_CLARIFICATION -> "【战争命令·服务器事实】命令目标对应多个可用目标，服务器没有猜测；请玩家用更精确的名称指定。";
            case UNKNOWN_TARGET -> "【战争命令·服务器事实】服务器没有解析到唯一且有效的目标；命令被拒绝。";
        };
    }

    private static boolean isEnemy(MultiMindWorldData state, UUID first, UUID second) {
        MindRelationRecord relation = state.getRelation(first, second);
        // Only the CONFLICT state counts as hostile, and a missing relation record means not an
        // enemy.
        return relation != null && relation.state() == MindRelationState.CONFLICT;
    }

    /**
     * Gathers the five lifecycle flags from the two stores and leaves the decision to
     * MindLifecycleRules. A null store or id yields false.
     */
    private static boolean canParticipateInWar(HiveWorldData hive, MultiMindWorldData multiMind, UUID id) {
        if (hive == null || multiMind == null || id == null) return false;
        boolean humanForm = hive.getMetaState(id) == MetamorphosisManager.STATE_HUMAN;
        return MindLifecycleRules.canParticipateInWar(
                multiMind.isArchived(id), hive.isPermanentlyDead(id), humanForm,
                hive.isMindGirlDormant(id), hive.hasTrackedProto(id));
    }

    /**
     * A mind-specific favored player wins. Without one, only the primary mind falls back to the
     * current favored player and then to the first master. For example, a non-primary mind with no
     * specific entry yields null even if a current favored player exists.
     */
    private static UUID favoredPlayerId(HiveWorldData hive, UUID mindId) {
        if (hive == null || mindId == null) return null;
        UUID specific = hive.getFavoredPlayer(mindId);
        if (specific != null) return specific;
        if (!hive.isPrimaryMind(mindId)) return null;
        return hive.getCurrentFavored() != null ? hive.getCurrentFavored() : hive.getFirstMaster();
    }

    /**
     * Prefers a candidate's non-blank display name, such as "Name（#abc）". If that fails, it uses
     * the hive's stored name with the short id, and with no player or f_8924_ it uses the bare
     * short id.
     */
    private static String targetLabel(ServerPlayer player, WarCommandCoordinator.Context context, UUID target) {
        if (target == null) return "目标心智";
        if (context != null) for (WarTargetResolver.Candidate c : context.candidates()) if (c != null && target.equals(c.mindId())) {
            String name = c.displayName();
            if (name != null && !name.isBlank()) return name + "（#" + c.shortId() + "）";
        }
        if (player != null && player.f_8924_ != null) {
            HiveWorldData hive = HiveWorldData.get(player.f_8924_.m_129783_());
            return hive.getMindName(target) + "（#" + MindIdentityManager.shortId(target) + "）";
        }
        return "#" + MindIdentityManager.shortId(target);
    }
}
