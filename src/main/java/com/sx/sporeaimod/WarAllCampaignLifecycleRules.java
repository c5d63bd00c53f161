package com.sx.sporeaimod;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Ends every war campaign at once. */
public final class WarAllCampaignLifecycleRules {
    private WarAllCampaignLifecycleRules() {
    }

    /**
     * Empties the campaigns and the fronts, plans, player orders and detachments that hang off
     * them, in place. Territory nodes, pending transfers, observations, AI budgets, raids and the
     * outcome records are not passed in and stay. Returns true when any of them held something.
     */
    public static boolean clear(Map<String, WarCampaignRecord> campaigns, Map<UUID, WarFrontRecord> fronts,
                                List<WarStrategyPlan> plans, List<WarPlayerOrderRules.Order> orders,
                                List<WarDetachmentRecord> detachments) {
        boolean changed = !campaigns.isEmpty() || !fronts.isEmpty() || !plans.isEmpty()
                || !orders.isEmpty() || !detachments.isEmpty();
        campaigns.clear();
        fronts.clear();
        plans.clear();
        orders.clear();
        detachments.clear();
        return changed;
    }
}
