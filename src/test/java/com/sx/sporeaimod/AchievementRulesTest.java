/*
 * Checks the pure achievement rule functions with fixed inputs, then drives one
 * MindAchievementWorldData through award queueing, generation markers, war deployment progress and
 * reversal state before saving it to a CompoundTag and loading a copy. The store test is order
 * dependent: the loaded copy's assertions rely on the queued award, the generation marker and the
 * reversal state recorded before the save.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The rules the achievements rest on, and the achievement store's limits and save round trip. */
class AchievementRulesTest {
    /**
     * Two fixed, distinct mind ids; the same two ids also serve as player ids in the store test.
     */
    private static final UUID A = UUID.fromString("00000000-0000-0000-0000-00000000000a");
    private static final UUID B = UUID.fromString("00000000-0000-0000-0000-00000000000b");

    @Test
    void recipientFateAndRecoveryRules() {
        // A non-null first recipient wins; with it null and the flag set, the third argument is
        // used, then the fourth when the third is null too, as the last case shows.
        assertEquals(A, MindAchievementRecipientRules.persistedRecipient(A, true, B, B));
        assertNull(MindAchievementRecipientRules.persistedRecipient(null, false, B, B), "only the primary mind falls back");
        assertEquals(B, MindAchievementRecipientRules.persistedRecipient(null, true, B, A));
        assertEquals(A, MindAchievementRecipientRules.persistedRecipient(null, true, null, A));

        // Another mind must be alive besides the killed one; a null set of living minds never
        // qualifies.
        assertFalse(MindFateRules.qualifiesForK2Sigh(A, Set.of(A)), "the killed mind itself does not count");
        assertTrue(MindFateRules.qualifiesForK2Sigh(A, Set.of(A, B)));
        assertFalse(MindFateRules.qualifiesForK2Sigh(A, null));

        // Fallback needs the fourth count below the third: 3 and 2 pass, 3 and 3 fail, and either
        // extra flag set blocks it.
        assertTrue(MindRecoveryAchievementRules.fallbackEligible(true, false, 3, 2, false));
        assertFalse(MindRecoveryAchievementRules.fallbackEligible(true, false, 1, 0, true), "into permanent death");
        assertFalse(MindRecoveryAchievementRules.fallbackEligible(true, true, 3, 2, false));
        assertFalse(MindRecoveryAchievementRules.fallbackEligible(true, false, 3, 3, false));
        assertTrue(MindRecoveryAchievementRules.nativeCompletionEligible(true, false, 2, 2));
        assertFalse(MindRecoveryAchievementRules.nativeCompletionEligible(true, false, 2, 1));
        assertFalse(MindRecoveryAchievementRules.nativeCompletionEligible(false, false, 2, 2));
        // The radius test takes a squared distance, inclusive at 32 × 32 = 1024, so 1024.01 fails;
        // both flags must hold even at distance zero.
        assertTrue(MindRecoveryAchievementRules.withinVigilRadius(true, true, 32.0 * 32.0));
        assertFalse(MindRecoveryAchievementRules.withinVigilRadius(true, true, 32.0 * 32.0 + 0.01));
        assertFalse(MindRecoveryAchievementRules.withinVigilRadius(true, false, 0.0));
        assertFalse(MindRecoveryAchievementRules.withinVigilRadius(false, true, 0.0));
    }

