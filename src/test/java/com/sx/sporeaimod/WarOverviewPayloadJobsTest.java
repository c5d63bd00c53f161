/*
 * Drives a full game and its client to check the war overview end to end. It declares war from
 * Alpha on Beta, places one node for each side, then opens the overview through the monitor
 * buttons. Next it checks the snapshot the client received, sends a player order by buttons and
 * reads it back from world data. Last, it requests the opponent's snapshot directly. A single game
 * serves the test, started once and closed once.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.sx.sporeaimod.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WarOverviewPayloadJobsTest {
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

    /**
     * Lists the snapshot's translation keys in order; they serve both as assert subjects and as
     * failure messages.
     */
    private static List<String> keys(WarOverviewPayloads.Snapshot snapshot) {
        return snapshot.lines().stream().map(WarOverviewLine::key).toList();
    }

    @Test
    void overviewScreenShowsTheCampaignSendsAnOrderAndShowsTheOpponentView() {
        UUID a = WarCampaignJobsTest.declaredWar(game);
        UUID b = MindIdentityManager.findMindByQuery(game.host.server(), "Beta");
        // The first node is placed while Alpha is bound, the second after binding Beta. Rebinding
        // Alpha makes the later client actions act for Alpha.
        UUID own = WarCampaignJobsTest.node(game, 20, 0);
        game.command("/sporemind bind Beta");
        UUID enemy = WarCampaignJobsTest.node(game, -20, 40);
        game.command("/sporemind bind Alpha");

        // The mind monitor, at Alpha, opens the war overview.
        game.client("key key.spore_ai.select_mind");
        // Tries "next" at most three times until the monitor shows Alpha.
        for (int i = 0; i < 3 && !SporeaiClient.ClientData.viewedMind().mindUuid().equals(a.toString()); i++) {
            game.client("click 下一个");
        }
        game.client("click 战争概况");
        game.tick(3);
        WarOverviewPayloads.Snapshot snapshot = WarOverviewPayloads.clientSnapshot(a);
        assertEquals(WarStrategyFactRules.campaignIdFor(a, b), snapshot.campaignId());
        assertTrue(game.client("screen").contains("对手：Beta"), keys(snapshot).toString());
        // Own nodes (the placed one and the core's) are tracking targets; an enemy node nobody has seen is not.
        List<UUID> tracked = snapshot.trackingTargets().stream().map(WarOverviewTrackingRules.Selectable::nodeId).toList();
        // Tracking targets are exactly Alpha's placed node and its overworld core node. Beta's
        // node is absent because none of Alpha's side has seen it.
        assertEquals(java.util.Set.of(own, WarTerritoryService.coreNodeId(a, "minecraft:overworld")), java.util.Set.copyOf(tracked));
        assertTrue(keys(snapshot).contains("spore_ai.war_overview.order.none"));

        game.client("click 命令：进攻节点");
        String clicked = game.client("click 发送命令");
        game.tick(3);
        // The stored order is read at the current game time. It must be DEFEND_NODE on the first
        // tracked node, and the click's reply is the failure message.
        WarPlayerOrderRules.Order order = MultiMindWorldData.get(game.level())
                .getWarPlayerOrder(snapshot.campaignId(), a, game.level().m_46467_());
        assertEquals(WarPlayerAction.DEFEND_NODE, order == null ? null : order.action(), clicked);
        assertEquals(tracked.get(0), order.targetId());
        String screen = game.client("screen");
        assertTrue(screen.contains("玩家指令：防守节点"), screen);

        // The opponent mind, seen by its enemy's commander: public lines only, no tracking targets.
        PacketDistributor.sendToServer(new WarOverviewPayloads.Request(b));
        game.tick(2);
        WarOverviewPayloads.Snapshot opponent = WarOverviewPayloads.clientSnapshot(b);
        assertEquals("spore_ai.war_overview.opponent", keys(opponent).get(0));
        // Only the public opponent line comes first and no tracking targets are sent; the null
        // check just confirms Beta's node was placed.
        assertTrue(opponent.trackingTargets().isEmpty() && enemy != null);
    }
}
