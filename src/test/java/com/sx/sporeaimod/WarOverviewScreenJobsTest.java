/*
 * Plays a war declared by chat through the overview screen. The player's first mind becomes the
 * enemy, and a summoned second mind declares war on it and confirms. The overview is then opened
 * from the monitor to check its text, cycle to an order and send it. The order must be stored as
 * HOLD. Closing returns to the monitor, and the HUD shows the target chosen with the navigate
 * button.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The war overview opened from the monitor shows the campaign and sends the player's orders. */
class WarOverviewScreenJobsTest {
    private static TestGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @Test
    void overviewShowsTheCampaignAndSendsAnOrder() {
        // The active mind before summoning becomes the enemy; after summoning, the new mind is
        // active and declares the war.
        UUID enemy = MindIdentityManager.resolveActiveMind(game.player());
        game.command("/sporeai summon_initial_mind");
        UUID own = MindIdentityManager.resolveActiveMind(game.player());
        String enemyName = HiveWorldData.get(game.level()).getMindName(enemy);
        game.chat("向 " + enemyName + " 宣战", 2);
        game.chat("确认宣战", 2);
        // Only one campaign exists at this point, so the first in the list is the war just
        // declared.
        WarCampaignRecord campaign = MultiMindWorldData.get(game.level()).getAllWarCampaigns().get(0);

        game.client("key key.spore_ai.select_mind");
        game.tick(2);
        for (int i = 0; i < 4 && !SporeaiClient.ClientData.viewedMind().mindUuid().equals(own.toString()); i++) {
            game.client("click 下一个");
        }
        game.client("click 战争概况");
        game.tick(2);
        String screen = game.client("screen");
        // The enemy's node is a target too once one of the mind's mobs has seen its core.
        Matcher target = Pattern.compile("目标 1/\\d：节点 \\S+ (\\(-?\\d+, -?\\d+, -?\\d+\\))").matcher(screen);
        assertTrue(screen.contains("对手：" + enemyName) && screen.contains("⚔ " + enemyName)
                && screen.contains("玩家指令：无") && target.find(), screen);
        game.client("click 导航");

        // Three presses of the order button cycle the choice to the one that must be stored as
        // HOLD.
        for (int i = 0; i < 3; i++) {
            game.client("click 命令：");
        }
        game.client("click 发送命令");
        game.tick(2);
        WarPlayerOrderRules.Order order = MultiMindWorldData.get(game.level())
                .getWarPlayerOrder(WarStrategyFactRules.campaignIdFor(campaign.firstMindId(), campaign.secondMindId()),
                        own, game.level().m_46467_());
        assertEquals(WarPlayerAction.HOLD, order.action());
        String sent = game.client("screen");
        assertTrue(sent.contains("命令已发送：固守") && sent.contains("玩家指令：固守"), sent);
        game.client("key ESCAPE");
        assertTrue(game.client("screen").contains("(MindMonitorScreen)"), "closing returns to the monitor");
        game.client("key ESCAPE");
        String hud = game.client("screen");
        // Uses the group matched earlier, so it depends on target.find() having succeeded in the
        // first screen check.
        assertTrue(hud.contains("最后已知位置") && hud.contains(target.group(1)), "the node is the navigation target: " + hud);
        // The navigation target stays in the client data after the screens close, so the test
        // clears it here.
        SporeaiClient.ClientData.clearWarNavigationTarget();
    }
}
