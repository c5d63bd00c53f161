/*
 * Checks the war campaign rules as plain calls, with no world running. WarCampaignLifecycleRules
 * turns relation events and periodic ticks into a WarCampaignRecord. WarOutcomeRules judges how
 * the campaign ends, and WarTargetResolver picks the enemy mind named in chat text. The lifecycle
 * calls change the record in place, so the asserts after each fight(...) read the same object.
 * That makes the order of calls inside a test part of what it checks.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The campaign lifecycle and outcome rules the war theatre rests on. */
class WarCampaignRulesTest {
    private static final UUID A = UUID.randomUUID();
    private static final UUID B = UUID.randomUUID();
    /**
     * The expected numbers below hold under these default values: 1.0 and 24.0 pressure, 26
     * exhaustion, a 1200-tick phase and a 6000-tick hold.
     */
    private static final WarTuning TUNING = WarTuning.defaults();

    /**
     * Always passes CONFLICT and the same four flags, so only the event type, source and tick
     * vary. The target is whichever of A and B is not the source; any other source would target A.
     */
    private static WarCampaignLifecycleRules.Update fight(WarCampaignRecord campaign, MindRelationEvent.Type type,
                                                          UUID source, long tick) {
        return WarCampaignLifecycleRules.applyEvent(campaign, source, source.equals(A) ? B : A,
                MindRelationState.CONFLICT, false, false, true, true,
                new MindRelationEvent(type, source, source.equals(A) ? B : A, null, tick), TUNING);
    }

    @Test
    void combatBuildsPressureAndExhaustionAndMovesThePhases() {
        MindRelationEvent hit = new MindRelationEvent(MindRelationEvent.Type.UNIT_ATTACK, A, B, null, 0L);
        // Under HOSTILE with no record yet, the attack yields an update whose campaign is null.
        assertNull(WarCampaignLifecycleRules.applyEvent(null, A, B, MindRelationState.HOSTILE, false, false, true, true,
                hit, TUNING).campaign(), "no campaign without a conflict");
        WarCampaignLifecycleRules.Update begun = fight(null, MindRelationEvent.Type.UNIT_ATTACK, A, 10L);
        WarCampaignRecord campaign = begun.campaign();
        assertTrue(begun.changed() && begun.phaseChanged());
        assertEquals(1.0D, campaign.pressure(), 1.0E-9);
        // This second hit comes 90 ticks after the first, inside the 200-tick window. Pressure
        // stays at 1.0, but the side counter still rises to 2.
        fight(campaign, MindRelationEvent.Type.UNIT_ATTACK, A, 100L);
        assertEquals(1.0D, campaign.pressure(), 1.0E-9, "unit hits add pressure once per 200 ticks");
        assertEquals(2, campaign.sideCounters(A).unitAttacks());
        // B kills at tick 200 and destroys a core at 300. Pressure reaches 24.0 and A's exhaustion
        // 26, while B's stays 0, so exhaustion is charged to the side that was hit.
        fight(campaign, MindRelationEvent.Type.UNIT_KILL, B, 200L);
        fight(campaign, MindRelationEvent.Type.CORE_DESTROYED, B, 300L);
        assertEquals(24.0D, campaign.pressure(), 1.0E-9);
        assertEquals(26, campaign.exhaustion(A));
        assertEquals(0, campaign.exhaustion(B));
        assertFalse(fight(campaign, MindRelationEvent.Type.INTRUSION, B, 300L).changed());

        // The phase began at tick 10, so at 1000 only 990 ticks have passed. At 1210 exactly 1200
        // have passed and SKIRMISH starts; at 2410 another 1200 bring BATTLE.
        WarCampaignLifecycleRules.tick(campaign, A, B, MindRelationState.CONFLICT, false, false, true, true, TUNING, 1000L, 20L);
        assertEquals(WarPhase.MOBILIZATION, campaign.phase(), "a phase lasts a minute");
        WarCampaignLifecycleRules.Update skirmish = WarCampaignLifecycleRules.tick(campaign, A, B,
                MindRelationState.CONFLICT, false, false, true, true, TUNING, 1210L, 20L);
        assertTrue(skirmish.phaseChanged());
        assertEquals(WarPhase.SKIRMISH, campaign.phase());
        WarCampaignLifecycleRules.tick(campaign, A, B, MindRelationState.CONFLICT, false, false, true, true, TUNING, 2410L, 20L);
        assertEquals(WarPhase.BATTLE, campaign.phase());
        assertTrue(campaign.pressure() < 24.0D, "pressure falls after a quiet minute");
        // The only difference from the previous tick is the second flag set to true. That flag
        // ends the campaign: the update reports a change with a null record.
        WarCampaignLifecycleRules.Update ended = WarCampaignLifecycleRules.tick(campaign, A, B,
                MindRelationState.CONFLICT, false, true, true, true, TUNING, 2430L, 20L);
        assertNull(ended.campaign());
        assertTrue(ended.changed(), "an archived side ends the campaign");
    }

