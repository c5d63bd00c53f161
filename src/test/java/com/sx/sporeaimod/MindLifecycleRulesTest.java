/*
 * Checks the pure rule classes behind the core lifecycle without a running game. They cover life
 * counts and respawn timing in a fresh HiveWorldData, the presence rules for war, world actions
 * and world-mind rebirth, remnant reconciliation deciding a recovery fallback, the respawn surface
 * candidate, and the mind girl's damage scaling and caps. Each test calls static rule methods or a
 * new world data object directly, so the tests share no state.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The rules the core lifecycle and the mind girl's damage rest on. */
class MindLifecycleRulesTest {
    /**
     * Short aliases for the two rebirth modes the checks below compare.
     */
    private static final MindLifecycleRules.WorldRebirthMode REPLACE = MindLifecycleRules.WorldRebirthMode.REPLACE_PERMADEAD;
    private static final MindLifecycleRules.WorldRebirthMode LAST = MindLifecycleRules.WorldRebirthMode.LAST_MIND_ONLY;

    @Test
    void livesAreSpentUntilTheLastDeathIsPermanent() {
        // Zero gives one life and 500 gives 100, so in these cases the result has a floor of 1 and
        // a cap of 100.
        assertEquals(1, MindLifeRules.maxLives(0));
        assertEquals(100, MindLifeRules.maxLives(500));
        // With 2 lives left a reconstruction charge may be spent, with 1 it may not, and zero
        // remaining stays zero after a death.
        assertTrue(MindLifeRules.canSpendReconstructionCharge(2));
        assertFalse(MindLifeRules.canSpendReconstructionCharge(1));
        assertEquals(0, MindLifeRules.remainingAfterDeath(0));

        HiveWorldData hive = new HiveWorldData();
        UUID mind = UUID.randomUUID();
        // A death at tick 100 schedules the respawn at 400, so the mind is not ready at 399 and is
        // ready at 400.
        hive.onProtoDeath(mind, 100L);
        assertEquals(400L, hive.getRespawnAt(mind), "a charge left: respawn 300 ticks later");
        assertFalse(hive.isRespawnReady(mind, 399L));
        assertTrue(hive.isRespawnReady(mind, 400L));
        // While a native recovery is active, no ordinary respawn is ever ready, even at tick
        // 10,000.
        hive.beginNativeRecovery(mind, UUID.randomUUID(), 500L, new BlockPos(1, 2, 3));
        assertFalse(hive.isRespawnReady(mind, 10_000L), "no ordinary respawn during a native recovery");
        // The first fallback, at 600, counts the second death and schedules 600 + 300 = 900; the
        // repeated call at 700 changes neither.
        hive.fallbackNativeRecovery(mind, 600L);
        hive.fallbackNativeRecovery(mind, 700L);
        assertEquals(2, hive.getDeathCount(mind), "the fallback counts as one death, once");
        assertEquals(900L, hive.getRespawnAt(mind));
        // The third death spends the last of the three lives: the mind is permanently dead, and no
        // respawn is ever ready again.
        hive.onProtoDeath(mind, 1000L);
        assertTrue(hive.isPermanentlyDead(mind));
        assertEquals(0, hive.getRemainingLives(mind));
        assertEquals(3, hive.getMaxLives(mind), "remaining plus deaths stay the max lives");
        assertFalse(hive.isRespawnReady(mind, 100_000L));
    }

    @Test
    void presenceDecidesWarWorldActionsAndRebirth() {
        // A human-form mind is present while awake, any other while its core is tracked.
        assertTrue(MindLifecycleRules.canParticipateInWar(false, false, true, false, false));
        assertFalse(MindLifecycleRules.canParticipateInWar(false, false, true, true, true));
        assertFalse(MindLifecycleRules.canParticipateInWar(false, false, false, false, false));
        assertTrue(MindLifecycleRules.canKeepWarCampaign(false, false, false, false, false, true));
        assertFalse(MindLifecycleRules.canKeepWarCampaign(false, true, false, false, false, true));
        assertFalse(MindLifecycleRules.canExecuteWorldActions(true, false, false, true, false, false, true), "hibernating");
        assertFalse(MindLifecycleRules.canExecuteWorldActions(false, false, false, false, false, false, true), "not active");
        assertTrue(MindLifecycleRules.canExecuteWorldActions(true, false, false, false, false, false, true));

        // Under REPLACE_PERMADEAD a ticket needs both flags set; under LAST_MIND_ONLY the second
        // flag being set stops it.
        assertFalse(MindLifecycleRules.shouldCreateWorldRebirthTicket(false, false, REPLACE));
        assertTrue(MindLifecycleRules.shouldCreateWorldRebirthTicket(true, true, REPLACE));
        assertFalse(MindLifecycleRules.shouldCreateWorldRebirthTicket(true, true, LAST));
        assertTrue(MindLifecycleRules.shouldCreateWorldRebirthTicket(true, false, LAST));
        // 8 minds of a cap of 8 refuses a spawn, 3 of 8 allows it, and LAST_MIND_ONLY refuses one
        // even with a single mind.
        assertFalse(MindLifecycleRules.shouldSpawnTicket(true, REPLACE, 8, 8), "at capacity");
        assertTrue(MindLifecycleRules.shouldSpawnTicket(true, REPLACE, 3, 8));
        assertFalse(MindLifecycleRules.shouldSpawnTicket(true, LAST, 1, 8));
        UUID archived = UUID.randomUUID();
        // An id equal to the archived one never counts as a new world mind.
        assertFalse(MindLifecycleRules.isNewWorldMindId(archived, archived));
        assertFalse(MindLifecycleRules.canLineageRegenerate(true));
    }

