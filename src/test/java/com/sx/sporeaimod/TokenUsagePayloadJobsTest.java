/*
 * Checks the token usage request from the client, in one game and one local AI provider shared by
 * both tests. A chat answered by the provider fills the server ledger. The client then opens the
 * usage screen through the mind selection key and its AI and Token buttons. The snapshot it
 * receives must equal that ledger and name the mind. The second test keeps only the reply whose id
 * matches the request the client began last.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.AiProviderServer;

import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.network.PacketDistributor;

/** The token usage request, started from the usage screen the mind AI screen opens, over a ledger filled by chat. */
class TokenUsagePayloadJobsTest {
    private static AiProviderServer ai;
    private static TestGame game;

    @BeforeAll
    static void start() throws Exception {
        ai = AiProviderServer.start();
        game = TestGame.start();
        // The AI url and model are config values that outlive this game, so stop sets both back to
        // empty strings.
        HiveConfig.AI_API_URL.set(ai.url());
        HiveConfig.AI_MODEL.set("standin-global");
        game.tick(2);
    }

    @AfterAll
    static void stop() {
        HiveConfig.AI_API_URL.set("");
        HiveConfig.AI_MODEL.set("");
        game.close();
        ai.stop();
    }

    @Test
    void usageScreenShowsTheServerLedgerWithMindNames() {
        UUID mind = MindIdentityManager.resolveActiveMind(game.player());
        HiveWorldData.get(game.level()).setMindName(mind, "Ledgered");
        // The answered chat must come from the active mind, which is the one renamed above, so its
        // label is the one the snapshot lists.
        assertEquals(mind, MindChatJobsTest.answered(game, "你好").mindId());
        // Clearing any open screen makes the key press start from the world view.
        Minecraft.m_91087_().m_91152_(null);
        game.client("key key.spore_ai.select_mind");
        game.client("click AI");
        game.client("click Token 用量");
        game.tick(1);
        // Each client("screen") used as a failure message also runs one more tick.
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof TokenUsageScreen, game.client("screen"));
        TokenUsagePayloads.Snapshot snapshot = TokenUsagePayloads.clientSnapshot();
        assertNotNull(snapshot, game.client("screen"));
        assertTrue(snapshot.authorized());
        assertEquals(TokenUsageLedger.SERVER.snapshot(), snapshot.entries());
        assertEquals(new TokenUsagePayloads.MindLabel(mind, "Ledgered"), snapshot.minds().get(0));
        assertEquals(1, snapshot.minds().size());
        assertTrue(game.client("screen").contains("Ledgered"), game.client("screen"));
    }

    @Test
    void aReplyToAnOlderRequestIsDropped() {
        Minecraft.m_91087_().m_91152_(null);
        // This id is replaced before any tick by the next beginClientRequest, so the server's
        // reply to it is outdated when it arrives and must not become the snapshot.
        PacketDistributor.sendToServer(new TokenUsagePayloads.Request(TokenUsagePayloads.beginClientRequest()));
        UUID latest = TokenUsagePayloads.beginClientRequest();
        game.tick(1);
        assertNull(TokenUsagePayloads.clientSnapshot(), "a stale reply was kept");
        PacketDistributor.sendToServer(new TokenUsagePayloads.Request(latest));
        game.tick(1);
        assertEquals(latest, TokenUsagePayloads.clientSnapshot().requestId());
    }
}
