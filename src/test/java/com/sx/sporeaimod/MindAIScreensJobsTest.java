/*
 * Drives the screens opened from the monitor through TestGame's scripted client commands (key,
 * click, type, screen) and checks both the rendered screen text and the server state. One
 * AiProviderServer and one TestGame are started for the class and shared by the three tests. Each
 * test opens its screens with the select_mind key and closes them with ESCAPE presses. The global
 * AI URL and model point at the local provider server while the class runs, and both are set back
 * to empty at the end.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.MindAIProviderProfileDraft;
import com.sx.sporeaimod.ai.MindAIProviderProfileMutationService;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.AiProviderServer;

/** A mind's AI choice, the provider profile editor and token usage, opened from the monitor. */
class MindAIScreensJobsTest {
    private static AiProviderServer ai;
    private static TestGame game;
    private static UUID mind;

    /**
     * The mind is resolved only after two ticks, and it is kept in mind so every test can compare
     * server state against it.
     */
    @BeforeAll
    static void start() throws Exception {
        ai = AiProviderServer.start();
        game = TestGame.start();
        HiveConfig.AI_API_URL.set(ai.url());
        HiveConfig.AI_MODEL.set("standin-global");
        game.tick(2);
        mind = MindIdentityManager.resolveActiveMind(game.player());
    }

    /**
     * Empties the shared HiveConfig provider values so later classes in the same run don't inherit
     * them, then closes the game before the provider server.
     */
    @AfterAll
    static void stop() {
        HiveConfig.AI_API_URL.set("");
        HiveConfig.AI_MODEL.set("");
        game.close();
        ai.stop();
    }

    /** A new profile saved in the editor can be chosen for the mind and saved with its revision. */
    @Test
    void profileMadeInTheEditorBecomesTheMindsAI() {
        // Clearing the mind's routing first makes the AI settings screen start from the inherited
        // global source, which the next assertion expects.
        game.command("/sporemind ai clear");
        game.client("key key.spore_ai.select_mind");
        game.tick(2);
        game.client("click AI 设置");
        game.tick(2);
        String screen = game.client("screen");
        assertTrue(screen.contains("状态：可编辑") && screen.contains("AI 来源：继承服务器全局 AI"), screen);

        game.client("click 管理独立");
        game.tick(2);
        // A click focuses a field by its placeholder text and type fills the focused field, so
        // each click/type pair sets one value: here the id and then the display name.
        game.client("click 例如：mind_deepseek");
        game.client("type ui_glm");
        game.client("click 例如：DeepSeek");
        game.client("type 界面 GLM");
        // No model is ever typed, so the glm-4-flash asserted below must come from the provider
        // choice this click makes.
        game.client("click 供应商：DeepSeek");
        // The first save has no key and must be refused with the new-profile key message before
        // the key is typed.
        game.client("click 保存独立 AI 配置");
        assertTrue(game.client("screen").contains("新建独立 AI 配置必须填写自己的 API 密钥"), "a new profile needs a key");
        game.client("click 新的 API 密钥");
        game.client("type sk-ui");
        game.client("click 保存独立 AI 配置");
        game.tick(2);
        // listSafe reads the saved profile on the server side, so the model is checked there and
        // not only on screen.
        assertEquals("glm-4-flash", MindAIProviderProfileMutationService.listSafe().get("ui_glm").model());
        screen = game.client("screen");
        // After the save, the id and name stay filled but the key field is shown empty again.
        assertTrue(screen.contains("独立 AI 配置：界面 GLM") && screen.contains("已创建独立 AI 配置：界面 GLM")
                && screen.contains("= \"ui_glm\"") && screen.contains("新的 API 密钥（Key） = \"\""), screen);

        game.client("click 返回");
        game.tick(2);
        // Each click moves the source button to its next choice; up to four clicks are tried until
        // the new profile and its model show. The save below then checks the server's result.
        for (int i = 0; i < 4 && !game.client("screen").contains("AI 来源：界面 GLM · glm-4-flash"); i++) {
            game.client("click AI 来源");
        }
        game.client("click 保存此心智 AI 选择");
        game.tick(3);
        HiveWorldData hive = HiveWorldData.get(game.level());
        assertEquals("ui_glm", hive.getMindAIRoutingSelection(mind).providerProfileId());
        screen = game.client("screen");
        // The success message must quote the same revision number the server now stores for this
        // mind.
        assertTrue(screen.contains("保存成功") && screen.contains("配置版本：" + hive.getMindAIRoutingRevision(mind)), screen);

        game.client("click 返回");
        assertTrue(game.client("screen").contains("AI：界面 GLM · glm-4-flash"), "the monitor shows the mind's AI");
        game.client("key ESCAPE");
    }

