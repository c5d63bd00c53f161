/*
 * Turns a provider-made core raid plan into a raid request. It checks the server, the config
 * switch and that the plan matches the request's mind and campaign. It then finds the campaign's
 * opposing mind and forwards the request with the request's enqueue tick.
 */
package com.sx.sporeaimod;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Accepts provider-chosen core raid plans and requests a raid against the campaign opponent. */
public final class WarCoreRaidStrategy {
    private WarCoreRaidStrategy() {
    }

    public static boolean accept(MinecraftServer server, WarStrategyRequest request,
                                 WarStrategyRuntimeRules.Decision decision) {
        // Fallback or non-provider decisions are refused here, as are decisions without a plan.
        if (server == null || !server.m_18695_() || request == null || decision == null
                || !HiveConfig.ENABLE_WAR_AI_STRATEGY.get()
                || decision.source() != WarStrategyRuntimeRules.Source.PROVIDER
                || decision.plan() == null) return false;
        WarStrategyPlan plan = decision.plan();
        if (plan.action() != WarStrategyAction.CORE_RAID
                || !request.mindId().equals(plan.mindId())
                || !request.campaignId().equals(plan.campaignId())) return false;
        WarCampaignRecord campaign = MultiMindWorldData.get(server.m_129783_())
                .getWarCampaignById(request.campaignId());
        if (campaign == null) return false;
        // The target is whichever campaign side the requester is not; a requester on neither side
        // gets false.
        UUID target;
        if (request.mindId().equals(campaign.firstMindId())) target = campaign.secondMindId();
        else if (request.mindId().equals(campaign.secondMindId())) target = campaign.firstMindId();
        else return false;
        return WarCoreRaidService.requestAutonomous(server, request.mindId(), target,
                request.enqueuedAtTick());
    }
}
