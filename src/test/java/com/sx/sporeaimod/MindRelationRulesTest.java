/*
 * Unit-tests the pure rule classes behind mind conflicts, using fixed tick values and no running
 * game. The relation engine turns events from mind A toward mind B into tension, and tension into
 * states, under one fixed tuning. Separate helpers decide pair keys, expiry, attacks, rival
 * targets and absorption claims. The ceasefire service is exercised through a stub authority,
 * whose map, state array and counter the test changes between calls.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

/** The relation engine, the conflict rules and the ceasefire that the conflict jobs rest on. */
class MindRelationRulesTest {
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();
    /** Defaults: hostile 60 (uneasy 30), war 85, decay 1 per minute, truce at least 10 minutes. */
    private static final MindConflictTuning TUNING =
            new MindConflictTuning(true, true, true, true, 1.0D, 48, 96, 1.0D, 36_000L, 60.0D, 85.0D, 12_000L);

    private static void act(MindRelationRecord relation, MindRelationEvent.Type type, long tick) {
        // Every event in the relation tests runs from A toward B, with the event's fourth argument
        // left null.
        MindRelationEngine.apply(relation, new MindRelationEvent(type, A, B, null, tick), TUNING);
    }

    @Test
    void tensionEscalatesThroughTheStatesAndTruceHolds() {
        MindRelationRecord relation = MindRelationRecord.create(A, B);
        // A unit kill together with an attack on the mind girl stays below the uneasy threshold.
        act(relation, MindRelationEvent.Type.UNIT_KILL, 0L);
        act(relation, MindRelationEvent.Type.MIND_GIRL_ATTACK, 0L);
        assertEquals(MindRelationState.NEUTRAL, relation.state());
        act(relation, MindRelationEvent.Type.UNIT_ATTACK, 0L);
        assertEquals(MindRelationState.UNEASY, relation.state(), "34 of 30");
        act(relation, MindRelationEvent.Type.CORE_ATTACK, 0L);
        assertEquals(MindRelationState.UNEASY, relation.state(), "56 of 60");
        // The core attack also lowers B's attitude toward A.
        assertTrue(relation.attitudeToward(B, A) < 0.0D, "the target sours on the source");
        act(relation, MindRelationEvent.Type.CORE_ATTACK, 0L);
        assertEquals(MindRelationState.HOSTILE, relation.state(), "78 of 85");
        act(relation, MindRelationEvent.Type.UNIT_KILL, 0L);
        // The unit kill lifts tension past 85, which brings conflict and also sets a war-qualified
        // deadline.
        assertEquals(MindRelationState.CONFLICT, relation.state());
        assertTrue(relation.warQualifiedUntil() > 0L);

        act(relation, MindRelationEvent.Type.MUTUAL_CEASEFIRE, 100L);
        assertEquals(MindRelationState.TRUCE, relation.state());
        // The ceasefire at tick 100 lowers tension to 30 and holds the truce until 100 + 12 000 =
        // 12 100.
        assertEquals(30.0D, relation.tension(), 1.0E-9);
        assertEquals(12_100L, relation.truceUntil());
        act(relation, MindRelationEvent.Type.CORE_DESTROYED, 200L);
        assertEquals(MindRelationState.TRUCE, relation.state(), "tension builds but the truce holds");
        // At tick 12 100 the truce ends, and the state is worked out again from the tension, which
        // the core kill pushed back into the hostile band.
        MindRelationEngine.tick(relation, TUNING, 12_100L, 20L);
        assertEquals(MindRelationState.HOSTILE, relation.state(), "the truce ends at the state its tension gives");
        act(relation, MindRelationEvent.Type.MUTUAL_CEASEFIRE, 12_200L);
        assertEquals(MindRelationState.HOSTILE, relation.state(), "a ceasefire needs a conflict");

        // A second path: a declared war and an immediate ceasefire give a truce, which breaking at
        // tick 10 turns back into conflict.
        MindRelationRecord truce = MindRelationRecord.create(A, B);
        act(truce, MindRelationEvent.Type.DECLARE_WAR, 0L);
        act(truce, MindRelationEvent.Type.MUTUAL_CEASEFIRE, 0L);
        act(truce, MindRelationEvent.Type.BREAK_TRUCE, 10L);
        assertEquals(MindRelationState.CONFLICT, truce.state());
    }

