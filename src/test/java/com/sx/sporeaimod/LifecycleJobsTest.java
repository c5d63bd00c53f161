package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.List;

import org.junit.jupiter.api.Test;

/** L01 (token ledger session), L02 (summon whitelist sync) and L04 (client logout clearing). */
class LifecycleJobsTest {
    @Test
    void ledgerLivesWithTheServerAndTheClientForgetsItsSnapshotAtLogout() {
        TestGame game = TestGame.start();
        try {
            game.tick(1);
            TokenUsageLedger.SERVER.record(AIRequestRoute.DIALOGUE, 10, 5, -1, -1, null);
            PacketDistributor.sendToServer(new TokenUsagePayloads.Request(TokenUsagePayloads.beginClientRequest()));
            game.tick(2);
            assertEquals(1, TokenUsagePayloads.clientSnapshot().entries().size());
        } finally {
            game.close();
        }
        assertNull(TokenUsagePayloads.clientSnapshot(), "cleared at logout");
        assertTrue(TokenUsageLedger.SERVER.snapshot().isEmpty());
        TokenUsageLedger.SERVER.record(AIRequestRoute.DIALOGUE, 10, 5, -1, -1, null);
        assertTrue(TokenUsageLedger.SERVER.snapshot().isEmpty(), "nothing is recorded between servers");
        try (TestGame again = TestGame.start()) {
            TokenUsageLedger.SERVER.record(AIRequestRoute.EVENT, 1, 1, -1, -1, null);
            assertEquals(1, TokenUsageLedger.SERVER.snapshot().size());
        }
    }

    /**
     * A server start scans the catalogue, SporeEntityCatalogBestiaryMixin merges the official bestiary
     * into it, and the whitelist takes its deployable ids once.
     */
    @Test
    void serverStartMergesTheOfficialBestiaryIntoTheSummonWhitelist() {
        List<? extends String> before;
        try (TestGame first = TestGame.start()) {
            before = HiveConfig.ALLOWED_SUMMONS.get();
            HiveConfig.ALLOWED_SUMMONS.set(List.of(" Spore:Stahlmorder ", "spore:proto", "", "spore:stahl"));
        }
        try (TestGame game = TestGame.start()) {
            List<? extends String> merged = HiveConfig.ALLOWED_SUMMONS.get();
            assertEquals("spore:stahl", merged.get(0), "configured ids first, canonical, once");
            assertEquals(1, merged.stream().filter("spore:stahl"::equals).count());
            assertFalse(merged.contains("spore:proto"), "not a deployable unit");
            assertTrue(merged.contains("spore:verfall") && merged.contains("spore:sieger") && merged.contains("spore:knight")
                    && merged.contains("spore:griefer"));
            game.tick(1);
            assertEquals(merged, HiveConfig.ALLOWED_SUMMONS.get(), "merged once, not on every tick");
        } finally {
            HiveConfig.ALLOWED_SUMMONS.set(before);
        }
    }
}
