package com.sx.sporeaimod;

import java.util.UUID;

/**
 * One queued strategy evaluation of a mind's side of a campaign, with the tick it was queued at
 * (the decision tick of a raid it leads to) and what caused it.
 */
public record WarStrategyRequest(UUID campaignId, UUID mindId, long enqueuedAtTick,
                                 WarStrategyEventTriggerRules.Trigger trigger) {
}
