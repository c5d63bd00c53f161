/*
 * Sends chat lines as the player Dev through TestGame and waits tick by tick for the mind's answer
 * from AiProviderServer. Each test then checks the reply text, the request the provider received,
 * the TokenUsageLedger entry and the world data. One game, one provider server, the active mind
 * and its HiveWorldData are shared by every test. await and answered are static and take the game
 * as a parameter; answered is also called from MindAIScreensJobsTest.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.PromptRouter;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.fml.loading.FMLPaths;
import com.sx.sporeaimod.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.AiProviderServer;

/** Chat with the mind, answered by the provider stand-in. */
class MindChatJobsTest {
    private static AiProviderServer ai;
    private static TestGame game;
    private static UUID mind;
    private static HiveWorldData hive;

    @BeforeAll
    static void start() throws Exception {
        ai = AiProviderServer.start();
        game = TestGame.start();
        game.tick(2);
        HiveConfig.AI_API_URL.set(ai.url());
        HiveConfig.AI_MODEL.set("standin-global");
        mind = MindIdentityManager.resolveActiveMind(game.player());
        hive = HiveWorldData.get(game.level());
    }

    /**
     * Besides the provider settings, puts back the reply colour and the hostility flag that tests
     * in this class change.
     */
    @AfterAll
    static void stop() {
        HiveConfig.AI_API_URL.set("");
        HiveConfig.AI_MODEL.set("");
        HiveConfig.MIND_REPLY_COLOR.set(HiveConfig.MindReplyColor.LIGHT_PURPLE);
        HiveConfig.PROTO_HOSTILE_BELOW_THRESHOLD.set(true);
        game.close();
        ai.stop();
    }

    /** Ticks (letting the provider answer in between) until done; returns what Dev received since the last clear. */
    static String await(TestGame game, BooleanSupplier done) {
        // At most 2000 ticks, with a 5 ms sleep after each, give the provider's answer time to
        // arrive between ticks.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            game.tick(1);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // done is tested once more after the loop, so a timeout fails with everything received so
        // far in the message.
        assertTrue(done.getAsBoolean(), "timed out; received: " + game.received());
        return game.received();
    }

    /** Dev says the text to the active mind; the game runs until the provider's answer is in the ledger, whose entry is returned. */
    static TokenUsageLedger.Entry answered(TestGame game, String text) {
        // The ledger size is read before chatting, so the wait ends on the first new entry, and
        // the last entry is returned. Clearing received messages starts the reply text fresh.
        int before = TokenUsageLedger.SERVER.snapshot().size();
        game.player().receivedMessages().clear();
        game.host.chat(text);
        await(game, () -> TokenUsageLedger.SERVER.snapshot().size() > before);
        List<TokenUsageLedger.Entry> entries = TokenUsageLedger.SERVER.snapshot();
        return entries.get(entries.size() - 1);
    }

    /**
     * Same as answered, but returns the text Dev received instead of a ledger entry.
     */
    private static String say(String text, BooleanSupplier done) {
        game.player().receivedMessages().clear();
        game.host.chat(text);
        return await(game, done);
    }

    private static String lastUserPrompt() {
        List<AiProviderServer.Request> requests = ai.requests();
        // Returns the content of messages[1] of the newest provider request, the entry after index
        // 0, which these tests read as the user prompt.
        return requests.get(requests.size() - 1).body().getAsJsonArray("messages").get(1).getAsJsonObject()
                .get("content").getAsString();
    }

    private static TokenUsageLedger.Entry lastEntry() {
        List<TokenUsageLedger.Entry> entries = TokenUsageLedger.SERVER.snapshot();
        return entries.get(entries.size() - 1);
    }

    /**
     * Counts entities from the level's m_8583_ whose affiliated mind is this test's mind. The help
     * test uses it to see new units appear.
     */
    private static long affiliated() {
        long count = 0;
        for (Entity entity : game.level().m_8583_()) {
            if (mind.equals(MindAffiliationManager.getAffiliatedMindId(entity))) count++;
        }
        return count;
    }