    @Test
    void quietRelationsDecayAndStepDownAfterAMinute() {
        MindRelationRecord relation = MindRelationRecord.create(A, B);
        // Tension 60 builds up from one core kill and two unit kills in the same tick.
        act(relation, MindRelationEvent.Type.CORE_DESTROYED, 0L);
        act(relation, MindRelationEvent.Type.UNIT_KILL, 0L);
        act(relation, MindRelationEvent.Type.UNIT_KILL, 0L);
        assertEquals(MindRelationState.HOSTILE, relation.state());
        // Ticks 1199 and 1200 sit on either side of the 1200-tick minute, so decay first happens
        // at 1200 and brings tension from 60 to 59.
        MindRelationEngine.tick(relation, TUNING, 1199L, 1199L);
        assertEquals(60.0D, relation.tension(), 1.0E-9, "no decay within the first quiet minute");
        MindRelationEngine.tick(relation, TUNING, 1200L, 1200L);
        assertEquals(59.0D, relation.tension(), 1.0E-9);
        // Tension 59 is below the hostile threshold of 60, but the state holds. It steps down to
        // uneasy only at tick 2400, one minute later, and tick 2399 checks the boundary.
        assertEquals(MindRelationState.HOSTILE, relation.state());
        MindRelationEngine.tick(relation, TUNING, 2399L, 20L);
        assertEquals(MindRelationState.HOSTILE, relation.state());
        MindRelationEngine.tick(relation, TUNING, 2400L, 20L);
        assertEquals(MindRelationState.UNEASY, relation.state());
        assertEquals(1, relation.majorEvents().stream().filter(e -> e.reason().equals("UNIT_KILL")).count(),
                "a repeat within a minute is remembered once");
    }

    @Test
    void conflictRulesKeyExpireAndPermitAttacks() {
        // The pair key is the same in either order, and pairing a mind with itself gives an empty
        // key.
        assertEquals(MindConflictRules.pairKey(A, B), MindConflictRules.pairKey(B, A));
        assertEquals("", MindConflictRules.pairKey(A, A));
        // Expiry is reached when now minus the start equals the duration (1000 of 1000). A
        // duration of 0 never expires, however large now is.
        assertFalse(MindConflictRules.shouldExpire(0L, 999L, 1000L));
        assertTrue(MindConflictRules.shouldExpire(0L, 1000L, 1000L));
        assertFalse(MindConflictRules.shouldExpire(0L, 1_000_000L, 0L));
        // Conflict allows an attack. Hostile allows one only when the last flag is set, and a
        // self-target or a null target is always refused.
        assertTrue(MindConflictRules.canAttack(A, B, MindRelationState.CONFLICT, false));
        assertFalse(MindConflictRules.canAttack(A, B, MindRelationState.HOSTILE, false));
        assertTrue(MindConflictRules.canAttack(A, B, MindRelationState.HOSTILE, true));
        assertFalse(MindConflictRules.canAttack(A, A, MindRelationState.CONFLICT, true));
        assertFalse(MindConflictRules.canAttack(A, null, MindRelationState.CONFLICT, true));

        assertFalse(NativeRivalTargetRules.accepts(A, B, true, true, true, false, false, true), "protected player");
        assertFalse(NativeRivalTargetRules.accepts(A, A, true, false, false, false, false, false));
        assertFalse(NativeRivalTargetRules.accepts(A, B, true, true, false, false, false, false));
        assertTrue(NativeRivalTargetRules.accepts(A, B, false, true, true, false, false, false));
        // A null second id is still accepted.
        assertTrue(NativeRivalTargetRules.accepts(A, null, true, true, false, false, false, false));

        CompoundTag ledger = new CompoundTag();
        CompoundTag first = new CompoundTag();
        // The first claim is refused when its flag is false. With the flag set it pays the full 5.
        assertEquals(0, MindConflictAbsorptionRules.claim(first, ledger, false, 0L, 5, 8, 30, 0));
        assertEquals(5, MindConflictAbsorptionRules.claim(first, ledger, true, 0L, 5, 8, 30, 0));
        // The first tag marks its victim as already paid, so a second claim from that victim pays
        // nothing.
        assertEquals(0, MindConflictAbsorptionRules.claim(first, ledger, true, 10L, 5, 8, 30, 5), "a victim pays once");
        // With 5 already taken against a cap of 8, a new victim gets only 8 - 5 = 3.
        assertEquals(3, MindConflictAbsorptionRules.claim(new CompoundTag(), ledger, true, 20L, 5, 8, 30, 5), "the cap");
        // At tick 600 a new window has opened, so a full 5 is paid again.
        assertEquals(5, MindConflictAbsorptionRules.claim(new CompoundTag(), ledger, true, 600L, 5, 8, 30, 8), "a new window");
        // With a running total of Integer.MAX_VALUE - 2, the claim pays 2 without overflowing.
        assertEquals(2, MindConflictAbsorptionRules.claim(new CompoundTag(), new CompoundTag(), true, 0L, 5, 8, 30,
                Integer.MAX_VALUE - 2));
        assertFalse(MindConflictAbsorptionRules.eligible(A, B, MindRelationState.HOSTILE, true, true, true, false, false, false));
        assertTrue(MindConflictAbsorptionRules.eligible(A, B, MindRelationState.CONFLICT, true, true, true, false, false, false));
    }

