/*
 * Checks the pure calamity cultivation rules without a game: the biomass price, the start, growth
 * and birth transactions against an in-memory store, the womb lease kept in a CompoundTag,
 * cooldown readiness, and the rules for AI approval. Store keeps one mind's balance, readiness,
 * lease and paid biomass in plain fields, so each test can flip a refusal and read back what a
 * transaction left behind.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

/** The calamity cultivation rules: womb price, the all-or-nothing transactions, the lease and the AI gate. */
class CalamityRulesTest {
    private static final UUID MIND = UUID.randomUUID();
    private static final UUID WOMB = UUID.randomUUID();

    /** A mind's balance, cooldown and lease, with switches for refusals. */
    private static final class Store implements CalamityCultivationTransaction.Store, CalamityGrowthTransaction.Store,
            CalamityBirthTransaction.Store {
        /**
         * points is the balance that debit and refund change. A debit larger than the balance is
         * refused and leaves it unchanged.
         */
        int points;
        boolean ready = true;
        boolean refuseClaim;
        UUID lease;
        boolean cooldownStarted;
        /**
         * −1 marks that nothing has been recorded as paid yet.
         */
        int paid = -1;

        Store(int points) {
            this.points = points;
        }

        @Override public int nutrients(UUID mindId) { return points; }
        @Override public boolean cooldownReady(UUID mindId) { return ready; }
        @Override public boolean hasWomb(UUID mindId) { return lease != null; }
        /**
         * With refuseClaim set, the claim fails and the lease is left as it was.
         */
        @Override public boolean claimWomb(UUID mindId, UUID wombId) {
            if (refuseClaim) return false;
            lease = wombId;
            return true;
        }
        @Override public void releaseWomb(UUID mindId, UUID wombId) { lease = null; }
        @Override public boolean debit(UUID mindId, int amount) {
            if (points < amount) return false;
            points -= amount;
            return true;
        }
        @Override public void refund(UUID mindId, int amount) { points += amount; }
        @Override public void startCooldown(UUID mindId) { cooldownStarted = true; }
        @Override public void recordPaid(int biomass) { paid = biomass; }
    }

    private static boolean start(Store store, java.util.function.BooleanSupplier insert) {
        // Every start uses the same mind, womb and the numbers 500 and 1000. A successful start
        // takes the balance from 1000 to 0.
        return CalamityCultivationTransaction.start(MIND, WOMB, 500, 1000, store, () -> { }, insert);
    }

    @Test
    void priceOfBiomassCountsOnlyUnpaidGrowth() {
        // (20 − 5) × 10 = 150. Growth that is already paid, a negative price and a zero target all
        // cost 0.
        assertEquals(150, CalamityIncubationRules.growthCost(5, 20, 10));
        assertEquals(0, CalamityIncubationRules.growthCost(20, 5, 10));
        assertEquals(0, CalamityIncubationRules.growthCost(0, 20, -3));
        // The cost saturates at Integer.MAX_VALUE instead of overflowing.
        assertEquals(Integer.MAX_VALUE, CalamityIncubationRules.growthCost(Integer.MIN_VALUE, Integer.MAX_VALUE, 1000));
        // Early birth settles the unpaid 100 − 20 = 80 biomass at 10 each, which is 800.
        assertEquals(800, CalamityIncubationRules.earlyBirthSettlement(20, 100, 10));
    }

    @Test
    void wombStartIsAllOrNothing() {
        Store store = new Store(999);
        // 999 is one point short of what a start needs.
        assertFalse(start(store, () -> true), "the startup cost is above the floor");
        store.points = 1000;
        store.ready = false;
        assertFalse(start(store, () -> true));
        store.ready = true;
        store.refuseClaim = true;
        // A refused claim also fails the start, and the balance stays at 1000.
        assertFalse(start(store, () -> true));
        assertEquals(1000, store.points);
        store.refuseClaim = false;

        // When insertion returns false, everything is undone: no charge, no lease, no cooldown.
        assertFalse(start(store, () -> false));
        assertEquals(1000, store.points);
        assertNull(store.lease);
        assertFalse(store.cooldownStarted);
        // An exception from insertion is passed on to the caller after the charge and the lease
        // are rolled back.
        assertThrows(IllegalStateException.class, () -> start(store, () -> {
            throw new IllegalStateException("spawn failed");
        }));
        assertEquals(1000, store.points);
        assertNull(store.lease);

        assertTrue(start(store, () -> true));
        assertEquals(0, store.points);
        assertEquals(WOMB, store.lease);
        assertTrue(store.cooldownStarted);
        store.points = 5000;
        // Once the lease is held, a second womb is refused even with 5000 points.
        assertFalse(CalamityCultivationTransaction.canStart(MIND, 0, 0, store), "one womb per mind");
    }

