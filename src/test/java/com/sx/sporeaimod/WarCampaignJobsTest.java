package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** E: the war between two minds' cores and armies as the server runs it. */
class WarCampaignJobsTest {
    private static TestGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(3);
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static MultiMindWorldData state() {
        return MultiMindWorldData.get(game.level());
    }

    /** A declares war on B the way a declaration commits it. */
    private static WarCampaignRecord declareWar(UUID a, UUID b) {
        long now = game.level().m_46467_();
        WarCampaignService.Result prepared = WarCampaignService.declare(state().getRelation(a, b),
                state().getWarCampaign(a, b), a, b, game.player().m_20148_(), now, false, false,
                MindConflictTuning.fromConfig(), WarTuning.fromConfig());
        return state().applyWarDeclarationTransaction(a, b, prepared, WarTuning.fromConfig(), now).campaign();
    }

    private static Mob core(UUID mind, int x, int z) {
        return HiveBrain.INSTANCE.summonMindWithId(game.level(), new BlockPos(x, 64, z), mind);
    }

    @Test
    void armyCensusFollowsUnitsJoiningChangingAndDying() {
        UUID mind = UUID.randomUUID();
        UUID other = UUID.randomUUID();
        MindArmyCensusData census = MindArmyCensusData.get(game.level());
        Mob unit = MindConflictJobsTest.unit(game, mind, 50, -50);
        Mob second = MindConflictJobsTest.unit(game, mind, 52, -50);
        assertEquals(2, census.knownCount(mind));
        MindAffiliationManager.clearAffiliation(second);
        MindAffiliationManager.markDeployed(second, other);
        assertEquals(1, census.knownCount(mind));
        assertEquals(1, census.knownCount(other));
        unit.m_6469_(new DamageSource("generic"), 1000.0F);
        game.tick(25);
        assertEquals(0, census.knownCount(mind), "a killed unit leaves the census");
    }

    @Test
    void unitsSpotEnemyCoresOfTheirWar() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        core(a, -80, -80);
        Mob enemyCore = core(b, -80, -60);
        assertNotNull(declareWar(a, b));
        MindConflictJobsTest.unit(game, a, -80, -70);
        game.tick(45);
        WarObservationRecord seen = state().getWarObservations().stream()
                .filter(observation -> observation.observerMindId().equals(a)).findFirst().orElse(null);
        assertNotNull(seen);
        assertEquals(b, seen.subjectMindId());
        assertEquals(enemyCore.m_20183_().m_121878_(), seen.packedPosition());
    }

    @Test
    void theatreDecidesStrategiesAndEndsTheWarWhenASideDiesForGood() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        core(a, 80, 80);
        core(b, 80, 130);
        HiveWorldData hive = HiveWorldData.get(game.level());
        hive.setMindInfectionPoints(a, 5000);
        hive.setMindInfectionPoints(b, 5000);
        WarCampaignRecord campaign = declareWar(a, b);
        assertNotNull(campaign);
        HiveConfig.ENABLE_WAR_AI_STRATEGY.set(false);
        try {
            game.tick(60);
        } finally {
            HiveConfig.ENABLE_WAR_AI_STRATEGY.set(true);
        }
        UUID campaignId = WarStrategyFactRules.campaignIdFor(a, b);
        assertNotNull(state().getWarStrategyPlan(campaignId, a));
        assertNotNull(state().getWarStrategyPlan(campaignId, b));
        WarFrontRecord front = state().getWarFronts().stream()
                .filter(f -> java.util.Set.of(a, b).equals(java.util.Set.of(f.firstMindId(), f.secondMindId())))
                .findFirst().orElseThrow();

        // A detachment on that front loses a tagged unit: the casualty is charged once.
        UUID detachmentId = UUID.randomUUID();
        state().putWarDetachment(new WarDetachmentRecord(detachmentId, a, campaignId, front.frontId(),
                java.util.List.of(), front.firstMindId().equals(a) ? front.firstNodeId() : front.secondNodeId(), null,
                WarDetachmentOrder.HOLD, 3, 3, WarDetachmentState.MATERIALIZED, game.level().m_46467_(), 0L));
        Mob soldier = MindLifecycleJobsTest.spawn(game, "spore:knight", 84, 84);
        MindAffiliationManager.markDeployed(soldier, a);
        soldier.getPersistentData().m_128362_("spore_ai_war_detachment", detachmentId);
        soldier.m_6469_(new DamageSource("generic"), 1000.0F);
        assertEquals(2, state().getWarDetachments().stream()
                .filter(d -> d.detachmentId().equals(detachmentId)).findFirst().orElseThrow().strength());
        assertTrue(!soldier.getPersistentData().m_128441_("spore_ai_war_detachment"));

        hive.markMindPermanentlyDead(b);
        game.tick(20);
        assertNull(state().getWarCampaign(a, b));
    }

    @Test
    void attackersWalkHomeWhenTheEnemyCoreFallsIntoRecovery() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        Mob home = core(a, -100, 100);
        Mob target = core(b, -100, 140);
        declareWar(a, b);
        Mob raider = MindConflictJobsTest.unit(game, a, -100, 135);
        Mob far = MindConflictJobsTest.unit(game, a, -100, 40);
        // The core dies; the mixin at Proto.die reports the tracked core's destruction.
        target.m_6074_();
        assertTrue(WarRepatriationRuntime.isReturning(raider));
        assertTrue(!WarRepatriationRuntime.isReturning(far), "only units inside the safe radius retreat");
        double before = raider.m_20280_(home);
        game.tick(60);
        assertTrue(raider.m_20280_(home) < before, "the raider walks home");
    }
}
