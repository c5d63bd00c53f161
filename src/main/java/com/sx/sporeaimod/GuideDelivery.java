package com.sx.sporeaimod;

import java.util.function.BooleanSupplier;

/** Marks the guide as received only after it was delivered, so a failed delivery can be retried. */
final class GuideDelivery {
    private GuideDelivery() {
    }

    /** Runs deliver; only when it reports success is markReceived run. Returns deliver's result. */
    static boolean complete(BooleanSupplier deliver, Runnable markReceived) {
        if (!deliver.getAsBoolean()) {
            return false;
        }
        markReceived.run();
        return true;
    }
}
