package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.AiProviderServer;

/**
 * Chat with the mind by mention and with its attention, war declared by chat, then the AI planning the war, the war
 * awards, a core raid by chat and a ceasefire by chat, in one world.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MindWarChatJobsTest {
    private static AiProviderServer ai;
    private static TestGame game;
    private static UUID own;
    /**
     * The mind created by summon_proto, named Bea in start and addressed by that name in every
     * chat line.
     */
    private static UUID rival;
    private static MultiMindWorldData minds;

    @BeforeAll
    static void start() throws Exception {
        ai = AiProviderServer.start();
        game = TestGame.start();
        game.tick(2);
        HiveConfig.AI_API_URL.set(ai.url());
        HiveConfig.AI_MODEL.set("standin-global");
        // Needed by the planning step, which waits for both sides to get an AI plan.
        HiveConfig.ENABLE_WAR_AI_STRATEGY.set(true);
        own = MindIdentityManager.resolveActiveMind(game.player());
        game.command("/sporeai summon_proto");
        // summon_proto made the new mind the player's active one, so reading the active mind here
        // yields the rival.
        rival = MindIdentityManager.resolveActiveMind(game.player());
        game.command("/sporemind rename Bea");
        // Binding back makes the first mind active again, which the first two tests check.
        game.command("/sporemind bind " + MindIdentityManager.shortId(own));
        minds = MultiMindWorldData.get(game.level());
    }

    @AfterAll
    static void stop() {
        HiveConfig.AI_API_URL.set("");
        HiveConfig.AI_MODEL.set("");
        game.close();
        ai.stop();
    }

    /**
     * No record means the two minds never met, which counts as NEUTRAL.
     */
    private static MindRelationState relation() {
        MindRelationRecord record = minds.getRelation(own, rival);
        return record == null ? MindRelationState.NEUTRAL : record.state();
    }

    /**
     * The second entry of the latest request's messages array, which holds the user prompt the
     * mind was sent.
     */
    private static String lastUserPrompt() {
        List<AiProviderServer.Request> requests = ai.requests();
        return requests.get(requests.size() - 1).body().getAsJsonArray("messages").get(1).getAsJsonObject()
                .get("content").getAsString();
    }

    @Test
    @Order(0)
    void mentionedMindAnswersAndTheActiveMindGrowsJealous() {
        // getOrCreate guarantees a record to read a baseline from, and the later read with
        // getRelation finds it.
        MindRelationRecord record = minds.getOrCreateRelation(own, rival);
        double jealousy = record.jealousyToward(own, rival);
        game.player().receivedMessages().clear();
        game.host.chat("@Bea 你好呀");
        // Waits until the mind echoes the whole line, so the request carrying it has been
        // answered.
        MindChatJobsTest.await(game, () -> game.received().contains("] 我听见了：「@Bea 你好呀」"));
        assertTrue(ai.requests().get(ai.requests().size() - 1).body().toString().contains("名字是「Bea」"));
        game.player().receivedMessages().clear();
        game.host.chat("@Bea 帮我打怪");
        MindChatJobsTest.await(game, () -> game.received().contains("「@Bea 帮我打怪」"));
        game.tick(20);
        // The plain chat to Bea added 2 jealousy and the plea for help added 5, both felt by the
        // player's own mind toward the rival.
        assertEquals(jealousy + 2 + 5, minds.getRelation(own, rival).jealousyToward(own, rival), 1e-9, "a chat, then a wish");
        // Mentioning another mind does not switch which mind is active.
        assertEquals(own, MindIdentityManager.resolveActiveMind(game.player()));
    }

    @Test
    @Order(1)
    void warDeclaredByChatIsConfirmedAndCommentedByTheMind() {
        assertEquals(own, MindIdentityManager.resolveActiveMind(game.player()));
        game.player().receivedMessages().clear();
        game.host.chat("向 Bea 宣战");
        MindChatJobsTest.await(game, () -> game.received().contains("§d[心智-"));
        // The declaration alone yields a prompt telling the mind to wait for the player's clear
        // confirmation.
        assertTrue(lastUserPrompt().contains("等待玩家明确确认"), lastUserPrompt());
        assertNotEquals(MindRelationState.CONFLICT, relation(), "a declaration waits for its confirmation");
        game.player().receivedMessages().clear();
        game.host.chat("确认宣战");
        // await returns the received text, so the mind's comment on the confirmed war can be
        // checked.
        String comment = MindChatJobsTest.await(game, () -> game.received().contains("§d[心智-"));
        assertEquals(MindRelationState.CONFLICT, relation());
        // Confirmation also opened a war campaign between the two minds.
        assertTrue(minds.getWarCampaign(own, rival) != null);
        assertTrue(comment.contains("我感觉到了——战争命令·服务器事实"), comment);
        assertTrue(ai.requests().stream().anyMatch(request -> request.body().toString().contains("服务器已正式向")));
        // The confirmation line was used up as a war command and never forwarded to the AI as the
        // player's chat.
        assertFalse(ai.requests().stream().anyMatch(request -> request.body().toString().contains("玩家说：“确认宣战”")),
                "a consumed war command is no chat for the mind");
    }

    @Test
    @Order(2)
    void bothSidesOfTheWarArePlannedByTheirAi() {
        // The campaign opened in the previous step.
        UUID campaign = WarCommandServerGateway.activeCampaignId(game.player(), own);
        MindChatJobsTest.await(game, () -> minds.getWarStrategyPlan(campaign, own) != null
                && minds.getWarStrategyPlan(campaign, rival) != null);
        for (UUID side : List.of(own, rival)) {
            // A doctrine other than NEUTRAL shows the plan came from the provider's answer and not
            // from the built-in fallback.
            assertNotEquals(WarStrategyDoctrine.NEUTRAL, minds.getWarStrategyPlan(campaign, side).doctrine(),
                    "the provider's doctrine, not the built-in fallback");
            // Each side's planning request is recorded under the war-strategy route and that
            // side's mind id.
            assertTrue(TokenUsageLedger.SERVER.snapshot().stream()
                    .anyMatch(entry -> entry.route() == AIRequestRoute.WAR_STRATEGY && side.equals(entry.mindId())));
            assertTrue(minds.getWarAiBudget(side, game.level().m_46467_()).admittedRequests() >= 1, "charged to the side's hourly budget");
        }
    }

    /**
     * The helpers the mind sends at its player's pleas during the war add up to a mass
     * deployment; the war's waves start the deployments, and one unit at the milestone's cost makes
     * the mind a big spender.
     */
    @Test
    @Order(3)
    void deploymentsInTheWarEarnTheWarAwards() {
        game.command("/sporeai hivepts 100000");
        game.command("/sporeai affection 200");
        BlockPos at = game.player().blockPosition();
        for (int i = 0; i < 3; i++) {
            game.player().receivedMessages().clear();
            game.host.chat("谢谢你，帮帮我，派3个来，我在 x: " + at.getX() + " y: " + at.getY() + " z: " + at.getZ());
            MindChatJobsTest.await(game, () -> game.received().contains("§d[心智-"));
        }
        // Three pleas of 3 units each, sent at the player's own position, earned the
        // mass-deployment award.
        assertTrue(AchievementJobsTest.earned(game.player(), "mass_deployment"));
        int cost = HiveConfig.DEFAULT_UNIT_BASE_COST.get();
        // Setting the unit base cost to the spend milestone lets a single deployed unit reach it;
        // the loop then ticks up to 1300 times, stopping early once the award is earned.
        HiveConfig.DEFAULT_UNIT_BASE_COST.set(MindWarAchievementManager.WAR_SPEND_MILESTONE);
        try {
            for (int i = 0; i < 1300 && !AchievementJobsTest.earned(game.player(), "war_big_spender"); i++) game.tick(1);
        } finally {
            // The base cost is put back in finally so later steps and classes run with the
            // configured cost.
            HiveConfig.DEFAULT_UNIT_BASE_COST.set(cost);
        }
        assertTrue(AchievementJobsTest.earned(game.player(), "war_deployment_started"));
        assertTrue(AchievementJobsTest.earned(game.player(), "war_big_spender"));
        game.player().receivedMessages().clear();
        game.host.chat("战况如何");
        MindChatJobsTest.await(game, () -> game.received().contains("§d[心智-"));
        // The escaped \n is there because body().toString() prints the JSON with its newlines
        // escaped.
        assertTrue(ai.requests().stream().anyMatch(request -> request.body().toString().contains("【战争部署】\\n你向 Bea（#")),
                "the mind talks from its deployments");
    }

    /** The favoured player orders a core raid on the enemy's core by chat, then calls it off. */
    @Test
    @Order(4)
    void coreRaidOrderedAndCancelledByChat() {
        // The raid targets the position of the rival's mind entity in the world.
        BlockPos core = MindIdentityManager.findMindEntity(game.host.server(), rival).blockPosition();
        String started = game.chat("核心突袭 Bea 坐标 " + core.getX() + " " + core.getY() + " " + core.getZ(), 1);
        assertTrue(started.contains("对 Bea 的侦察开始了"), started);
        String cancelled = game.chat("取消核心突袭", 1);
        assertTrue(cancelled.contains("核心突袭已取消"), cancelled);
    }

    @Test
    @Order(5)
    void ceasefireNeedsBothSidesToStandDown() {
        // Only the player's own side stood down, so the relation stays CONFLICT.
        String first = game.chat("别打了，停战吧", 1);
        assertTrue(first.contains("已登记停手") && first.contains("Bea"), first);
        assertEquals(MindRelationState.CONFLICT, relation());

        // A second player joins and binds to Bea so the rival side has a player to stand it down.
        game.console("login Alex");
        game.as("Alex", "/sporemind bind Bea");
        assertEquals(rival, MindIdentityManager.resolveActiveMind(game.host.player("Alex")));
        // The rival side's player uses an English line; once both sides have stood down the war
        // turns into a truce.
        String second = game.as("Alex", "stop fighting");
        assertTrue(second.contains("进入停战期"), second);
        assertEquals(MindRelationState.TRUCE, relation());
    }
}
