package com.sx.sporeaimod.kinetics;

import java.util.Objects;
import java.util.UUID;

/**
 * Kinetic power backed by one Mind's Nutrients: how much stress capacity the balance supports,
 * and the all-or-nothing payment for load actually carried.
 */
public final class MindNutrientPower {
    /** The Mind's Nutrient balance, as the kinetics code sees it. */
    public interface Account {
        int points(UUID mindId);

        /** Debits exactly the amount, or nothing and returns false. */
        boolean tryConsume(UUID mindId, int nutrients);
    }

    /** Creates the power view for one Mind; implemented by the Create integration. */
    public interface Factory {
        MindNutrientPower bind(UUID mindId, Account account);
    }

    /**
     * @param stressPerNutrient SU one Nutrient of balance backs
     * @param minStressSU       least capacity a Mind with any Nutrients gives (one hand crank)
     * @param maxStressSU       most capacity one Mind gives
     */
    public record Settings(double stressPerNutrient, double minStressSU, double maxStressSU) {
    }

    private final UUID mindId;
    private final Account account;

    public MindNutrientPower(UUID mindId, Account account) {
        this.mindId = Objects.requireNonNull(mindId, "mindId");
        this.account = Objects.requireNonNull(account, "account");
    }

    /**
     * Balance × stressPerNutrient, raised to minStressSU and capped at maxStressSU. An empty or
     * negative balance, or a non-finite result, gives 0.
     */
    public double capacitySU(Settings settings) {
        int points = account.points(mindId);
        if (points <= 0) {
            return 0.0D;
        }
        double capacity = Math.min(settings.maxStressSU(),
                Math.max(settings.minStressSU(), points * settings.stressPerNutrient()));
        return Double.isFinite(capacity) && capacity > 0.0D ? capacity : 0.0D;
    }

    /** Pays the whole amount or nothing; a non-positive amount pays nothing and fails. */
    public boolean tryConsume(int nutrients) {
        return nutrients > 0 && account.tryConsume(mindId, nutrients);
    }
}