    @Test
    void ceasefireNeedsBothSidesWithinTwoMinutes() {
        UUID playerA = UUID.randomUUID();
        UUID playerB = UUID.randomUUID();
        Map<UUID, UUID> active = new HashMap<>(Map.of(playerA, A, playerB, B));
        MindRelationState[] state = {MindRelationState.CONFLICT};
        int[] truces = {0};
        // The stub authority reads the active-mind map, the one-element state array and the truce
        // counter, so the test can change them between calls.
        MindCeasefireService service = new MindCeasefireService(new MindCeasefireService.Authority() {
            public boolean enabled() { return true; }
            public UUID activeMindForPlayer(UUID playerId) { return active.get(playerId); }
            public boolean archived(UUID mindId) { return false; }
            public MindRelationState relationState(UUID first, UUID second) { return state[0]; }
            public boolean applyMutualCeasefire(UUID first, UUID second, UUID player, long time) {
                truces[0]++;
                return true;
            }
        });
        // Player A's active mind is A, so a stand-down that names B as A's own mind is ambiguous.
        assertEquals(MindCeasefireService.Result.AMBIGUOUS, service.registerStandDown(playerA, B, A, 0L));
        assertEquals(MindCeasefireService.Result.ACCEPTED_ONE_SIDE, service.registerStandDown(playerA, A, B, 0L));
        // Tick 2401 is just past two minutes (2400 ticks) after tick 0, so A's first stand-down no
        // longer counts.
        assertEquals(MindCeasefireService.Result.ACCEPTED_ONE_SIDE, service.registerStandDown(playerB, B, A, 2401L),
                "the first side's stand-down expired");
        // A's stand-down at 2500 pairs with B's stand-down from 2401 and calls the authority once.
        assertEquals(MindCeasefireService.Result.TRUCE_STARTED, service.registerStandDown(playerA, A, B, 2500L));
        assertEquals(1, truces[0]);
        assertEquals(MindCeasefireService.Result.ACCEPTED_ONE_SIDE, service.registerStandDown(playerB, B, A, 2600L),
                "the pending stand-downs were used up");
        // Player B now has another active mind, so B's stand-down from 2600 no longer counts for
        // A.
        active.put(playerB, UUID.randomUUID());
        assertEquals(MindCeasefireService.Result.ACCEPTED_ONE_SIDE, service.registerStandDown(playerA, A, B, 2700L),
                "B's player left its mind");
        // Once the relation is only hostile, there is no conflict to cease.
        state[0] = MindRelationState.HOSTILE;
        assertEquals(MindCeasefireService.Result.NO_CONFLICT, service.registerStandDown(playerA, A, B, 2800L));
    }
}