    /**
     * A save against an old revision is refused and the screen re-reads the server's choice; a profile a mind
     * uses can't be deleted; and a player who isn't an operator only sees the editor locked.
     */
    @Test
    void staleSavesInUseDeletesAndNonOperatorsAreRefused() {
        // The profile is written straight through the mutation service, so it already exists when
        // the screens open.
        MindAIProviderProfileMutationService.upsert(new MindAIProviderProfileDraft("ui_stale", "旧版配置", "",
                "OPENAI", "https://example.invalid/v1/chat/completions", "sk-stale", "gpt-x"));
        game.client("key key.spore_ai.select_mind");
        game.tick(2);
        game.client("click AI 设置");
        game.tick(2);
        // The command changes the mind's selection on the server after the screen has loaded, so
        // the screen's save below is made against an older revision.
        game.command("/sporemind ai set ui_stale global");
        game.client("click AI 来源");
        game.client("click 保存此心智 AI 选择");
        game.tick(3);
        String screen = game.client("screen");
        // The refused save makes the screen reload. It then names the profile set by the command,
        // and the server still holds ui_stale.
        assertTrue(screen.contains("已刷新为服务端最新版本") && screen.contains("AI 来源：旧版配置"), screen);
        assertEquals("ui_stale", HiveWorldData.get(game.level()).getMindAIRoutingSelection(mind).providerProfileId());

        game.client("click 管理独立");
        game.tick(2);
        // The profile selector is cycled up to four times until the profile made above is the one
        // being edited.
        for (int i = 0; i < 4 && !game.client("screen").contains("独立 AI 配置：旧版配置"); i++) {
            game.client("click 独立 AI 配置：");
        }
        game.client("click 删除独立 AI 配置");
        game.tick(2);
        // The delete must be refused because this mind still routes to ui_stale, and the profile
        // must remain listed.
        assertTrue(game.client("screen").contains("删除失败：仍有心智在使用这个独立 AI 配置"));
        assertTrue(MindAIProviderProfileMutationService.listSafe().containsKey("ui_stale"));
        game.client("click 返回");

        // Dropping to permission level 0 and reopening the editor must show the operator-only
        // notice and an inactive save button. Level 4 is restored before the screens are closed.
        game.player().setPermissionLevel(0);
        game.client("click 管理独立");
        game.tick(2);
        screen = game.client("screen");
        assertTrue(screen.contains("只有服务器管理员可以管理 API 地址、API Key 与模型。")
                && screen.contains("[Button] 保存独立 AI 配置 (inactive)"), screen);
        game.player().setPermissionLevel(4);
        game.client("key ESCAPE");
        game.client("key ESCAPE");
        game.client("key ESCAPE");
    }

    /** Token usage of the viewed mind, refreshed at most every 40 ticks, and written as a web page. */
    @Test
    void tokenUsageShowsTheMindsRequestsAndExportsThem() {
        // Clearing the routing sends both chat requests through the global provider.
        game.command("/sporemind ai clear");
        // Two answered chat lines give two ledger entries for this mind. The second must report
        // cache hits so the cache rate below is not zero.
        TokenUsageLedger.Entry first = MindChatJobsTest.answered(game, "你好");
        TokenUsageLedger.Entry second = MindChatJobsTest.answered(game, "你还好吗");
        assertTrue(first.mindId().equals(mind) && second.mindId().equals(mind) && second.hit() > 0, second.toString());
        // Expected total of all input and output tokens of both entries, with grouping separators:
        // 1200+300+1400+350 prints 3,250.
        String total = String.format(Locale.ROOT, "%,d", first.input() + first.output() + second.input() + second.output());
        // Expected cache rate is hits over inputs as a percentage with one decimal: 1000 hits of
        // 2600 inputs prints 38.5%.
        String cache = String.format(Locale.ROOT, "%.1f%%", 100D * (first.hit() + second.hit()) / (first.input() + second.input()));
        game.client("key key.spore_ai.select_mind");
        game.tick(2);
        game.client("click AI 设置");
        game.client("click Token 用量");
        game.tick(2);
        String screen = game.client("screen");
        assertTrue(screen.contains("请求：2 次 · 共 " + total + " tokens") && screen.contains(cache), screen);
        // Right after the snapshot arrives, the refresh button must be inactive; either label is
        // accepted.
        assertTrue(screen.contains("] 刷新 (inactive)") || screen.contains("refresh (inactive)"), screen);
        // Clicking the mind's name moves the selector to the next choice, which shows no requests.
        game.client("click " + HiveWorldData.get(game.level()).getMindName(mind));
        assertTrue(game.client("screen").contains("请求：0 次"), "the selector moves to the next choice (the unattributed requests)");

        game.client("click 在浏览器中查看");
        assertTrue(game.client("screen").contains("已在浏览器中打开。"));
        // The export writes the page under the game directory at spore_ai/token_usage.html.
        assertTrue(Files.exists(game.gameDir().resolve("spore_ai/token_usage.html")));
        game.client("key ESCAPE");
        // Closing the usage screen must leave no client snapshot behind.
        assertNull(TokenUsagePayloads.clientSnapshot(), "closing drops the snapshot");
        assertFalse(game.client("screen").contains("(TokenUsageScreen)"));
        game.client("key ESCAPE");
        game.client("key ESCAPE");
    }
}
