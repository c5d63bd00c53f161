package com.sx.sporeaimod;

/**
 * How a war campaign ends. The outcome names are also the major relation event reasons that
 * record the end of a war.
 */
public final class WarOutcomeRules {
    /** Territorial superiority held this long (five minutes) makes the other side surrender. */
    private static final long TERRITORIAL_HOLD_TICKS = 6_000L;
    /** Twenty minutes without meaningful combat end the war in a stalemate truce. */
    private static final long STALEMATE_TICKS = 24_000L;

    private WarOutcomeRules() {
    }

    /** WarOutcomeService switches over every constant without a default. */
    public enum Outcome {
        CONTINUE,
        DECISIVE_VICTORY,
        TERRITORIAL_SURRENDER,
        EXHAUSTION_SURRENDER,
        NEGOTIATED_TRUCE,
        STALEMATE_TRUCE
    }

    /**
     * The outcome the campaign has reached on its own, checked in this order: a permanently dead
     * side loses decisively; a side at exhaustion 100 surrenders; a side whose opponent has held
     * territorial superiority for five minutes surrenders; twenty minutes without meaningful
     * combat since the start or the last fight make a stalemate truce. Negotiated truces come
     * only from both sides' intents. Otherwise CONTINUE.
     */
    public static Outcome evaluate(WarCampaignRecord campaign, boolean firstPermanentlyDead,
                                   boolean secondPermanentlyDead, long now) {
        if (campaign == null) return Outcome.CONTINUE;
        if (firstPermanentlyDead || secondPermanentlyDead) return Outcome.DECISIVE_VICTORY;
        if (campaign.exhaustion(campaign.firstMindId()) >= 100 || campaign.exhaustion(campaign.secondMindId()) >= 100) {
            return Outcome.EXHAUSTION_SURRENDER;
        }
        if (heldLongEnough(campaign.territorialHoldSince(campaign.firstMindId()), now)
                || heldLongEnough(campaign.territorialHoldSince(campaign.secondMindId()), now)) {
            return Outcome.TERRITORIAL_SURRENDER;
        }
        long lastFight = Math.max(campaign.startTick(), campaign.lastMeaningfulCombatTick());
        if (now - lastFight >= STALEMATE_TICKS) return Outcome.STALEMATE_TRUCE;
        return Outcome.CONTINUE;
    }

    private static boolean heldLongEnough(long since, long now) {
        return since > 0L && now - since >= TERRITORIAL_HOLD_TICKS;
    }
}
