/*
 * Drives the mind's chat path against a loopback HTTP server that replays canned provider answers,
 * checking how reply text is cleaned, how an affection change is clamped, what token usage is
 * recorded, how failures are announced, how lines said during a pending request are batched, and
 * which profile a per-mind route resolves to. start points the global AI URL at that server before
 * any test chats. Each test queues one answer per request it expects into REPLIES, and the handler
 * appends every request body to PROMPTS so a test can wait on its size. All tests share one game,
 * mind and hive, so state one test leaves is seen by the next.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sx.sporeaimod.ai.AIClient;
import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How the mind handles what its provider answers, and which provider a mind's route reaches. */
class MindReplyRulesTest {
    /**
     * Answers queued by the tests as {status code, body} pairs, taken first in, first out, one per
     * provider request.
     */
    private static final ConcurrentLinkedQueue<String[]> REPLIES = new ConcurrentLinkedQueue<>();
    /**
     * Every request body the provider received, in arrival order. The handler appends under the
     * list's own monitor; answer and the batching test compare its size before and after chatting
     * to tell that a new request went out.
     */
    private static final List<String> PROMPTS = new ArrayList<>();
    private static HttpServer provider;
    private static TestGame game;
    private static UUID mind;
    private static HiveWorldData hive;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free loopback port, which start reads back when it builds
        // the API URL.
        provider = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The single context at "/" answers every path, so the /v1/chat/completions URL set below
        // lands here.
        provider.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (PROMPTS) {
                PROMPTS.add(body);
            }
            // The status travels as a string in the queued pair and is parsed back to an int for
            // the response headers.
            String[] reply = REPLIES.poll();
            byte[] bytes = reply[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        provider.start();
        game = TestGame.start();
        game.tick(2);
        // The URL is built from the port actually bound, so every AI request the mod makes during
        // this class reaches the canned server.
        HiveConfig.AI_API_URL.set("http://127.0.0.1:" + provider.getAddress().getPort() + "/v1/chat/completions");
        HiveConfig.AI_MODEL.set("canned");
        // Resolved once; the affection checks read and compare this mind's stored value across
        // several answers.
        mind = MindIdentityManager.resolveActiveMind(game.player());
        hive = HiveWorldData.get(game.level());
    }

    @AfterAll
    static void stop() {
        // The global URL and model are emptied so later test classes do not send requests to a
        // server that is about to stop.
        HiveConfig.AI_API_URL.set("");
        HiveConfig.AI_MODEL.set("");
        game.close();
        provider.stop(0);
    }

    /**
     * Builds the smallest chat-completions body, {"choices":[{"message":{"content":...}}]}, adding
     * the raw usage JSON only when it is given; with null there is no usage object, which the
     * ledger records as -1.
     */
    private static String completion(String content, String usage) {
        JsonObject message = new JsonObject();
        message.addProperty("content", content);
        JsonObject choice = new JsonObject();
        choice.add("message", message);
        JsonArray choices = new JsonArray();
        choices.add(choice);
        JsonObject reply = new JsonObject();
        reply.add("choices", choices);
        if (usage != null) reply.add("usage", JsonParser.parseString(usage));
        return reply.toString();
    }

    /** Dev says the line, answered with the given status and body; returns what Dev received. */
    private static String answer(String line, int status, String body) {
        // The count is taken before the line is said, so the wait below ends on this line's
        // request and not on an earlier one.
        int asked = PROMPTS.size();
        REPLIES.add(new String[] {String.valueOf(status), body});
        // Clearing old messages first means the text returned at the end holds only what followed
        // this line.
        game.player().receivedMessages().clear();
        game.host.chat(line);
        MindChatJobsTest.await(game, () -> PROMPTS.size() > asked);
        // The request reaching the provider does not mean its answer was applied yet; settle gives
        // the reply time to come back before the messages are read.
        settle();
        return game.received();
    }