    @Test
    void recoveryFallsBackWhenTooFewRemnantsMayStillExist() {
        UUID mind = UUID.randomUUID();
        // Every remnant belongs to the same mind; present, unloaded and gone differ in the two
        // flags, and older is of generation 1 instead of 2.
        MindRemnantReconciliationRules.Remnant present = new MindRemnantReconciliationRules.Remnant(mind, 2, true, true);
        MindRemnantReconciliationRules.Remnant unloaded = new MindRemnantReconciliationRules.Remnant(mind, 2, false, false);
        MindRemnantReconciliationRules.Remnant gone = new MindRemnantReconciliationRules.Remnant(mind, 2, true, false);
        MindRemnantReconciliationRules.Remnant older = new MindRemnantReconciliationRules.Remnant(mind, 1, true, true);
        // With 3 required: two present plus one unloaded remnant, which may still exist, avoids
        // the fallback. A gone remnant forces it, so does a remnant of an older generation, and so
        // does a null list.
        assertFalse(MindRemnantReconciliationRules.mustFallback(mind, 2, List.of(present, unloaded, present), 3));
        assertTrue(MindRemnantReconciliationRules.mustFallback(mind, 2, List.of(present, gone, unloaded), 3));
        assertTrue(MindRemnantReconciliationRules.mustFallback(mind, 2, List.of(present, older, present), 3));
        assertTrue(MindRemnantReconciliationRules.mustFallback(mind, 2, null, 3));
        // For these coordinates the candidate keeps x, y and z unchanged.
        assertEquals(new MindCoreRespawnPositionRules.Candidate(10, 64, -3), MindCoreRespawnPositionRules.surfaceCandidate(10, 64, -3));
    }

    @Test
    void mindGirlTakesScaledAndCappedDamageOnlyFromAMindInConflict() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // In conflict between two different minds, 10 damage times 0.4 gives 4. Without conflict,
        // or with the same mind on both sides, damage is unchanged. A negative factor gives 0, a
        // NaN factor gives 4 as with 0.4, and NaN damage gives 0.
        assertEquals(4.0F, MindGirlDamageRules.scaleNormalDamage(10.0F, a, b, true, 0.4D), 1.0E-6F);
        assertEquals(10.0F, MindGirlDamageRules.scaleNormalDamage(10.0F, a, b, false, 0.4D));
        assertEquals(10.0F, MindGirlDamageRules.scaleNormalDamage(10.0F, a, a, true, 0.4D));
        assertEquals(0.0F, MindGirlDamageRules.scaleNormalDamage(10.0F, a, b, true, -2.0D));
        assertEquals(4.0F, MindGirlDamageRules.scaleNormalDamage(10.0F, a, b, true, Double.NaN), 1.0E-6F);
        assertEquals(0.0F, MindGirlDamageRules.scaleNormalDamage(Float.NaN, a, b, true, 0.4D));
        // The cap is 40 × 0.15 = 6, so a loss of 10 drops to 6 and a loss of 5 stays. A fraction
        // of 7 is clamped to 1, which keeps the full 10, and a max health of 0 allows no loss.
        assertEquals(6.0F, MindGirlDamageRules.capDirectHealthLoss(10.0F, 40.0F, 0.15D), 1.0E-6F);
        assertEquals(5.0F, MindGirlDamageRules.capDirectHealthLoss(5.0F, 40.0F, 0.15D));
        assertEquals(10.0F, MindGirlDamageRules.capDirectHealthLoss(10.0F, 40.0F, 7.0D), "the fraction is clamped to 1");
        assertEquals(0.0F, MindGirlDamageRules.capDirectHealthLoss(10.0F, 0.0F, 0.15D));
    }
}
