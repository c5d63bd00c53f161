package com.sx.sporeaimod;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The accepted strategy of one mind in one campaign: an action, up to eight target nodes and the
 * doctrine it follows, decided at a tick. One plan per (campaign, mind) slot is stored.
 */
public record WarStrategyPlan(UUID campaignId, UUID mindId, WarStrategyAction action, long decidedAtTick,
                              WarStrategyDoctrine doctrine, List<UUID> targetIds) {
    private static final int MAX_TARGETS = 8;

    /**
     * Keeps the first eight distinct non-null targets; a null doctrine is NEUTRAL. Never throws for
     * non-null ids and action, which is all the loader passes.
     */
    public static WarStrategyPlan create(UUID campaignId, UUID mindId, WarStrategyAction action, long decidedAtTick,
                                         WarStrategyDoctrine doctrine, UUID... targetIds) {
        List<UUID> targets = new ArrayList<>();
        if (targetIds != null) {
            for (UUID target : targetIds) {
                if (target != null && !targets.contains(target) && targets.size() < MAX_TARGETS) targets.add(target);
            }
        }
        return new WarStrategyPlan(campaignId, mindId, action, decidedAtTick,
                doctrine == null ? WarStrategyDoctrine.NEUTRAL : doctrine, List.copyOf(targets));
    }
}
