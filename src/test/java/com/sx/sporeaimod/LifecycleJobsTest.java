package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.ArrayList;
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
     * The bestiary is staged by SporeEntityCatalogBestiaryMixin after each catalogue scan (not applied
     * in the stand-in); the test stages it the way the mixin does, and the server tick merges it.
     */
    @Test
    void stagedBestiaryIsMergedIntoTheSummonWhitelistOnTheNextTick() {
        List<? extends String> before = HiveConfig.ALLOWED_SUMMONS.get();
        try (TestGame game = TestGame.start()) {
            HiveConfig.ALLOWED_SUMMONS.set(List.of(" Spore:Stahlmorder ", "spore:proto", "", "spore:stahl"));
            game.tick(1);
            assertEquals(List.of(" Spore:Stahlmorder ", "spore:proto", "", "spore:stahl"), HiveConfig.ALLOWED_SUMMONS.get(),
                    "nothing staged, nothing written");

            List<SporeEntityCatalog.SporeUnitProfile> profiles = new ArrayList<>();
            profiles.add(new SporeEntityCatalog.SporeUnitProfile("spore:verfalldrache", null, null, null));
            SporeBestiaryCompatibility.normalize(profiles);
            SporeOfficialBestiary.mergeInto(profiles);
            SporeBestiaryCompatibility.normalize(profiles);
            assertEquals(1, profiles.stream().filter(p -> "spore:verfall".equals(p.id)).count());
            game.tick(1);
            List<? extends String> merged = HiveConfig.ALLOWED_SUMMONS.get();
            assertEquals("spore:stahl", merged.get(0), "configured ids first, canonical, once");
            assertEquals(1, merged.stream().filter("spore:stahl"::equals).count());
            assertFalse(merged.contains("spore:proto"), "not a deployable unit");
            assertTrue(merged.contains("spore:verfall") && merged.contains("spore:sieger") && merged.contains("spore:knight")
                    && merged.contains("spore:griefer"));
        } finally {
            HiveConfig.ALLOWED_SUMMONS.set(before);
        }
    }
}
