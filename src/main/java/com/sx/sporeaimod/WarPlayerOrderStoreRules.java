package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/** The stored player orders: one per (campaign, mind) slot, changed in place. */
public final class WarPlayerOrderStoreRules {
    private static final Comparator<WarPlayerOrderRules.Order> SLOT_ORDER =
            Comparator.comparing(WarPlayerOrderRules.Order::campaignId)
                    .thenComparing(WarPlayerOrderRules.Order::mindId);

    private WarPlayerOrderStoreRules() {
    }

    public static WarPlayerOrderRules.Order get(List<WarPlayerOrderRules.Order> orders, UUID campaignId, UUID mindId) {
        if (orders == null || campaignId == null || mindId == null) return null;
        for (WarPlayerOrderRules.Order order : orders) {
            if (inSlot(order, campaignId, mindId)) return order;
        }
        return null;
    }

    /** Replaces the slot's order where it stands, or appends a new slot. */
    public static void put(List<WarPlayerOrderRules.Order> orders, WarPlayerOrderRules.Order order) {
        if (orders == null || order == null || order.campaignId() == null || order.mindId() == null) return;
        for (int index = 0; index < orders.size(); index++) {
            if (inSlot(orders.get(index), order.campaignId(), order.mindId())) {
                orders.set(index, order);
                return;
            }
        }
        orders.add(order);
    }

    public static boolean remove(List<WarPlayerOrderRules.Order> orders, UUID campaignId, UUID mindId) {
        if (orders == null || campaignId == null || mindId == null) return false;
        return orders.removeIf(order -> inSlot(order, campaignId, mindId));
    }

    public static int removeCampaign(List<WarPlayerOrderRules.Order> orders, UUID campaignId) {
        if (orders == null || campaignId == null) return 0;
        int before = orders.size();
        orders.removeIf(order -> order != null && campaignId.equals(order.campaignId()));
        return before - orders.size();
    }

    public static int removeMind(List<WarPlayerOrderRules.Order> orders, UUID mindId) {
        if (orders == null || mindId == null) return 0;
        int before = orders.size();
        orders.removeIf(order -> order != null && mindId.equals(order.mindId()));
        return before - orders.size();
    }

    /** Drops the oldest orders (ties by slot) until at most cap remain. */
    public static void enforceGlobalCap(List<WarPlayerOrderRules.Order> orders, int cap) {
        if (orders == null) return;
        orders.removeIf(order -> order == null);
        int limit = Math.max(0, cap);
        while (orders.size() > limit) {
            orders.remove(orders.stream()
                    .min(Comparator.comparingLong(WarPlayerOrderRules.Order::issuedAtTick).thenComparing(SLOT_ORDER))
                    .orElseThrow());
        }
    }

    /**
     * Drops orders whose campaign is gone (the lookup gives null) or whose mind is not a side of
     * it; returns how many.
     */
    public static int dropForeignOrders(List<WarPlayerOrderRules.Order> orders,
                                        Function<WarPlayerOrderRules.Order, WarCampaignRecord> campaignLookup) {
        if (orders == null || campaignLookup == null) return 0;
        int before = orders.size();
        orders.removeIf(order -> {
            WarCampaignRecord campaign = campaignLookup.apply(order);
            return campaign == null || order.mindId() == null || campaign.opponentOf(order.mindId()) == null;
        });
        return before - orders.size();
    }

    /**
     * Drops targeted orders that can no longer be carried out; a null possibility means untargeted
     * and keeps the order. A vanished node ends any order; an attack needs a neutral or enemy node
     * that can be captured and is seen; a defence needs an own node; a core priority needs an
     * enemy node that is seen. Returns how many were dropped.
     */
    public static int dropImpossible(List<WarPlayerOrderRules.Order> orders,
                                     Function<WarPlayerOrderRules.Order, WarPlayerOrderRules.TargetPossibility> possibility) {
        if (orders == null || possibility == null) return 0;
        int before = orders.size();
        orders.removeIf(order -> {
            if (order == null) return true;
            WarPlayerOrderRules.TargetPossibility target = possibility.apply(order);
            if (target == null) return false;
            if (target.ownership() == WarPlayerOrderRules.TargetOwnership.UNKNOWN) return true;
            return switch (order.action()) {
                case ATTACK_NODE -> !(target.ownership() == WarPlayerOrderRules.TargetOwnership.NEUTRAL
                        || target.ownership() == WarPlayerOrderRules.TargetOwnership.ENEMY)
                        || !target.capturable() || !target.visible();
                case DEFEND_NODE -> target.ownership() != WarPlayerOrderRules.TargetOwnership.FRIENDLY;
                case PRIORITIZE_CORE -> target.ownership() != WarPlayerOrderRules.TargetOwnership.ENEMY
                        || !target.visible();
                default -> false;
            };
        });
        return before - orders.size();
    }

    /** Sorts the given list in place by campaign, then mind, and returns it. */
    public static List<WarPlayerOrderRules.Order> sortForSave(List<WarPlayerOrderRules.Order> orders) {
        if (orders == null) return List.of();
        orders.removeIf(order -> order == null);
        orders.sort(SLOT_ORDER);
        return orders;
    }

    private static boolean inSlot(WarPlayerOrderRules.Order order, UUID campaignId, UUID mindId) {
        return order != null && campaignId.equals(order.campaignId()) && mindId.equals(order.mindId());
    }
}
