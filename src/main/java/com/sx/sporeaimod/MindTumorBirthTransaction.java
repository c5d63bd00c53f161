package com.sx.sporeaimod;

import java.util.function.BooleanSupplier;

/** A tumor's Proto birth: the recovery is committed only after the Proto really entered the world. */
public final class MindTumorBirthTransaction {
    private MindTumorBirthTransaction() {}

    /**
     * Runs insert; on success runs commit and returns true. A refused insertion runs rollback and
     * returns false; a throwing one runs rollback and rethrows.
     */
    public static boolean insertThenCommit(BooleanSupplier insert, Runnable commit, Runnable rollback) {
        boolean inserted;
        try {
            inserted = insert.getAsBoolean();
        } catch (RuntimeException failure) {
            rollback.run();
            throw failure;
        }
        if (!inserted) {
            rollback.run();
            return false;
        }
        commit.run();
        return true;
    }
}
