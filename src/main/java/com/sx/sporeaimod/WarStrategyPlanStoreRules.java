package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/** The stored strategy plans: one per (campaign, mind) slot, changed in place. */
public final class WarStrategyPlanStoreRules {
    private static final Comparator<WarStrategyPlan> SLOT_ORDER =
            Comparator.comparing(WarStrategyPlan::campaignId).thenComparing(WarStrategyPlan::mindId);

    private WarStrategyPlanStoreRules() {
    }

    /** Replaces the slot's plan where it stands, or appends a new slot. */
    public static void put(List<WarStrategyPlan> plans, WarStrategyPlan plan) {
        if (plans == null || plan == null || plan.campaignId() == null || plan.mindId() == null) return;
        for (int index = 0; index < plans.size(); index++) {
            WarStrategyPlan stored = plans.get(index);
            if (stored != null && plan.campaignId().equals(stored.campaignId()) && plan.mindId().equals(stored.mindId())) {
                plans.set(index, plan);
                plans.removeIf(other -> other != plan && other != null
                        && plan.campaignId().equals(other.campaignId()) && plan.mindId().equals(other.mindId()));
                return;
            }
        }
        plans.add(plan);
    }

    /** Drops the oldest decisions (ties by slot) until at most cap plans remain. */
    public static void enforceGlobalCap(List<WarStrategyPlan> plans, int cap) {
        if (plans == null) return;
        plans.removeIf(plan -> plan == null);
        int limit = Math.max(0, cap);
        while (plans.size() > limit) {
            plans.remove(plans.stream()
                    .min(Comparator.comparingLong(WarStrategyPlan::decidedAtTick).thenComparing(SLOT_ORDER))
                    .orElseThrow());
        }
    }

    public static int removeCampaign(List<WarStrategyPlan> plans, UUID campaignId) {
        if (plans == null || campaignId == null) return 0;
        int before = plans.size();
        plans.removeIf(plan -> plan != null && campaignId.equals(plan.campaignId()));
        return before - plans.size();
    }

    public static int removeMind(List<WarStrategyPlan> plans, UUID mindId) {
        if (plans == null || mindId == null) return 0;
        int before = plans.size();
        plans.removeIf(plan -> plan != null && mindId.equals(plan.mindId()));
        return before - plans.size();
    }

    /** Sorts the given list in place by campaign, then mind, and returns it. */
    public static List<WarStrategyPlan> sortForSave(List<WarStrategyPlan> plans) {
        if (plans == null) return List.of();
        plans.removeIf(plan -> plan == null);
        plans.sort(SLOT_ORDER);
        return plans;
    }
}
