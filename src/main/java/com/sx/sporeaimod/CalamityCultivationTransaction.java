package com.sx.sporeaimod;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Starts a managed calamity womb for a mind: one womb per mind, a cooldown, a nutrient floor and a
 * startup cost, all-or-nothing.
 */
final class CalamityCultivationTransaction {
    private CalamityCultivationTransaction() {
    }

    /** The mind's balance, cooldown and womb lease. */
    interface Store {
        int nutrients(UUID mindId);

        boolean cooldownReady(UUID mindId);

        boolean hasWomb(UUID mindId);

        boolean claimWomb(UUID mindId, UUID wombId);

        void releaseWomb(UUID mindId, UUID wombId);

        boolean debit(UUID mindId, int amount);

        void refund(UUID mindId, int amount);

        void startCooldown(UUID mindId);
    }

    /**
     * Read-only: the mind has no womb, its cooldown is over and it holds at least the larger of
     * the floor and the startup cost.
     */
    static boolean canStart(UUID mindId, int minimumNutrients, int startupCost, Store store) {
        return mindId != null
                && !store.hasWomb(mindId)
                && store.cooldownReady(mindId)
                && store.nutrients(mindId) >= Math.max(minimumNutrients, startupCost);
    }

    /**
     * Claims the lease for wombId, debits the startup cost, marks and inserts the womb, then starts
     * the cooldown. Any failed step undoes the earlier ones (refund, release) and returns false; a
     * throw from markWomb or insert is undone the same way and then propagates.
     */
    static boolean start(UUID mindId, UUID wombId, int minimumNutrients, int startupCost, Store store,
            Runnable markWomb, BooleanSupplier insert) {
        if (wombId == null || !canStart(mindId, minimumNutrients, startupCost, store)
                || !store.claimWomb(mindId, wombId)) {
            return false;
        }
        if (!store.debit(mindId, startupCost)) {
            store.releaseWomb(mindId, wombId);
            return false;
        }
        boolean inserted = false;
        try {
            markWomb.run();
            inserted = insert.getAsBoolean();
        } finally {
            if (!inserted) {
                store.refund(mindId, startupCost);
                store.releaseWomb(mindId, wombId);
            }
        }
        if (!inserted) {
            return false;
        }
        store.startCooldown(mindId);
        return true;
    }
}
