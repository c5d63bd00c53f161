/*
 * Grants war achievements to minds and players in response to war events. The mind handlers first
 * check the current campaign or campaigns and that the minds are in CONFLICT in
 * MultiMindWorldData. They then record progress in MindAchievementWorldData, which reports the
 * milestones reached, and grant or queue through MindAchievementService. Progress is keyed by a
 * campaign's two minds and start tick. reconcileCurrentCampaigns hands the live campaign list to
 * retainWarProgress, and the kill handler clears progress for a pair that no longer has a
 * campaign.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class MindWarAchievementManager {
    static final int WAR_SPEND_MILESTONE = 1_000;
    static final long MASS_DEPLOYMENT_WINDOW_TICKS = 2_400L;
    static final int MASS_DEPLOYMENT_THRESHOLD = 8;

    /**
     * Advancement ids passed to MindAchievementService.
     */
    private static final String WAR_DEPLOYMENT_STARTED = "spore_ai:war_deployment_started";
    private static final String WAR_BIG_SPENDER = "spore_ai:war_big_spender";
    private static final String MASS_DEPLOYMENT = "spore_ai:mass_deployment";
    private static final String REQUESTED_CALAMITY_SUPPORT = "spore_ai:requested_calamity_support";
    private static final String WAR_REVERSAL = "spore_ai:war_reversal";

    private MindWarAchievementManager() {}

    public static void onWarDeploymentSucceeded(ServerLevel level,
                                                WarCampaignRecord observedCampaign,
                                                UUID sourceMindId,
                                                UUID targetMindId,
                                                int committedCost,
                                                int unitCount,
                                                long now) {
        // Deployments against oneself and deployments with no units are ignored.
        if (level == null || observedCampaign == null || sourceMindId == null || targetMindId == null
            || sourceMindId.equals(targetMindId) || unitCount <= 0) {
            return;
        }

        MultiMindWorldData multi = MultiMindWorldData.get(level.m_7654_().m_129783_());
        WarCampaignRecord campaign = multi.getWarCampaign(sourceMindId, targetMindId);
        // A matching start tick ties the caller's observed deployment to the campaign still
        // stored. A campaign that ended and restarted in between is rejected.
        if (campaign == null || campaign.startTick() != observedCampaign.startTick()) {
            return;
        }
        MindRelationRecord relation = multi.getRelation(sourceMindId, targetMindId);
        if (relation == null || relation.state() != MindRelationState.CONFLICT) {
            return;
        }
        if (!belongsToCampaign(campaign, sourceMindId) || !belongsToCampaign(campaign, targetMindId)) {
            return;
        }

        MindAchievementWorldData data = MindAchievementWorldData.get(level.m_7654_().m_129783_());
        // Negative cost and time are clamped to zero before recording.
        MindAchievementWorldData.WarDeploymentProgress progress =
            data.recordWarDeployment(campaign.firstMindId(), campaign.secondMindId(), campaign.startTick(),
                sourceMindId, Math.max(0, committedCost), unitCount, Math.max(0L, now));
        // The first deployment in a campaign rewards both sides. The spend and mass milestones go
        // only to the deploying mind.
        if (progress.firstDeployment()) {
            MindAchievementService.grantOrQueueForMind(level, campaign.firstMindId(), WAR_DEPLOYMENT_STARTED);
            MindAchievementService.grantOrQueueForMind(level, campaign.secondMindId(), WAR_DEPLOYMENT_STARTED);
        }
        if (progress.spendMilestoneReached()) {
            MindAchievementService.grantOrQueueForMind(level, sourceMindId, WAR_BIG_SPENDER);
        }
        if (progress.massDeploymentReached()) {
            MindAchievementService.grantOrQueueForMind(level, sourceMindId, MASS_DEPLOYMENT);
        }
    }

    /**
     * Personal combat support counts toward mass deployment in every CONFLICT campaign the mind
     * belongs to. Units whose tier is NONE do not count. The achievement is granted once, even if
     * several campaigns reach the threshold.
     */
    public static void onPersonalCombatSupportDeployed(ServerLevel level,
                                                       UUID mindId,
                                                       String unitId,
                                                       int unitCount,
                                                       long now) {
        if (level == null || mindId == null || unitCount <= 0) {
            return;
        }
        WarTuning tuning = WarTuning.fromConfig();
        if (WarUnitTierCatalog.tierFor(unitId, tuning) == WarMilitaryTier.NONE) {
            return;
        }

        MultiMindWorldData multi = MultiMindWorldData.get(level.m_7654_().m_129783_());
        MindAchievementWorldData data = MindAchievementWorldData.get(level.m_7654_().m_129783_());
        boolean reached = false;
        for (WarCampaignRecord campaign : multi.getAllWarCampaigns()) {
            if (!belongsToCampaign(campaign, mindId)) {
                continue;
            }
            MindRelationRecord relation = multi.getRelation(campaign.firstMindId(), campaign.secondMindId());
            if (relation == null || relation.state() != MindRelationState.CONFLICT) {
                continue;
            }
            // The |= operator always evaluates its right side, so every campaign keeps recording
            // even after an earlier one has reported reached.
            reached |= data.recordMassDeployment(campaign.firstMindId(), campaign.secondMindId(),
                campaign.startTick(), mindId, unitCount, Math.max(0L, now));
        }
        if (reached) {
            MindAchievementService.grantOrQueueForMind(level, mindId, MASS_DEPLOYMENT);
        }
    }

    /**
     * Only successful requests made from player chat qualify, and the reconstructor unit is
     * excluded.
     */
    public static void onRequestedCalamitySupportSucceeded(ServerPlayer player,
                                                           boolean playerChatOrigin,
                                                           CalamityDeploymentService.Runtime.Result result) {
        if (player == null || !playerChatOrigin || result == null || !result.success()
            || "spore:reconstructor".equals(result.unitId())) {
            return;
        }
        MindAchievementService.grantToPlayer(player, REQUESTED_CALAMITY_SUPPORT);
    }

    public static void onWarCampaignUnitKillCommitted(ServerLevel level,
                                                      MultiMindWorldData multi,
                                                      UUID sourceMindId,
                                                      UUID targetMindId,
                                                      long now) {
        if (level == null || multi == null || sourceMindId == null || targetMindId == null
            || sourceMindId.equals(targetMindId)) {
            return;
        }
        // With no campaign between the pair, leftover progress for it is cleared and nothing is
        // granted.
        WarCampaignRecord campaign = multi.getWarCampaign(sourceMindId, targetMindId);
        MindAchievementWorldData data = MindAchievementWorldData.get(level.m_7654_().m_129783_());
        if (campaign == null) {
            data.clearWarProgress(sourceMindId, targetMindId);
            return;
        }

        MindRelationRecord relation = multi.getRelation(sourceMindId, targetMindId);
        if (relation == null || relation.state() != MindRelationState.CONFLICT) {
            return;
        }
        // Kill totals come from each side's counters. evaluateReversal compares them with the
        // stored state and returns the next state, plus the mind that turned the war around, if
        // there is one.
        int firstKills = campaign.sideCounters(campaign.firstMindId()).unitKills();
        int secondKills = campaign.sideCounters(campaign.secondMindId()).unitKills();
        MindWarAchievementRules.ReversalState current =
            data.getReversalState(campaign.firstMindId(), campaign.secondMindId(), campaign.startTick());
        MindWarAchievementRules.ReversalEvaluation evaluation =
            MindWarAchievementRules.evaluateReversal(campaign.firstMindId(), firstKills,
                campaign.secondMindId(), secondKills, current, Math.max(0L, now));
        // The new state is saved even when no reversal happened, so the next kill is judged
        // against it.
        data.setReversalState(campaign.firstMindId(), campaign.secondMindId(), campaign.startTick(),
            evaluation.nextState());
        if (evaluation.reversedMindId() != null) {
            MindAchievementService.grantOrQueueForMind(level, evaluation.reversedMindId(), WAR_REVERSAL);
        }
    }

    public static void reconcileCurrentCampaigns(ServerLevel level, MultiMindWorldData multi) {
        if (level == null || multi == null) {
            return;
        }
        MindAchievementWorldData.get(level.m_7654_().m_129783_())
            .retainWarProgress(multi.getAllWarCampaigns());
    }

    /**
     * False for a null campaign or mind; otherwise true when the mind is either side.
     */
    private static boolean belongsToCampaign(WarCampaignRecord campaign, UUID mindId) {
        return campaign != null && mindId != null
            && (campaign.firstMindId().equals(mindId) || campaign.secondMindId().equals(mindId));
    }
}
