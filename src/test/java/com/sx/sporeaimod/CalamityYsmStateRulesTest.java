/*
 * Pins the animation names the client picks for calamity payloads: the Stahl pose rule and its
 * stateful poller, the per-calamity action-code tables, the Verfall and Hohlfresser pollers, and
 * the head-seat height table. Each assertion feeds fixed arguments and compares the returned name,
 * where an empty string means nothing is picked.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** What the client plays for the calamity payloads it receives. */
class CalamityYsmStateRulesTest {
    @Test
    void stahlHoldsItsCombatPoseOnlyWhileAFreshReportSaysEngaged() {
        // With the fourth argument at 30 the pose holds as extra4, while the same call at 31 below
        // returns STOP, so 30 is the last accepted value.
        assertEquals("extra4", StahlCombatPoseRules.next(true, true, true, 30L, false, ""));
        assertEquals("extra6", StahlCombatPoseRules.next(true, false, true, 0L, true, "extra4"));
        assertEquals("", StahlCombatPoseRules.next(true, true, true, 0L, true, "extra1"));
        assertEquals("STOP", StahlCombatPoseRules.next(true, true, true, 31L, true, "extra4"));
        assertEquals("STOP", StahlCombatPoseRules.next(false, true, true, 0L, true, "extra4"));
        assertEquals("", StahlCombatPoseRules.next(true, true, false, 0L, true, "extra1"));
        assertTrue(StahlCombatPoseRules.finishedAction(true, "extra5", true));
        assertFalse(StahlCombatPoseRules.finishedAction(true, "extra9", true));
        // The poller keeps state between calls: extra1 first, nothing on a repeat, extra5 once the
        // flag turns false, extra3 when the second int changes.
        StahlYsmState stahl = new StahlYsmState();
        assertEquals("extra1", stahl.poll(100L, 0, 0, "swing", true));
        assertEquals("", stahl.poll(105L, 1, 0, "swing", true));
        assertEquals("extra5", stahl.poll(110L, 2, 0, "swing", false));
        assertEquals("extra3", stahl.poll(200L, 3, 1, "swing", true));
    }

    @Test
    void actionCodesMapToTheirAnimationsForTenTicks() {
        // Gazen's code 3 plays for a second argument up to 10 and not at 11; Hindenburg rejects a
        // negative one.
        assertEquals("extra3", GazenYsmState.action(3, 10L));
        assertEquals("", GazenYsmState.action(3, 11L));
        assertEquals("", GazenYsmState.action(4, 0L));
        assertEquals("extra4", HindenburgYsmState.action(4, 0L));
        assertEquals("", HindenburgYsmState.action(3, -1L));
        // Verfall codes 1 and 7 map to extra5 and extra11; code 8 maps to nothing.
        assertEquals("extra5", VerfallYsmState.action(1, 0L));
        assertEquals("extra11", VerfallYsmState.action(7, 0L));
        assertEquals("", VerfallYsmState.action(8, 0L));
        VerfallYsmState verfall = new VerfallYsmState();
        assertEquals("extra4", verfall.poll(1, true));
        assertEquals("", verfall.poll(2, true));
        // Hohlfresser plays nothing on a first true, extra4 on false, then extra3 on true.
        HohlfresserYsmState hohl = new HohlfresserYsmState();
        assertEquals("", hohl.poll(true));
        assertEquals("extra4", hohl.poll(false));
        assertEquals("extra3", hohl.poll(true));
        assertEquals(3.78D, CalamityHeadSeat.height("stahl"), 1.0E-9);
        assertEquals(0.0D, CalamityHeadSeat.height("proto"));
    }
}
