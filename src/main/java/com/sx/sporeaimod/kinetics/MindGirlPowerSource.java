/*
 * Wraps one Mind entity so its Nutrient balance in HiveWorldData can be read as stress capacity or
 * spent on load. Both public methods first run resolvePowerContext, which needs a server level, a
 * stored mind id, a Mind neither dormant nor permanently dead, and a qualifying body stage. If any
 * of these fails, sample gives STOPPED and consumeForLoad pays zero. Each call builds a new
 * account and MindNutrientPower, so an instance holds only its owner and never caches a balance.
 */
package com.sx.sporeaimod.kinetics;

import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindBodyStage;
import com.sx.sporeaimod.MindIdentityManager;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public final class MindGirlPowerSource {
    private record PowerContext(UUID mindId, HiveMindNutrientAccount nutrientAccount) {
    }

    private final HumanoidMindEntity owner;

    private MindGirlPowerSource(HumanoidMindEntity owner) {
        // A null owner throws at bind time, before any sampling or spending.
        this.owner = Objects.requireNonNull(owner, "owner");
    }

    public static MindGirlPowerSource bind(HumanoidMindEntity owner) {
        return new MindGirlPowerSource(owner);
    }

    /**
     * Samples the stress capacity backed by the Mind's stored Nutrients;
     * stopped when none are available.
     */
    public MindPowerSnapshot sample() {
        PowerContext context = resolvePowerContext();
        if (context == null) {
            return MindPowerSnapshot.STOPPED;
        }

        UUID mindId = context.mindId();
        HiveMindNutrientAccount nutrientAccount = context.nutrientAccount();
        // Capacity is only computed when at least one Nutrient point is stored; zero or a negative
        // balance gives STOPPED.
        if (nutrientAccount.points(mindId) <= 0) {
            return MindPowerSnapshot.STOPPED;
        }

        MindNutrientPower power = new MindNutrientPower(mindId, nutrientAccount);
        // Per-Nutrient stress and the stress maximum are read from HiveConfig on every sample, so
        // config changes take effect on the next call; 256.0 is fixed.
        MindNutrientPower.Settings settings = new MindNutrientPower.Settings(
                HiveConfig.MIND_DRIVE_STRESS_PER_NUTRIENT.get(), 256.0D,
                HiveConfig.MIND_DRIVE_MAX_STRESS_SU.get());
        return MindPowerSnapshot.ofStressCapacity(power.capacitySU(settings));
    }

    /**
     * Debits up to the requested Nutrients, capped at the available balance.
     * Returns the amount paid, or zero when nothing could be debited.
     */
    public int consumeForLoad(int requestedNutrients) {
        if (requestedNutrients <= 0) {
            return 0;
        }

        PowerContext context = resolvePowerContext();
        if (context == null) {
            return 0;
        }
        UUID mindId = context.mindId();
        HiveMindNutrientAccount nutrientAccount = context.nutrientAccount();
        // Negative balances clamp to zero. Example: a request of 10 with 4 available pays min(10,
        // 4) = 4; a request of 10 with -3 available pays nothing.
        int available = Math.max(0, nutrientAccount.points(mindId));
        int payable = Math.min(requestedNutrients, available);
        if (payable <= 0) {
            return 0;
        }

        MindNutrientPower power = new MindNutrientPower(mindId, nutrientAccount);
        // If tryConsume refuses, zero is reported rather than a partial amount.
        return power.tryConsume(payable) ? payable : 0;
    }

    /** Resolves the mind id and nutrient account, or null when the Mind cannot supply power. */
    private PowerContext resolvePowerContext() {
        // Any level that is not a ServerLevel yields null, so power is only sampled or paid on the
        // server.
        if (!(owner.m_9236_() instanceof ServerLevel serverLevel)) {
            return null;
        }
        UUID mindId = MindIdentityManager.peekMindId(owner);
        if (mindId == null) {
            return null;
        }

        HiveWorldData hiveData = HiveWorldData.get(serverLevel.m_7654_().m_129783_());
        if (hiveData.isMindGirlDormant(mindId) || hiveData.isPermanentlyDead(mindId)) {
            return null;
        }
        if (!isHumanStage(hiveData.getBodyStage(mindId))) {
            return null;
        }
        return new PowerContext(mindId, new HiveMindNutrientAccount(hiveData));
    }

    private static boolean isHumanStage(MindBodyStage bodyStage) {
        if (bodyStage == null) {
            return false;
        }
        // Exactly six listed stages return true; null and every other stage return false.
        return switch (bodyStage) {
            case INITIAL_FORM -> true;
            case ADAPTING -> true;
            case HUMANIZATION_READY -> true;
            case HUMANIZING -> true;
            case HUMANOID -> true;
            case PRIMAL_FORM -> true;
            default -> false;
        };
    }
}
