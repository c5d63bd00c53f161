package com.sx.sporeaimod;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Grants the achievements of a player's position between minds. */
public final class MindRelationPositionAchievementManager {
    private MindRelationPositionAchievementManager() {}

    /**
     * Called for every committed war declaration. Only a successful TRUCE_BROKEN result counts:
     * plastic_sisters goes to the player who broke the truce, or, when that player is offline or
     * unknown, to the recipient of the mind that broke it.
     */
    public static void onTruceBrokenCampaignCommitted(ServerLevel level, WarCampaignService.Result result) {
        if (level == null || result == null || !result.successful()
                || result.status() != WarCampaignService.Status.TRUCE_BROKEN || result.relation() == null) return;
        MajorRelationEvent breach = null;
        for (MajorRelationEvent event : result.relation().majorEvents()) {
            if (event != null && "BREAK_TRUCE".equals(event.reason())
                    && (breach == null || event.gameTime() >= breach.gameTime())) breach = event;
        }
        if (breach == null) return;
        ServerPlayer player = breach.playerId() == null ? null
                : level.m_7654_().m_6846_().m_11259_(breach.playerId());
        if (player != null) {
            MindAchievementService.grantToPlayer(player, "plastic_sisters");
        } else if (breach.sourceMindId() != null) {
            MindAchievementService.grantOrQueueForMind(level, breach.sourceMindId(), "plastic_sisters");
        }
    }
}
