package com.sx.sporeaimod;

import java.util.UUID;

/** One strategy slot: a mind's side of a campaign. Plans and player orders are kept per slot. */
public record WarStrategyRequestKey(UUID campaignId, UUID mindId) {
}
