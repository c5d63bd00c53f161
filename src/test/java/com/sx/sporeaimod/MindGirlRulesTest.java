/*
 * Tests the humanization, ritual, shape and inventory-capacity rules as plain functions with fixed
 * values, without a running game.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.inventory.MindGirlInventoryCapacity;
import org.junit.jupiter.api.Test;

class MindGirlRulesTest {
    /**
     * As the asserts below show, the first two fields require two talks spaced 60 × 20 ticks
     * apart, 16.0 is the walking total, and true makes readiness also wait for a crisis.
     */
    private static final MindHumanizationRules.Tuning TUNING = new MindHumanizationRules.Tuning(2, 60, 16.0D, true, 1000, 60);

    @Test
    void humanizationMilestonesCountSpacedTalksAndWalkingAndLatch() {
        MindHumanizationRules.Progress start = new MindHumanizationRules.Progress(0, -1L, 0.0D, false, false, false);
        MindHumanizationRules.Progress once = MindHumanizationRules.conversation(start, TUNING, 100L);
        assertEquals(1, once.conversations());
        // A talk one tick short of 60 × 20 ticks after the first leaves progress unchanged; a talk
        // exactly 1200 ticks later counts and meets the two-talk milestone.
        assertEquals(once, MindHumanizationRules.conversation(once, TUNING, 100L + 60 * 20 - 1));
        MindHumanizationRules.Progress twice = MindHumanizationRules.conversation(once, TUNING, 100L + 60 * 20);
        assertTrue(twice.communication());
        // A single 8.5 walk leaves progress unchanged, while two walks of 8.0 reach the 16.0
        // needed for companionship.
        assertEquals(twice, MindHumanizationRules.walk(twice, TUNING, 8.5D));
        MindHumanizationRules.Progress walked = MindHumanizationRules.walk(MindHumanizationRules.walk(twice, TUNING, 8.0D), TUNING, 8.0D);
        assertTrue(walked.companionship());
        // Both milestones are met but the tuning requires a crisis, so ready() is false until
        // crisis() is applied.
        assertFalse(MindHumanizationRules.ready(walked, TUNING));
        assertTrue(MindHumanizationRules.ready(MindHumanizationRules.crisis(walked), TUNING));
        assertTrue(MindHumanizationRules.ready(walked, new MindHumanizationRules.Tuning(2, 60, 16.0D, false, 0, 0)));
        // Met milestones stay met when the tuning is raised.
        assertTrue(MindHumanizationRules.normalize(walked, new MindHumanizationRules.Tuning(9, 60, 99.0D, true, 0, 0)).companionship());
    }

    @Test
    void aRitualWaitsUntilItsEndAndCompletesOnlyWhenSafeAndPaidFor() {
        // Before the end tick (99 of 100) the ritual waits even though nothing has been paid yet.
        assertEquals(MindHumanizationRitualRules.Outcome.WAIT, MindHumanizationRitualRules.outcome(true, true, true, 99L, 100L, 0, 10));
        assertEquals(MindHumanizationRitualRules.Outcome.COMPLETE, MindHumanizationRitualRules.outcome(true, true, true, 100L, 100L, 10, 10));
        // At the end tick, 9 paid against 10 required interrupts instead of completing.
        assertEquals(MindHumanizationRitualRules.Outcome.INTERRUPT, MindHumanizationRitualRules.outcome(true, true, true, 100L, 100L, 9, 10));
        // A false condition interrupts at once, at tick 50, without waiting for the end.
        assertEquals(MindHumanizationRitualRules.Outcome.INTERRUPT, MindHumanizationRitualRules.outcome(true, true, false, 50L, 100L, 10, 10));
        assertEquals(MindHumanizationRitualRules.Outcome.INTERRUPT, MindHumanizationRitualRules.outcome(false, true, true, 50L, 100L, 10, 10));
        // From HUMANIZATION_READY the plan takes the first cost pair (1000, 60) to HUMANOID with
        // true. HUMANOID goes to PRIMAL_FORM with 300 and 10, PRIMAL_FORM goes to HUMANOID with
        // 500 and 10, and ADAPTING gets no plan.
        assertEquals(new MindHumanizationShapeRules.Plan(MindBodyStage.HUMANOID, 1000, 60, true),
                MindHumanizationShapeRules.plan(MindBodyStage.HUMANIZATION_READY, 1000, 60, 300, 500, 10));
        assertEquals(new MindHumanizationShapeRules.Plan(MindBodyStage.PRIMAL_FORM, 300, 10, false),
                MindHumanizationShapeRules.plan(MindBodyStage.HUMANOID, 1000, 60, 300, 500, 10));
        assertEquals(new MindHumanizationShapeRules.Plan(MindBodyStage.HUMANOID, 500, 10, false),
                MindHumanizationShapeRules.plan(MindBodyStage.PRIMAL_FORM, 1000, 60, 300, 500, 10));
        assertNull(MindHumanizationShapeRules.plan(MindBodyStage.ADAPTING, 1000, 60, 300, 500, 10));
    }

    @Test
    void inventoryPagesStayWithinOneToSixAndBelowTheConfiguredMaximum() {
        // An upgrade needs the current count below both the configured maximum and six: 6 with a
        // maximum of 9 is refused, while 0 of 2 is allowed.
        assertTrue(MindGirlInventoryCapacity.canUpgrade(2, 3));
        assertFalse(MindGirlInventoryCapacity.canUpgrade(3, 3));
        assertFalse(MindGirlInventoryCapacity.canUpgrade(6, 9));
        assertTrue(MindGirlInventoryCapacity.canUpgrade(0, 2));
        // Stored counts are clamped to between 1 and 6: 0 becomes 1 and 9 becomes 6.
        assertEquals(1, MindGirlInventoryCapacity.storedPages(0));
        assertEquals(6, MindGirlInventoryCapacity.storedPages(9));
    }
}