    /** Lets the answer that just left the provider come back to the server thread. */
    private static void settle() {
        // Thirty single ticks, each followed by a 10 ms sleep, give roughly 300 ms of wall time
        // for the HTTP answer to be handed to the server thread and handled on a tick.
        for (int i = 0; i < 30; i++) {
            game.tick(1);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Newest entry in the server ledger; it throws if the ledger is empty, so it is only called
     * after a request was answered.
     */
    private static TokenUsageLedger.Entry lastEntry() {
        List<TokenUsageLedger.Entry> entries = TokenUsageLedger.SERVER.snapshot();
        return entries.get(entries.size() - 1);
    }

    @Test
    void replyLineIsCleanedAndItsAffectionStepClamped() {
        // 50 is the value read when the mind has stored nothing yet for this player.
        double before = hive.getStoredAffection(mind, game.player().m_20148_(), 50);
        // The content wraps the JSON in a code fence, starts the text with a §c colour code,
        // breaks it with a newline plus a space, and asks for +40 affection; usage reports 100
        // prompt tokens, 9 completion tokens and 30 cached.
        String shown = answer("今天好吗", 200, completion("```{\"response\": \"§c你好\\n 呀\", \"affection_change\": 40}```",
                "{\"prompt_tokens\": 100, \"completion_tokens\": 9, \"prompt_tokens_details\": {\"cached_tokens\": 30}}"));
        // Shown text lost the fence and colour code, and "你好\n 呀" came out as "你好 呀" on one line.
        assertTrue(shown.contains("] 你好 呀\n"), shown);
        // The asked +40 was applied as +5, the largest step one reply may make.
        assertEquals(before + 5, hive.getStoredAffection(mind, game.player().m_20148_(), 50), 1e-9);
        // Misses are the prompt tokens not cached: 100 − 30 = 70.
        assertEquals(List.of(100L, 9L, 30L, 70L), List.of(lastEntry().input(), lastEntry().output(), lastEntry().hit(), lastEntry().miss()));

        // With respond set to false the response text is not shown to the player.
        String silent = answer("嗯", 200, completion("{\"respond\": false, \"response\": \"藏起来的话\"}", null));
        assertFalse(silent.contains("藏起来的话"), silent);
        assertEquals(-1L, lastEntry().input(), "usage not reported");
        // A reply that is not JSON at all is shown as the plain line it is.
        assertTrue(answer("说点什么", 200, completion("只是普通的一句话", null)).contains("] 只是普通的一句话"));
        // Neither the silent reply nor the plain line moved affection, so it still stands at the
        // earlier +5.
        assertEquals(before + 5, hive.getStoredAffection(mind, game.player().m_20148_(), 50), 1e-9);
    }

    @Test
    void failedRequestIsNoticedOnceAMinute() {
        int entries = TokenUsageLedger.SERVER.snapshot().size();
        // A 200 answer without choices counts as a failure, and the notice names what was missing.
        String first = answer("在吗", 200, "{\"id\": \"no choices\"}");
        assertTrue(first.contains("AI 请求失败（reply has no choices[0].message.content）"), first);
        String second = answer("在吗？", 500, "{}");
        // The 500 comes within the same minute as the first notice, so no second notice is shown.
        assertFalse(second.contains("AI 请求失败"), "one notice a minute: " + second);
        // The 200 answer added one ledger entry; the 500 added none.
        assertEquals(entries + 1, TokenUsageLedger.SERVER.snapshot().size(), "an HTTP error records no usage");
        // 1200 ticks is one minute at the game's 20 ticks per second, which lets the next failure
        // be announced again.
        game.tick(1200);
        assertTrue(answer("还在吗", 500, "oops").contains("AI 请求失败（HTTP 500）"));
    }

    @Test
    void linesSaidWhileTheMindAnswersWaitForTheNextRequest() {
        // Three lines are said back to back: the first opens a request, and the next two arrive
        // while it is still pending.
        int asked = PROMPTS.size();
        REPLIES.add(new String[] {"200", completion("{\"response\": \"一\"}", null)});
        REPLIES.add(new String[] {"200", completion("{\"response\": \"二\"}", null)});
        game.host.chat("第一句");
        game.host.chat("第二句");
        game.host.chat("第三句");
        MindChatJobsTest.await(game, () -> PROMPTS.size() >= asked + 2);
        settle();
        // Exactly two requests: the second and third lines shared one request instead of each
        // starting their own.
        assertEquals(asked + 2, PROMPTS.size());
        String second = PROMPTS.get(asked + 1);
        // The second request carries both waiting lines, the second with a "玩家：" label and the
        // third quoted as said.
        assertTrue(second.contains("玩家：第二句") && second.contains("玩家说：“第三句”"), second);
    }

    @Test
    void routeReachesTheSelectedProfileAndNeverTheGlobalInItsPlace() throws Exception {
        // Two provider profiles share a loopback URL on port 9, one with a key and one without;
        // two request profiles cap output at 77 and at 0.
        Path file = FMLPaths.CONFIGDIR.get().resolve("spore_ai-ai-profiles.json");
        Files.writeString(file, """
                {"providerProfiles": [
                  {"id": "full", "displayName": "F", "apiUrl": "http://127.0.0.1:9/x", "apiKey": "k", "model": "m"},
                  {"id": "keyless", "displayName": "K", "apiUrl": "http://127.0.0.1:9/x", "model": "m"}],
                 "requestProfiles": [{"id": "cap", "maxOutputTokensCap": 77}, {"id": "nocap", "maxOutputTokensCap": 0}]}
                """);
        MindAIRoutingRuntime runtime = MindAIRoutingRuntime.global();
        // Reloading makes the runtime read the file just written.
        MindAIRoutingRuntime.reloadGlobalProfiles();
        UUID other = UUID.randomUUID();
        try {
            // A mind with no selection resolves to the global URL from HiveConfig.
            assertEquals(HiveConfig.AI_API_URL.get(), runtime.resolve(other).apiUrl());
            // The route is captured before the selection changes so the check below can see it go
            // stale.
            AIClient.CultivationRoute captured = AIClient.captureCultivationRoute(other);
            // The provider id is given with surrounding spaces; the resolved values below show it
            // still matches "full".
            runtime.sync(other, new MindAIRoutingSelection(" full ", "cap"));
            assertFalse(AIClient.cultivationRouteCurrent(captured), "a changed selection outdates a captured route");
            MindAIRoutingRuntime.Route full = runtime.resolve(other);
            // The route takes URL, key and model from the "full" profile and its output cap of 77
            // from "cap".
            assertEquals(List.of("http://127.0.0.1:9/x", "k", "m", "77"),
                    List.of(full.apiUrl(), full.apiKey(), full.model(), String.valueOf(full.maxOutputTokens())));
            long revision = runtime.revision(other);
            // Re-syncing the same ids, now without spaces, leaves the revision unchanged, since it
            // counts as no change.
            runtime.sync(other, new MindAIRoutingSelection("full", "cap"));
            assertEquals(revision, runtime.revision(other), "the same selection is no change");
            runtime.sync(other, new MindAIRoutingSelection("keyless", "nocap"));
            // A provider profile with no key makes the route unavailable.
            assertFalse(runtime.resolve(other).available());
            // A cap of 0 falls back to the global max output tokens.
            assertEquals(HiveConfig.AI_MAX_OUTPUT_TOKENS.get(), runtime.resolve(other).maxOutputTokens());
            runtime.sync(other, new MindAIRoutingSelection("gone", ""));
            // An unknown provider id yields an empty URL rather than the global one.
            assertEquals("", runtime.resolve(other).apiUrl());
            runtime.sync(other, null);
            // A null selection returns the mind to the global route, which is available again.
            assertTrue(runtime.resolve(other).available());
        } finally {
            // The selection, the file and the loaded profiles are all undone so later tests see
            // the global route only.
            runtime.clear(other);
            Files.delete(file);
            MindAIRoutingRuntime.reloadGlobalProfiles();
        }
    }
}
