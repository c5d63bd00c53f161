/*
 * Pure rule checks that need no running game. A fake nutrient account backs MindNutrientPower,
 * static MindLoadBilling helpers turn carried stress into nutrient debt, and
 * MindCrankWorkgroupRules picks the cranks that work together. Most assertions pin a boundary:
 * zero points, NaN or negative input, a cap, or an invalid or missing candidate.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.kinetics.MindCrankWorkgroupCapacity;
import com.sx.sporeaimod.kinetics.MindCrankWorkgroupRules;
import com.sx.sporeaimod.kinetics.MindGeneratorOutput;
import com.sx.sporeaimod.kinetics.MindLoadBilling;
import com.sx.sporeaimod.kinetics.MindNutrientPower;
import com.sx.sporeaimod.kinetics.MindPowerSnapshot;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules of the Mind Resonance Drive and the hand cranks: nutrient-backed power, load billing and crank workgroups. */
class MindDriveRulesTest {
    /**
     * By the assertions below, the third value caps capacity and the second is a floor once any
     * point is held: 100 points give 2048, and with 1.0 as the first value a single point still
     * gives 256.
     */
    private static final MindNutrientPower.Settings SETTINGS = new MindNutrientPower.Settings(256.0, 256.0, 2048.0);

    /** An account holding points; a consume either takes all of it or nothing. */
    private static MindNutrientPower power(int[] points) {
        // The one-element array lets the test set and read the balance from outside the anonymous
        // account.
        return new MindNutrientPower(UUID.randomUUID(), new MindNutrientPower.Account() {
            @Override public int points(UUID mindId) { return points[0]; }
            @Override public boolean tryConsume(UUID mindId, int nutrients) {
                // The fake refuses only amounts above the balance and leaves the balance as it
                // was; a request for 0 passes here, so the false for 0 below comes from
                // MindNutrientPower itself.
                if (points[0] < nutrients) return false;
                points[0] -= nutrients;
                return true;
            }
        });
    }

    @Test
    void nutrientsBackACappedCapacityPaidAllOrNothing() {
        int[] points = {0};
        MindNutrientPower power = power(points);
        assertEquals(0.0, power.capacitySU(SETTINGS));
        points[0] = 1;
        assertEquals(256.0, power.capacitySU(new MindNutrientPower.Settings(1.0, 256.0, 2048.0)), "raised to one crank");
        points[0] = 100;
        assertEquals(2048.0, power.capacitySU(SETTINGS));
        assertFalse(power.tryConsume(101));
        assertFalse(power.tryConsume(0));
        // Both refused consumes left the 100 points untouched.
        assertEquals(100, points[0]);
        assertTrue(power.tryConsume(100));

        // A negative stress capacity or an rpm of 0 both give the shared STOPPED output.
        assertSame(MindGeneratorOutput.STOPPED, MindGeneratorOutput.fromNativePower(MindPowerSnapshot.ofStressCapacity(-3), 32));
        assertSame(MindGeneratorOutput.STOPPED, MindGeneratorOutput.fromNativePower(new MindPowerSnapshot(512), 0));
        MindGeneratorOutput reversed = MindGeneratorOutput.fromNativePower(new MindPowerSnapshot(512), -32);
        assertEquals(-32.0F, reversed.rpm());
        // 512 SU at rpm -32 gives a base capacity of 512 / 32 = 16, with the sign kept on the rpm.
        assertEquals(16.0F, reversed.baseCapacity(), "|rpm| x base capacity gives the SU back");
    }

    @Test
    void carriedLoadIsBilledPerFullNutrient() {
        // With the drive turning, its share is 500 / 1000 of its 400 SU capacity, so 200; 3000
        // stress would give 1200 but is capped at 400, and a NaN stress gives 0.
        assertEquals(0.0, MindLoadBilling.allocatedLoadSU(500, 1000, 400, false), "a still drive carries nothing");
        assertEquals(200.0, MindLoadBilling.allocatedLoadSU(500, 1000, 400, true), "its share of the stress");
        assertEquals(400.0, MindLoadBilling.allocatedLoadSU(3000, 1000, 400, true), "never above its own capacity");
        assertEquals(0.0, MindLoadBilling.allocatedLoadSU(Float.NaN, 1000, 400, true));
        // A 200 SU load adds 10 to the 5 already carried; a NaN total with a negative load gives
        // 0.
        assertEquals(15.0, MindLoadBilling.accrueOneTick(5.0, 200.0));
        assertEquals(0.0, MindLoadBilling.accrueOneTick(Double.NaN, -4.0));
        // 15240 / 5120 is about 2.98, so only 2 whole nutrients are due.
        assertEquals(2, MindLoadBilling.nutrientsDue(10240.0 + 5000.0, 5120.0));
        assertEquals(0, MindLoadBilling.nutrientsDue(-1.0, 5120.0));
        // Paying 2 removes 2 x 5120 = 10240, leaving 5000; paying 1 leaves 10120 as debt, and
        // paying 0 leaves the 7 as it was.
        assertEquals(5000.0, MindLoadBilling.remainingAfterPayment(15240.0, 2, 5120.0));
        assertEquals(10120.0, MindLoadBilling.remainingAfterPayment(15240.0, 1, 5120.0), "the unpaid part stays as debt");
        assertEquals(7.0, MindLoadBilling.remainingAfterPayment(7.0, 0, 5120.0));
    }

    /**
     * A candidate at x, 64, 0 whose anchor sits at anchorX, 64, 0.
     */
    private static MindCrankWorkgroupRules.Candidate crank(int x, int anchorX, boolean valid) {
        return new MindCrankWorkgroupRules.Candidate(x, 64, 0, anchorX, 64, 0, valid);
    }

    @Test
    void workgroupIsThePrimaryAndItsValidNeighboursUpToTheLimit() {
        MindCrankWorkgroupRules.Candidate primary = crank(1, 0, true);
        List<MindCrankWorkgroupRules.Candidate> candidates = Arrays.asList(crank(2, 0, true), null, crank(3, 0, false),
                crank(4, 9, true), primary, crank(5, 0, true), crank(6, 0, true));
        // With a limit of 3 the primary comes first, then valid candidates sharing its anchor in
        // list order: 2 and 5. The null, the invalid crank at 3 and the one anchored at 9 drop
        // out, and 6 falls past the limit.
        assertEquals(List.of(primary, crank(2, 0, true), crank(5, 0, true)),
                MindCrankWorkgroupRules.build(1, 64, 0, 3, candidates));
        assertEquals(4, MindCrankWorkgroupRules.build(1, 64, 0, 64, candidates).size());
        // Cranks 1, 2, 5 and 6 make the four under a limit of 64; an invalid primary or a limit of
        // 0 gives no group.
        assertTrue(MindCrankWorkgroupRules.build(3, 64, 0, 4, candidates).isEmpty(), "an invalid primary");
        assertTrue(MindCrankWorkgroupRules.build(1, 64, 0, 0, candidates).isEmpty());

        // 512 SU over 2 cranks is exactly the 256 per crank needed, so it passes and 511.9 fails;
        // zero cranks and an infinite demand never pass.
        assertTrue(MindCrankWorkgroupCapacity.supports(512.0, 2));
        assertFalse(MindCrankWorkgroupCapacity.supports(511.9, 2));
        assertFalse(MindCrankWorkgroupCapacity.supports(1024.0, 0));
        assertFalse(MindCrankWorkgroupCapacity.supports(Double.POSITIVE_INFINITY, 1));
    }
}
