package com.sx.sporeaimod;

import java.util.UUID;

/** Charges a managed womb's growth to its exact mind, one biomass step at a time. */
final class CalamityGrowthTransaction {
    private CalamityGrowthTransaction() {
    }

    /** The mind's balance and the paid progress of one womb. */
    interface Store {
        int nutrients(UUID exactMind);

        boolean debit(UUID exactMind, int amount);

        void refund(UUID exactMind, int amount);

        void recordPaid(int biomass);
    }

    /** Read-only: true when the mind can pay for the next biomass point (always for a free price). */
    static boolean canAdvance(UUID mindId, int pricePerBiomass, Store store) {
        return pricePerBiomass <= 0 || store.nutrients(mindId) >= pricePerBiomass;
    }

    /** Runs advance only while the next point is affordable; otherwise the growth clock freezes. */
    static void advanceClock(UUID mindId, int pricePerBiomass, Store store, Runnable advance) {
        if (canAdvance(mindId, pricePerBiomass, store)) {
            advance.run();
        }
    }

    /**
     * Debits the biomass grown past paidBiomass, then writes the new biomass and records it as
     * paid. A failed debit writes nothing and returns false; if the write throws, the debit is
     * refunded before the exception propagates.
     */
    static boolean attempt(UUID mindId, int paidBiomass, int newBiomass, int pricePerBiomass, Store store,
            Runnable writeBiomass) {
        int due = CalamityIncubationRules.growthCost(paidBiomass, newBiomass, pricePerBiomass);
        if (due > 0 && !store.debit(mindId, due)) {
            return false;
        }
        boolean written = false;
        try {
            writeBiomass.run();
            written = true;
        } finally {
            if (!written && due > 0) {
                store.refund(mindId, due);
            }
        }
        store.recordPaid(newBiomass);
        return true;
    }
}
