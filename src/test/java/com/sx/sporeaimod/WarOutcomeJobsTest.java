package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** E06: how a war between two minds ends short of a permanent death, in one world: Alpha at war with Beta by chat. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WarOutcomeJobsTest {
    private static TestGame game;
    private static UUID alpha;
    private static UUID beta;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
        alpha = WarCampaignJobsTest.declaredWar(game);
        beta = MindIdentityManager.findMindByQuery(game.host.server(), "Beta");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static UUID owner(UUID node) {
        return MultiMindWorldData.get(game.level()).getTerritoryNodes().stream().filter(n -> n.nodeId().equals(node))
                .findFirst().orElseThrow().ownerMindId();
    }

    /** An outpost Beta plants within reach of Alpha's core is taken by Alpha over the capture time, block and all. */
    @Test
    @Order(1)
    void aNodeWithinTheEnemysReachIsCaptured() {
        int seconds = HiveConfig.WAR_NODE_CAPTURE_SECONDS.get();
        HiveConfig.WAR_NODE_CAPTURE_SECONDS.set(5);
        try {
            game.command("/sporemind bind Beta");
            UUID node = WarCampaignJobsTest.node(game, 0, -6);
            assertEquals(beta, owner(node));
            for (int i = 0; i < 200 && !alpha.equals(owner(node)); i++) game.tick(1);
            assertEquals(alpha, owner(node));
            assertEquals(alpha, ((MindWarNodeBlockEntity) game.level().m_7702_(new BlockPos(0, 64, -6))).mindId().orElseThrow());
        } finally {
            HiveConfig.WAR_NODE_CAPTURE_SECONDS.set(seconds);
        }
    }

    /** The players of both sides order "seek truce" by chat; the two minds' plans make a negotiated truce. */
    @Test
    @Order(2)
    void bothSidesSeekingATruceEndTheWarInATruce() {
        MultiMindWorldData minds = MultiMindWorldData.get(game.level());
        assertNotNull(minds.getWarCampaign(alpha, beta));
        game.command("/sporemind bind Alpha");
        game.chat("seek truce", 2);
        game.command("/sporemind bind Beta");
        game.chat("寻求停战", 2);
        for (int i = 0; i < 100 && minds.getWarCampaign(alpha, beta) != null; i++) game.tick(1);
        assertNull(minds.getWarCampaign(alpha, beta));
        assertEquals(MindRelationState.TRUCE, minds.getRelation(alpha, beta).state());
    }
}