    @Test
    void outcomesFollowDeathExhaustionTerritoryAndQuiet() {
        // The campaign starts from a single kill by A at tick 0.
        WarCampaignRecord campaign = fight(null, MindRelationEvent.Type.UNIT_KILL, A, 0L).campaign();
        assertEquals(WarOutcomeRules.Outcome.CONTINUE, WarOutcomeRules.evaluate(campaign, false, false, 100L));
        assertEquals(WarOutcomeRules.Outcome.DECISIVE_VICTORY, WarOutcomeRules.evaluate(campaign, false, true, 100L));
        // With no later event, 24 000 ticks after the start the outcome becomes a stalemate truce.
        assertEquals(WarOutcomeRules.Outcome.STALEMATE_TRUCE, WarOutcomeRules.evaluate(campaign, false, false, 24_000L));

        // The call reports an update, but the hold tick stays 0 because the phase is still
        // MOBILIZATION.
        assertTrue(WarCampaignLifecycleRules.resolveBackground(campaign, 0.9D, 0.1D, 500L));
        assertEquals(0L, campaign.territorialHoldSince(A), "superiority counts only from BATTLE on");
        // Each 1300-tick round adds four kills by A, then ticks the phase. The loop stops on the
        // round that reaches BATTLE.
        for (long tick = 1300L; campaign.phase() != WarPhase.BATTLE; tick += 1300L) {
            for (int i = 0; i < 4; i++) fight(campaign, MindRelationEvent.Type.UNIT_KILL, A, tick);
            WarCampaignLifecycleRules.tick(campaign, A, B, MindRelationState.CONFLICT, false, false, true, true, TUNING, tick, 20L);
        }
        long battle = campaign.phaseStartTick();
        assertTrue(WarCampaignLifecycleRules.resolveBackground(campaign, 0.8D, 0.2D, battle));
        // A second call 99 ticks later is refused, since background resolution runs at most once
        // per 100 ticks.
        assertFalse(WarCampaignLifecycleRules.resolveBackground(campaign, 0.8D, 0.2D, battle + 99L), "once per 100 ticks");
        assertEquals(battle, campaign.territorialHoldSince(A));
        assertEquals(WarOutcomeRules.Outcome.CONTINUE, WarOutcomeRules.evaluate(campaign, false, false, battle + 5_999L));
        // The hold began at the start of BATTLE. At 5 999 ticks it is not yet decisive; at 6 000
        // ticks A's 80 % share forces a territorial surrender.
        assertEquals(WarOutcomeRules.Outcome.TERRITORIAL_SURRENDER, WarOutcomeRules.evaluate(campaign, false, false, battle + 6_000L));
        assertTrue(WarCampaignLifecycleRules.resolveBackground(campaign, 0.7D, 0.3D, battle + 100L));
        assertEquals(0L, campaign.territorialHoldSince(A), "falling below 75 % loses the hold");

        // Four core losses caused by A at battle + 200 wear B out enough for an exhaustion
        // surrender by battle + 300.
        for (int i = 0; i < 4; i++) fight(campaign, MindRelationEvent.Type.CORE_DESTROYED, A, battle + 200L);
        assertEquals(WarOutcomeRules.Outcome.EXHAUSTION_SURRENDER, WarOutcomeRules.evaluate(campaign, false, false, battle + 300L));
        // Even with a surrender outcome available, applyEvent keeps returning the same record
        // instance rather than a new one.
        assertSame(campaign, fight(campaign, MindRelationEvent.Type.UNIT_KILL, A, battle + 300L).campaign());
    }

    @Test
    void aMindNamedApartFromALongerNameMakesTheTargetAmbiguous() {
        UUID al = UUID.randomUUID();
        // Three candidates: A as the requester, "Al" and "Alpha". The text "alpha" contains "al"
        // only as part of the longer name.
        List<WarTargetResolver.Candidate> minds = List.of(new WarTargetResolver.Candidate(A, "aaaa", "Own", true, false),
                new WarTargetResolver.Candidate(al, "bbbb", "Al", true, false),
                new WarTargetResolver.Candidate(B, "cccc", "Alpha", true, false));
        assertEquals(new WarTargetResolver.Result(WarTargetResolver.Status.UNIQUE, B),
                WarTargetResolver.resolve(A, "declare war on alpha", minds), "a name only inside a longer one");
        // Naming both "al" and "alpha" as separate words gives two matches, so the target is
        // ambiguous.
        assertEquals(WarTargetResolver.Status.AMBIGUOUS, WarTargetResolver.resolve(A, "declare war on al and alpha", minds).status());
    }
}