    @Test
    void growthAndBirthRefundWhatTheyCouldNotDeliver() {
        Store store = new Store(50);
        int[] biomass = {0};
        // Growing 0 → 6 at 10 each costs 60, more than the 50 held. The writer is not run and
        // nothing is recorded as paid.
        assertFalse(CalamityGrowthTransaction.attempt(MIND, 0, 6, 10, store, () -> biomass[0] = 6));
        assertEquals(0, biomass[0]);
        assertEquals(-1, store.paid);
        // A writer that throws has its 50 refunded before the exception reaches the caller.
        assertThrows(IllegalStateException.class, () -> CalamityGrowthTransaction.attempt(MIND, 0, 5, 10, store,
                () -> { throw new IllegalStateException("write failed"); }));
        assertEquals(50, store.points);
        // Growing 0 → 5 costs exactly 50, which leaves 0 and records 5 as paid.
        assertTrue(CalamityGrowthTransaction.attempt(MIND, 0, 5, 10, store, () -> biomass[0] = 5));
        assertEquals(0, store.points);
        assertEquals(5, store.paid);
        // A step priced 10 cannot be paid from 0, but a step priced 0 can.
        assertFalse(CalamityGrowthTransaction.canAdvance(MIND, 10, store));
        assertTrue(CalamityGrowthTransaction.canAdvance(MIND, 0, store));

        store.points = 100;
        boolean[] inherited = {false};
        // The inherit callback runs even when the birth is refused. The refused birth charges
        // nothing.
        assertFalse(CalamityBirthTransaction.attempt(MIND, 5, 10, 10, store, () -> inherited[0] = true, () -> false));
        assertTrue(inherited[0]);
        assertEquals(100, store.points);
        assertEquals(5, store.paid, "a refused birth records nothing as paid");
        // A successful birth bills (10 − 5) × 10 = 50 from 100 and records 10 as paid.
        assertTrue(CalamityBirthTransaction.attempt(MIND, 5, 10, 10, store, () -> { }, () -> true));
        assertEquals(50, store.points);
        assertEquals(10, store.paid);
    }

    @Test
    void leaseIsHeldByOneWombAndReleasedOnlyByItsDestruction() {
        CompoundTag state = new CompoundTag();
        UUID other = UUID.randomUUID();
        // Claiming again with the same womb succeeds. A different womb cannot take the lease.
        assertTrue(CalamityWombLease.claim(state, WOMB));
        assertTrue(CalamityWombLease.claim(state, WOMB));
        assertFalse(CalamityWombLease.claim(state, other));
        assertFalse(CalamityWombLease.release(state, other, true));
        // Release needs the holding womb and the destroyed flag together. Any other combination
        // leaves the lease in place.
        assertFalse(CalamityWombLease.release(state, WOMB, false));
        assertEquals(WOMB, CalamityWombLease.read(state));
        assertTrue(CalamityWombLease.release(state, WOMB, true));
        assertNull(CalamityWombLease.read(state));
        // A null state cannot be claimed.
        assertFalse(CalamityWombLease.claim(null, WOMB));

        assertTrue(CalamityDeploymentService.cooldownReady(DeploymentPurpose.PERSONAL, 100, 100, 500));
        assertFalse(CalamityDeploymentService.cooldownReady(DeploymentPurpose.WAR, 100, 0, 101));
        // A null purpose is never ready.
        assertFalse(CalamityDeploymentService.cooldownReady(null, 100, 0, 0));
    }

    private static CalamityCultivationAiRules.Facts facts(long signal, boolean strategyOwned) {
        // The signal value and the strategy flag are the only facts these tests vary.
        return new CalamityCultivationAiRules.Facts(MIND, WOMB, 1, 1, 0, signal, true, strategyOwned);
    }

    @Test
    void aiApprovalHoldsOnlyForTheFactsItWasAsked() {
        CalamityCultivationAiRules rules = new CalamityCultivationAiRules();
        // While war strategy owns the mind, no request is started.
        assertNull(rules.begin(facts(1, true), 0), "war strategy owns the mind");
        CalamityCultivationAiRules.Request request = rules.begin(facts(1, false), 0);
        assertNotNull(request);
        assertNull(rules.begin(facts(1, false), 1), "one request in flight per mind");
        rules.complete(request, facts(2, false), 10, true);
        // The approval was given for signal 2, so it does not cover the unchanged signal 1.
        assertFalse(rules.permits(facts(1, false), 10), "the signal moved while the AI answered");
        // After the completion at tick 10, a new request for the same facts is blocked until tick
        // 1210, which is 1200 ticks later.
        assertNull(rules.begin(facts(1, false), 500), "a denial of unchanged facts waits");
        CalamityCultivationAiRules.Request retry = rules.begin(facts(1, false), 1210);
        assertNotNull(retry);
        rules.complete(retry, facts(1, false), 1210, true);
        // An approval at 1210 holds through tick 2409 and ends at 2410, again 1200 ticks.
        assertTrue(rules.permits(facts(1, false), 2409));
        assertFalse(rules.permits(facts(1, false), 2410), "approvals expire");

        CalamityCultivationAiRules.Request dropped = rules.begin(facts(3, false), 3000);
        // Invalidating the mind drops its request in flight. A reply that arrives later grants
        // nothing.
        rules.invalidate(MIND);
        rules.complete(dropped, facts(3, false), 3001, true);
        assertFalse(rules.permits(facts(3, false), 3001), "a reply for a dropped request is ignored");

        // Approval is read from an object after leading text or inside the chat-completions
        // content.
        assertTrue(CalamityCultivationAiReplyRules.approved("ok: {\"approved\": true, \"reason\": \"x\"}"));
        assertTrue(CalamityCultivationAiReplyRules.approved(
                "{\"choices\":[{\"message\":{\"content\":\"{\\\"approved\\\":true}\"}}]}"));
        // Only a JSON boolean true counts: a string "true", an empty choices list and bare text
        // are all refused.
        assertFalse(CalamityCultivationAiReplyRules.approved("{\"approved\": \"true\"}"));
        assertFalse(CalamityCultivationAiReplyRules.approved("{\"choices\":[]}"));
        assertFalse(CalamityCultivationAiReplyRules.approved("approved"));
    }
}