    /**
     * Returns the first entity whose m_19880_ set contains spore_ai_proto_pursuit, or null when
     * none does.
     */
    private static Entity hunter() {
        for (Entity entity : game.level().m_8583_()) {
            if (entity.m_19880_().contains("spore_ai_proto_pursuit")) return entity;
        }
        return null;
    }

    @Test
    void activeMindAnswersChatInItsColourAndRemembersIt() {
        // With GOLD chosen, the reply below must start with the §6 colour code.
        HiveConfig.MIND_REPLY_COLOR.set(HiveConfig.MindReplyColor.GOLD);
        // 50 is passed as the default affection, and one thank-you must raise the stored value by
        // exactly 1.
        double before = hive.getStoredAffection(mind, game.player().m_20148_(), 50);
        String reply = say("谢谢你，今天辛苦了", () -> game.received().contains("「谢谢你，今天辛苦了」"));
        assertTrue(reply.contains("§6[心智] 我听见了：「谢谢你，今天辛苦了」。"), reply);
        assertTrue(lastUserPrompt().contains("玩家说：“谢谢你，今天辛苦了”"), lastUserPrompt());
        assertEquals(before + 1, hive.getStoredAffection(mind, game.player().m_20148_(), 50), 1e-9);
        String memory = hive.getPlayerMemory(mind, game.player().m_20148_()).toString();
        assertTrue(memory.contains("谢谢你，今天辛苦了") && memory.contains("我听见了"), memory);
        TokenUsageLedger.Entry entry = lastEntry();
        assertEquals(AIRequestRoute.DIALOGUE, entry.route());
        assertEquals(mind, entry.mindId());
        // Every ledger entry splits its input tokens into hits and misses, so hit + miss must
        // equal input.
        assertTrue(entry.input() > 0 && entry.output() > 0 && entry.hit() + entry.miss() == entry.input(), entry.toString());
    }

    @Test
    void wishForHelpDeploysUnitsOfTheMind() {
        // The 500 points pay for the deployment; the assertion below expects some of them spent.
        hive.setMindInfectionPoints(mind, 500);
        long units = affiliated();
        int answered = TokenUsageLedger.SERVER.snapshot().size();
        // The wait needs both a new ledger entry and more affiliated units than before.
        say("帮我！派2个支援过来", () -> TokenUsageLedger.SERVER.snapshot().size() > answered && affiliated() > units);
        assertTrue(hive.getMindInfectionPoints(mind) < 500);
        assertEquals(AIRequestRoute.ACTION, lastEntry().route());
        assertTrue(lastUserPrompt().contains("【可部署的孢子单位】"), lastUserPrompt());
    }

    @Test
    void insultJudgedByTheModelSendsHunters() {
        // With hostility below threshold switched off and one pursuit unit, a provocation is the
        // only path left to a hunt.
        HiveConfig.PROTO_HOSTILE_BELOW_THRESHOLD.set(false);
        List<? extends String> units = HiveConfig.PROTO_PURSUIT_UNITS.get();
        HiveConfig.PROTO_PURSUIT_UNITS.set(List.of("spore:scamper"));
        hive.setMindInfectionPoints(mind, 500);
        // Forty quiet ticks must produce no hunter before anything is said.
        game.tick(40);
        assertEquals(null, hunter(), "no hunt without a provocation");
        // The local check does not flag the phrase, so the hunt below must come from the model's
        // judgement.
        assertFalse(PromptRouter.isProvocation("这游戏真蠢"));
        String said = say("这游戏真蠢", () -> hunter() != null);
        Entity hunter = hunter();
        assertEquals("PROVOCATION", hunter.getPersistentData().m_128461_("spore_ai_proto_pursuit_trigger"));
        assertTrue(said.contains("你主动挑衅了我"), said);
        HiveConfig.PROTO_PURSUIT_UNITS.set(units);
        HiveConfig.PROTO_HOSTILE_BELOW_THRESHOLD.set(true);
    }