    @Test
    void infectionGenerationsAndWarReversal() {
        assertTrue(MindInfectionAchievementRules.childOwnershipEligible(A, A));
        assertFalse(MindInfectionAchievementRules.childOwnershipEligible(A, null));
        assertTrue(MindInfectionAchievementRules.parentageEligible(A, A, true));
        assertFalse(MindInfectionAchievementRules.parentageEligible(A, A, false));
        // The cases show a child's generation is at least 1 and at most 2 when inherited, and 0
        // when not.
        assertEquals(1, MindInfectionAchievementRules.childGeneration(-4, true));
        assertEquals(2, MindInfectionAchievementRules.childGeneration(2, true));
        assertEquals(0, MindInfectionAchievementRules.childGeneration(1, false));
        assertTrue(MindInfectionAchievementRules.endlessDescendantsEligible(1, 2, true));
        assertFalse(MindInfectionAchievementRules.endlessDescendantsEligible(0, 1, true));

        // Counts 1 against 3 stay quiet; 1 against 5 arms the trailing mind A at the current tick
        // 10.
        MindWarAchievementRules.ReversalEvaluation quiet = MindWarAchievementRules.evaluateReversal(A, 1, B, 3, null, 10);
        assertNull(quiet.nextState());
        MindWarAchievementRules.ReversalEvaluation armed = MindWarAchievementRules.evaluateReversal(A, 1, B, 5, null, 10);
        assertEquals(new MindWarAchievementRules.ReversalState(A, 10), armed.nextState());
        assertNull(armed.reversedMindId());
        assertEquals(10, MindWarAchievementRules.evaluateReversal(A, 1, B, 9, armed.nextState(), 50).nextState().armedTick(),
                "an armed mind keeps its tick");
        // Catching up to 5 against 5 is not yet a reversal; 6 against 5 reverses A and clears the
        // state.
        assertNull(MindWarAchievementRules.evaluateReversal(A, 5, B, 5, armed.nextState(), 60).reversedMindId());
        MindWarAchievementRules.ReversalEvaluation reversed =
                MindWarAchievementRules.evaluateReversal(A, 6, B, 5, armed.nextState(), 70);
        assertEquals(A, reversed.reversedMindId());
        assertNull(reversed.nextState());
        assertEquals(B, MindWarAchievementRules.evaluateReversal(A, 9, B, 5, null, 80).nextState().armedMindId());
    }

    @Test
    void storeQueuesKnownAwardsOnceAndKeepsProgressOverASave() {
        MindAchievementWorldData data = new MindAchievementWorldData();
        // Only a known award id with a non-null player queues, and only once.
        assertTrue(data.queueAward(A, "ride_calamity"));
        assertFalse(data.queueAward(A, "ride_calamity"));
        assertFalse(data.queueAward(A, "no_such_award"));
        assertFalse(data.queueAward(null, "ride_calamity"));
        assertTrue(data.markInfectionGeneration(A, B, 7));
        // Generation markers are keyed by the pair, so reading A under A finds nothing.
        assertEquals(0, data.getInfectionGeneration(A, A), "a marker of another mind reads as none");

        MindAchievementWorldData.WarDeploymentProgress first = data.recordWarDeployment(B, A, 100, A, 900, 3, 100);
        assertTrue(first.firstDeployment());
        assertFalse(first.spendMilestoneReached());
        // The minds are swapped yet this is not a first deployment, so the deployment pair ignores
        // order; 3 + 5 units inside the window reach the mass threshold.
        MindAchievementWorldData.WarDeploymentProgress second = data.recordWarDeployment(A, B, 100, A, 300, 5, 200);
        assertFalse(second.firstDeployment());
        assertTrue(second.spendMilestoneReached(), "900 + 300 crosses 1000");
        assertTrue(second.massDeploymentReached(), "8 units within the window");
        assertFalse(data.recordWarDeployment(A, B, 100, A, 500, 8, 300).spendMilestoneReached(), "only once");
        // At tick 3000 the earlier deployments have aged out, and this single deployment of 8
        // reaches the threshold alone.
        assertTrue(data.recordWarDeployment(A, B, 100, A, 0, 8, 3000).massDeploymentReached(),
                "the earlier deployments left the window");
        assertFalse(data.recordWarDeployment(A, A, 100, A, 5000, 9, 300).firstDeployment(), "a mind is not its own rival");
        data.setReversalState(A, B, 100, new MindWarAchievementRules.ReversalState(B, 40));

        // The save writes into a fresh tag, and load rebuilds a separate instance from it.
        MindAchievementWorldData loaded = MindAchievementWorldData.load(data.m_7176_(new CompoundTag()));
        assertEquals(2, loaded.getInfectionGeneration(A, B), "generations are capped at 2");
        // State set for A and B is read back for B and A, so this key also ignores order; the
        // campaign number must match.
        assertEquals(new MindWarAchievementRules.ReversalState(B, 40), loaded.getReversalState(B, A, 100));
        assertNull(loaded.getReversalState(A, B, 101), "a restarted campaign starts fresh");
        assertFalse(loaded.recordWarDeployment(A, B, 100, A, 1, 1, 400).firstDeployment());
        // A new campaign number makes the same pair's deployment a first one again.
        assertTrue(loaded.recordWarDeployment(A, B, 500, A, 1, 1, 600).firstDeployment());
        assertEquals(Set.of("ride_calamity"), loaded.takePendingAwards(A));
        // Taking pending awards drains them, so a second take is empty.
        assertTrue(loaded.takePendingAwards(A).isEmpty());
    }
}
