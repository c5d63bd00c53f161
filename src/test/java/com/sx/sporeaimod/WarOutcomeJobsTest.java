package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.AiProviderServer;

/**
 * How a war between two minds ends short of a permanent death, in one world: Alpha at war with Beta by chat;
 * then, each in a new world with the provider stand-in set, the outcomes and moves the provider's strategy chooses.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WarOutcomeJobsTest {
    private static AiProviderServer ai;
    private static TestGame game;
    private static UUID alpha;
    private static UUID beta;
    /** Where Alpha's and Beta's cores stand in the world of the provider's war. */
    private static List<BlockPos> homes;

    @BeforeAll
    static void start() throws Exception {
        ai = AiProviderServer.start();
        game = TestGame.start();
        game.tick(2);
        alpha = WarCampaignJobsTest.declaredWar(game);
        beta = MindIdentityManager.findMindByQuery(game.host.server(), "Beta");
    }

    @AfterAll
    static void stop() {
        HiveConfig.AI_API_URL.set("");
        HiveConfig.AI_MODEL.set("");
        game.close();
        ai.stop();
    }

    /** The world so far ends; in a new one Alpha is at war with Beta by chat, the provider stand-in deciding both sides. */
    private static void newWarWithProvider() {
        game.close();
        game = TestGame.start();
        game.tick(2);
        HiveConfig.AI_API_URL.set(ai.url());
        HiveConfig.AI_MODEL.set("standin");
        HiveConfig.ENABLE_WAR_AI_STRATEGY.set(true);
        alpha = WarCampaignJobsTest.declaredWar(game);
        beta = MindIdentityManager.findMindByQuery(game.host.server(), "Beta");
        homes = List.of(WarCampaignJobsTest.core(game, alpha).blockPosition(), WarCampaignJobsTest.core(game, beta).blockPosition());
    }

    /**
     * Runs up to the given ticks until done, letting the provider answer in between; returns done. With revive, a
     * core that falls and leaves remnants that keep it in the native recovery has Dev break one, and it respawns.
     */
    private static boolean within(int ticks, boolean revive, BooleanSupplier done) throws InterruptedException {
        MultiMindWorldData minds = MultiMindWorldData.get(game.level());
        HiveWorldData hive = HiveWorldData.get(game.level());
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
            for (BlockPos home : revive ? homes : List.<BlockPos>of()) {
                minds.findLineageNear("minecraft:overworld", home, 8).stream().filter(r -> hive.isNativeRecoveryActive(r.mindId()))
                        .findFirst().map(MultiMindWorldData.LineageRecord::pos)
                        .ifPresent(p -> game.console("break " + p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_()));
            }
            game.tick(1);
            if (i % 10 == 0) Thread.sleep(1);
        }
        return done.getAsBoolean();
    }

    private static WarStrategyAction plan(UUID side) {
        WarStrategyPlan plan = MultiMindWorldData.get(game.level())
                .getWarStrategyPlan(WarStrategyFactRules.campaignIdFor(alpha, beta), side);
        return plan == null ? null : plan.action();
    }

    /** What /sporemind conflict history prints of the pair's major events. */
    private static String history() {
        return game.command("/sporemind conflict history Alpha Beta");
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

    /** Beta, a new mind with few nutrients, stays weak: Alpha's provider chooses a core raid, whose units bring Beta's core down. */
    @Test
    @Order(3)
    void theProviderRaidsAWeakEnemysCore() throws Exception {
        newWarWithProvider();
        // Alpha decides only on a trigger (at the latest every 6000 ticks), and Beta's weakness window
        // (200 quiet ticks) opens and closes with Beta's army; some runs need several periods to meet.
        assertTrue(within(60000, true, () -> plan(alpha) == WarStrategyAction.CORE_RAID), "plan " + plan(alpha));
        assertTrue(within(2000, true, () -> WarCampaignJobsTest.core(game, beta) == null), "the raid brought Beta's core down");
    }

    /**
     * Alpha's raiders wear Beta out while a war node of Alpha's takes the larger share of the supplied ground:
     * Beta's provider offers its surrender, and Alpha's accepts it.
     */
    @Test
    @Order(4)
    void aWornOutSideLosingGroundSurrenders() throws Exception {
        newWarWithProvider();
        WarCampaignJobsTest.node(game, 0, 8);
        WarCampaignJobsTest.dispatch(game, alpha, WarCampaignJobsTest.core(game, beta), "Beta", 2);
        MultiMindWorldData minds = MultiMindWorldData.get(game.level());
        assertTrue(within(20000, false, () -> minds.getWarCampaign(alpha, beta) == null
                && minds.getRelation(alpha, beta).state() == MindRelationState.TRUCE), history());
        assertTrue(history().contains("EXHAUSTION_SURRENDER"), history());
    }

    /** Alpha's player proposes a truce by chat; Beta's provider, not ahead on kills, agrees: the war ends in a negotiated truce. */
    @Test
    @Order(5)
    void aTruceProposedByChatIsAgreedByTheOthersProvider() throws Exception {
        newWarWithProvider();
        game.chat("seek truce", 2);
        MultiMindWorldData minds = MultiMindWorldData.get(game.level());
        assertTrue(within(2000, false, () -> minds.getWarCampaign(alpha, beta) == null), "plan " + plan(beta));
        assertEquals(MindRelationState.TRUCE, minds.getRelation(alpha, beta).state());
        assertTrue(history().contains("NEGOTIATED_TRUCE"), history());
    }

    /**
     * Both rich, Beta raids Alpha's core; the fighting carries the war to its calamity phase, where Alpha's provider
     * raises a calamity, whose womb rises.
     */
    @Test
    @Order(6)
    void theProviderRaisesACalamityInTheCalamityPhase() throws Exception {
        newWarWithProvider();
        BlockPos core = homes.get(0);
        game.command("/sporeai hivepts 100000");
        game.command("/sporemind bind Beta");
        game.command("/sporeai hivepts 100000");
        game.command("/sporeai dispatch new 4 " + core.getX() + " " + core.getY() + " " + core.getZ() + " Alpha");
        game.command("/sporemind bind Alpha");
        assertTrue(within(14000, true, () -> plan(alpha) == WarStrategyAction.CALAMITY), "plan " + plan(alpha));
        assertTrue(within(20, true, () -> HiveWorldData.get(game.level()).getManagedWombId(alpha) != null), "the calamity's womb");
    }
}