    @Test
    void homeIsDeclaredAndForgottenByChat() {
        // Declaring a home by chat must both reply and store a home named 仓库 for Dev.
        String declared = say("把这里记成仓库", () -> game.received().contains("「把这里记成仓库」"));
        assertTrue(declared.contains("记住了。这里是你的「仓库」"), declared);
        List<PlayerHomeSavedData.Home> homes = PlayerHomeSavedData.get(game.level()).getHomes(game.player().m_20148_());
        assertTrue(homes.stream().anyMatch(home -> home.name().equals("仓库")), homes.toString());
        String forgot = say("忘掉这里", () -> game.received().contains("「忘掉这里」"));
        assertTrue(forgot.contains("不再把这里当作你的家"), forgot);
        assertTrue(PlayerHomeSavedData.get(game.level()).getHomes(game.player().m_20148_()).isEmpty());
        // A second forget finds no recorded home nearby and says so.
        assertTrue(say("忘掉这里", () -> game.received().contains("「忘掉这里」")).contains("附近没有我记录过的家"));
    }

    @Test
    void sporeTotemChatCommandNeverReachesTheMind() {
        int requests = ai.requests().size();
        // With done always true, await runs no ticks, so the refusal must already be in received
        // when chat returns; the missing <Dev> line shows the chat was not broadcast.
        String refused = say("!spore totem", () -> true);
        assertTrue(refused.contains("并非休眠状态") && !refused.contains("<Dev>"), refused);
        hive.setMindGirlDormant(mind, true);
        try {
            // The upper-case prefix and the mind's short id are accepted once the mind is dormant.
            String granted = say("!SPORE totem " + MindIdentityManager.shortId(mind), () -> true);
            assertTrue(granted.contains("已发放绑定心智"), granted);
            CompoundTag tag = new CompoundTag();
            // Scans every inventory slot for the totem and keeps the tag of the last one found.
            for (int slot = 0; slot < game.player().m_150109_().m_6643_(); slot++) {
                ItemStack stack = game.player().m_150109_().m_8020_(slot);
                if (stack.m_150930_(Sporeai.HIVE_TOTEM.get())) tag = stack.m_41784_();
            }
            assertTrue(tag.m_128471_("mind_girl_dormant") && tag.m_128461_("mind_id").equals(mind.toString()), tag.toString());
            // A second request for the same mind is refused while its dormant core exists.
            assertTrue(say("!spore totem", () -> true).contains("已经存在该心智的休眠核心"));
        } finally {
            // Runs even if an assertion fails, so later tests see an awake mind and an emptied
            // inventory.
            hive.setMindGirlDormant(mind, false);
            game.player().m_150109_().m_6211_();
        }
        game.tick(20);
        // After 20 more ticks, none of these chat commands may have reached the provider.
        assertEquals(requests, ai.requests().size());
    }

    @Test
    void earnedAdvancementReachesTheMindsNextPrompt() {
        game.command("/advancement grant Dev only spore_ai:k2_sigh");
        int requests = ai.requests().size();
        say("你看到了吗", () -> ai.requests().size() > requests && game.received().contains("你看到了吗」"));
        String prompt = lastUserPrompt();
        assertTrue(prompt.contains("【刚刚发生的事】") && prompt.contains("【K2 的叹息】"), prompt);
    }

