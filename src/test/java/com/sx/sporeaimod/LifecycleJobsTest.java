/*
 * Covers state that must end with its server and setup that must run once when a server starts.
 * That means the token usage ledger and the client's copy of it, the merge of the official
 * bestiary into the summon whitelist, and a war declaration left waiting for confirmation. Two
 * tests start a local AI provider server and point HiveConfig at it. Config values are shared by
 * every game in the JVM, so each test resets them in finally and later games do not reach a
 * stopped server.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.network.PacketDistributor;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import standin.AiProviderServer;

/** The token ledger session, summon whitelist sync, client logout clearing and per-server resets. */
class LifecycleJobsTest {
    /** The ledger is filled by chat answered by the provider stand-in; a reply arriving after the stop is not kept. */
    @Test
    void ledgerLivesWithTheServerAndTheClientForgetsItsSnapshotAtLogout() throws Exception {
        // The provider outlives the game: it starts before the game and stops after it, so a
        // request sent while the game shuts down still reaches it.
        AiProviderServer ai = AiProviderServer.start();
        try {
            TestGame game = TestGame.start();
            try {
                HiveConfig.AI_API_URL.set(ai.url());
                HiveConfig.AI_MODEL.set("standin-global");
                game.tick(1);
                MindChatJobsTest.answered(game, "你好");
                // The client asks for a snapshot under a fresh request id from beginClientRequest.
                // Two ticks later it holds the one entry for the chat answered above.
                PacketDistributor.sendToServer(new TokenUsagePayloads.Request(TokenUsagePayloads.beginClientRequest()));
                game.tick(2);
                assertEquals(1, TokenUsagePayloads.clientSnapshot().entries().size());
                // This chat is sent without waiting for its answer, so the reply can only arrive
                // after close. The test then checks that such a reply is not recorded.
                game.host.chat("你还在吗");
            } finally {
                game.close();
            }
            assertNull(TokenUsagePayloads.clientSnapshot(), "cleared at logout");
            // Polls for up to about five seconds (1000 × 5 ms) until the provider has seen the
            // second request. It then waits 50 ms more so a late reply would have had time to be
            // booked.
            for (int i = 0; i < 1000 && ai.requests().size() < 2; i++) Thread.sleep(5);
            Thread.sleep(50);
            assertTrue(TokenUsageLedger.SERVER.snapshot().isEmpty(), "nothing is kept after the stop");
            // A new game in the same JVM must start with an empty ledger. One answered chat on the
            // dialogue route then gives exactly one entry.
            try (TestGame again = TestGame.start()) {
                again.tick(1);
                assertEquals(AIRequestRoute.DIALOGUE, MindChatJobsTest.answered(again, "又见面了").route());
                assertEquals(1, TokenUsageLedger.SERVER.snapshot().size());
            }
        } finally {
            HiveConfig.AI_API_URL.set("");
            HiveConfig.AI_MODEL.set("");
            ai.stop();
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
            // Written during the first game so the second game's start has to process it. The list
            // holds a padded mixed-case entry, a unit that cannot be deployed, an empty entry, and
            // spore:stahl.
            HiveConfig.ALLOWED_SUMMONS.set(List.of(" Spore:Stahlmorder ", "spore:proto", "", "spore:stahl"));
        }
        try (TestGame game = TestGame.start()) {
            List<? extends String> merged = HiveConfig.ALLOWED_SUMMONS.get();
            // The merged list must open with spore:stahl and hold it only once. The bestiary units
            // follow.
            assertEquals("spore:stahl", merged.get(0), "configured ids first, canonical, once");
            assertEquals(1, merged.stream().filter("spore:stahl"::equals).count());
            assertFalse(merged.contains("spore:proto"), "not a deployable unit");
            assertTrue(merged.contains("spore:verfall") && merged.contains("spore:sieger") && merged.contains("spore:knight")
                    && merged.contains("spore:griefer"));
            // One tick after start must leave the list as it was, so the merge happens at start
            // and not on every tick.
            game.tick(1);
            assertEquals(merged, HiveConfig.ALLOWED_SUMMONS.get(), "merged once, not on every tick");
        } finally {
            // Puts back the list found before the test, since the config outlives each game.
            HiveConfig.ALLOWED_SUMMONS.set(before);
        }
    }

    /**
     * The static state of one game does not reach the next in the same JVM. A war declared by
     * chat waits for its confirmation; Dev quits and reopens the world, and the confirmation then declares nothing.
     */
    @Test
    void aDeclarationAwaitingConfirmationDoesNotOutliveItsServer() throws Exception {
        AiProviderServer ai = AiProviderServer.start();
        try (TestGame game = TestGame.start()) {
            HiveConfig.AI_API_URL.set(ai.url());
            HiveConfig.AI_MODEL.set("standin-global");
            game.tick(2);
            UUID own = MindIdentityManager.resolveActiveMind(game.player());
            // The summon makes a second mind active, which becomes the rival named Bea. Binding
            // back to own makes the declaration come from the first mind.
            game.command("/sporeai summon_proto");
            UUID rival = MindIdentityManager.resolveActiveMind(game.player());
            game.command("/sporemind rename Bea");
            game.command("/sporemind bind " + MindIdentityManager.shortId(own));
            MindChatJobsTest.answered(game, "向 Bea 宣战");
            // The last request body sent to the provider must carry the instruction to wait for
            // the player's confirmation. This shows the declaration is pending rather than
            // applied.
            assertTrue(ai.requests().get(ai.requests().size() - 1).body().toString().contains("等待玩家明确确认"));
            // Restarts the server in the same JVM, so any static state holding the pending
            // declaration would still be there.
            game.console("restart");
            game.tick(2);
            MindChatJobsTest.answered(game, "确认宣战");
            game.tick(20);
            MindRelationRecord relation = MultiMindWorldData.get(game.level()).getRelation(own, rival);
            // After the restart the confirming chat must find nothing to confirm. Either no
            // relation or any state other than CONFLICT passes.
            assertTrue(relation == null || relation.state() != MindRelationState.CONFLICT,
                    "a declaration left from the last game was confirmed");
        } finally {
            HiveConfig.AI_API_URL.set("");
            HiveConfig.AI_MODEL.set("");
            ai.stop();
        }
    }
}
