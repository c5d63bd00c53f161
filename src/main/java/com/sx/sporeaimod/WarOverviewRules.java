package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;

/** Who may see which war overview. */
public final class WarOverviewRules {
    private WarOverviewRules() {
    }

    /**
     * The full overview of a mind is for whoever commands it: the viewer acts for that mind and
     * is an operator or its favored player. A null authority (no acting mind) sees nothing.
     */
    public static boolean mayView(WarPlayerOrderRules.Authority authority, UUID viewedMind, UUID viewer) {
        return commands(authority, viewer) && viewedMind != null && viewedMind.equals(authority.mindId());
    }

    /**
     * The opponent view of a campaign is for whoever commands one side of it, and shows the other
     * side.
     */
    public static boolean mayObserveOpponent(WarPlayerOrderRules.Authority authority, UUID viewedMind, UUID viewer,
                                             WarCampaignRecord campaign) {
        return commands(authority, viewer) && campaign != null && viewedMind != null
                && viewedMind.equals(campaign.opponentOf(authority.mindId()));
    }

    /** The line that says whether the minds' war strategy comes from the AI or the built-in rules. */
    public static WarOverviewLine modeLine(boolean aiStrategyEnabled) {
        return new WarOverviewLine(aiStrategyEnabled ? "spore_ai.war_overview.mode.ai"
                : "spore_ai.war_overview.mode.rules", List.of());
    }

    private static boolean commands(WarPlayerOrderRules.Authority authority, UUID viewer) {
        return authority != null && authority.mindId() != null && viewer != null
                && (authority.operator() || viewer.equals(authority.favoredPlayerId()));
    }
}
