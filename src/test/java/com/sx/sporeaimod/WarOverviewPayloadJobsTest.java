package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.sx.sporeaimod.network.PacketDistributor;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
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

    private static UUID girl(String name, double dx) {
        HumanoidMindEntity girl = Sporeai.MIND_GIRL.get().m_20615_(game.level());
        girl.m_6034_(game.player().m_20185_() + dx, game.player().m_20186_(), game.player().m_20189_());
        game.level().m_7967_(girl);
        UUID id = MindIdentityManager.ensureMindId(girl);
        HiveWorldData.get(game.level()).setMetaState(id, 4);
        HiveWorldData.get(game.level()).setMindName(id, name);
        return id;
    }

    private static UUID node(UUID owner, int x) {
        UUID id = UUID.randomUUID();
        MultiMindWorldData.get(game.level()).upsertTerritoryNode(new TerritoryNodeRecord(id, owner,
                TerritoryNodeKind.OUTPOST, "minecraft:overworld", new BlockPos(x, 64, 0).m_121878_(), 8, true,
                null, 4, 0, 0.0D, null, 0L, 0L));
        return id;
    }

    private static List<String> keys(WarOverviewPayloads.Snapshot snapshot) {
        return snapshot.lines().stream().map(WarOverviewLine::key).toList();
    }

    @Test
    void overviewScreenShowsTheCampaignSendsAnOrderAndShowsTheOpponentView() {
        UUID a = girl("Alba", 2);
        UUID b = girl("Brisa", -2);
        HiveWorldData.get(game.level()).setActiveMind(game.player().m_20148_(), a);
        assertTrue(WarCommandServerGateway.declare(game.player(), a, b));
        UUID own = node(a, 20);
        UUID enemy = node(b, -20);

        Minecraft.m_91087_().m_91152_(new WarOverviewScreen(a));
        game.tick(3);
        WarOverviewPayloads.Snapshot snapshot = WarOverviewPayloads.clientSnapshot(a);
        assertEquals(WarStrategyFactRules.campaignIdFor(a, b), snapshot.campaignId());
        assertTrue(game.client("screen").contains("对手：Brisa"), keys(snapshot).toString());
        // Own nodes are tracking targets; an enemy node nobody has seen is not.
        assertEquals(List.of(own), snapshot.trackingTargets().stream()
                .map(WarOverviewTrackingRules.Selectable::nodeId).toList());
        assertTrue(keys(snapshot).contains("spore_ai.war_overview.order.none"));

        game.client("click 命令：进攻节点");
        String clicked = game.client("click 发送命令");
        game.tick(3);
        WarPlayerOrderRules.Order order = MultiMindWorldData.get(game.level())
                .getWarPlayerOrder(snapshot.campaignId(), a, game.level().m_46467_());
        assertEquals(WarPlayerAction.DEFEND_NODE, order == null ? null : order.action(), clicked);
        assertEquals(own, order.targetId());
        String screen = game.client("screen");
        assertTrue(screen.contains("玩家指令：防守节点"), screen);

        // The opponent mind, seen by its enemy's commander: public lines only, no tracking targets.
        PacketDistributor.sendToServer(new WarOverviewPayloads.Request(b));
        game.tick(2);
        WarOverviewPayloads.Snapshot opponent = WarOverviewPayloads.clientSnapshot(b);
        assertEquals("spore_ai.war_overview.opponent", keys(opponent).get(0));
        assertTrue(opponent.trackingTargets().isEmpty() && enemy != null);
    }
}