    @Test
    void independentProfileRoutesTheMindAndNeverFallsBack() throws Exception {
        // The profile is sent as a client payload. It points at the same provider URL but carries
        // its own key and model, so the checks below can tell its requests apart from global ones.
        PacketDistributor.sendToServer(new MindAIProviderProfilePayloads.UpsertProviderProfilePayload(
                "standin", "Stand-in", "", "CUSTOM", ai.url(), "sk-standin", "standin-profile"));
        game.tick(2);
        try {
            assertTrue(game.command("/sporemind ai set standin global").contains("provider=standin"));
            say("你是谁？", () -> game.received().contains("你问「你是谁？」"));
            AiProviderServer.Request request = ai.requests().get(ai.requests().size() - 1);
            assertEquals("Bearer sk-standin", request.authorization());
            assertEquals("standin-profile", request.body().get("model").getAsString());

            // Overwriting the profile file with empty lists and reloading removes the profile the
            // mind still routes to.
            Path file = FMLPaths.CONFIGDIR.get().resolve("spore_ai-ai-profiles.json");
            Files.writeString(file, "{\"providerProfiles\": [], \"requestProfiles\": []}");
            game.command("/sporemind ai reload");
            int requests = ai.requests().size();
            // The mind must answer with a system notice instead of a reply, and no request may
            // reach the provider in the 20 ticks after it.
            String notice = say("还在吗", () -> game.received().contains("[系统]"));
            assertTrue(notice.contains("独立 AI 配置不存在或不完整"), notice);
            game.tick(20);
            assertEquals(requests, ai.requests().size());
        } finally {
            // Clearing the routing here returns the mind to the global AI for later tests.
            game.command("/sporemind ai clear");
        }
    }

    /** An encounter advancement of the world's data pack, granted to Dev, reaches the prompt as no wish. */
    @Test
    void encounterAdvancementReachesThePromptAsNoWish() throws Exception {
        // The advancement file goes into the world's own data pack, not the mod's.
        Path file = game.gameDir().resolve("world/datapacks/example/data/example/advancements/first_encounter.json");
        Files.createDirectories(file.getParent());
        // The impossible trigger means only the grant command can award it.
        Files.writeString(file, "{\"display\": {\"title\": \"First Encounter\", \"description\": \"Meet an infected\"},"
                + " \"criteria\": {\"met\": {\"trigger\": \"minecraft:impossible\"}}}");
        assertTrue(game.command("/advancement grant Dev only example:first_encounter").contains("Granted"));
        int requests = ai.requests().size();
        say("刚才那是什么", () -> ai.requests().size() > requests && game.received().contains("刚才那是什么」"));
        String prompt = lastUserPrompt();
        assertTrue(prompt.contains("First Encounter") && prompt.contains("【AI语义硬约束】"), prompt);
    }

    /**
     * A calamity wished for again is refused while the first cools down, and, once it
     * has, while the first is near: in single player it is a helper of every player of its mind.
     */
    @Test
    void secondCalamityWishIsRefusedWhileTheFirstCoolsDownOrIsNear() {
        // The points cover several calamity wishes, so refusals below can't be blamed on cost.
        hive.setMindInfectionPoints(mind, 100000);
        // Alex logs in as a second player. resolveActiveMind must give Alex the same mind as Dev.
        game.console("login Alex");
        ServerPlayer alex = game.host.player("Alex");
        try {
            // The first wish must produce exactly one sieger.
            say("给我一只灾厄", () -> siegers().size() == 1);
            String cooling = say("再来一只灾厄", () -> game.received().contains("灾厄仍在冷却"));
            assertTrue(cooling.contains("这次请求不会执行"), cooling);
            // With the cooldown cleared, Alex's refusal can only come from the first sieger being
            // near.
            hive.setCalamityCooldownUntil(mind, 0L);
            assertEquals(mind, MindIdentityManager.resolveActiveMind(alex));
            game.console("as Alex 也给我一只灾厄");
            await(game, () -> alex.receivedMessages().stream().anyMatch(line -> line.getString().contains("已在附近")));
            assertEquals(1, siegers().size());
        } finally {
            // Cleanup runs even on failure, so later tests find no siegers, no cooldown and no
            // Alex.
            siegers().forEach(Entity::m_146870_);
            hive.setCalamityCooldownUntil(mind, 0L);
            game.console("logout Alex");
        }
    }

    /**
     * Collects Mobs near the player whose type's registry key is spore:sieger; the calamity test
     * counts them.
     */
    private static List<Mob> siegers() {
        return game.level().m_6443_(Mob.class, game.player().m_20191_().m_82400_(128.0D),
                mob -> new ResourceLocation("spore", "sieger").equals(BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_())));
    }
}
