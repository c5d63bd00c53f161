package com.sx.sporeaimod;

import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Settles the unpaid biomass of a managed womb and inserts its child, as one transaction. */
final class CalamityBirthTransaction {
    private CalamityBirthTransaction() {
    }

    /** The exact mind's balance and the paid progress of the womb. */
    interface Store {
        boolean debit(UUID exactMind, int amount);

        void refund(UUID exactMind, int amount);

        void recordPaid(int biomass);
    }

    /**
     * Debits the biomass between paidBiomass and targetBiomass, passes the lineage on and inserts
     * the child. A failed debit returns false before anything else runs. If the insert is refused
     * or throws, the debit is refunded (a throw then propagates). Only a birth that entered the
     * world records targetBiomass as paid.
     */
    static boolean attempt(UUID mindId, int paidBiomass, int targetBiomass, int pricePerBiomass, Store store,
            Runnable inherit, BooleanSupplier insert) {
        int due = CalamityIncubationRules.growthCost(paidBiomass, targetBiomass, pricePerBiomass);
        if (due > 0 && !store.debit(mindId, due)) {
            return false;
        }
        boolean inserted = false;
        try {
            inherit.run();
            inserted = insert.getAsBoolean();
        } finally {
            if (!inserted && due > 0) {
                store.refund(mindId, due);
            }
        }
        if (inserted) {
            store.recordPaid(targetBiomass);
        }
        return inserted;
    }
}
