package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The war between two minds' cores and armies as the server runs it, in one world: Alpha (Dev's
 * mind) declares war on Beta by chat and sends a paid landing at Beta's core; the rest follows over ticks.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WarCampaignJobsTest {
    private static TestGame game;
    private static UUID alpha;
    private static UUID beta;
    private static List<Mob> raiders;
    private static BlockPos betaHome;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(3);
        alpha = declaredWar(game);
        beta = MindIdentityManager.findMindByQuery(game.host.server(), "Beta");
        betaHome = core(game, beta).blockPosition();
    }

    /** Dev's mind, renamed Alpha, declares war by chat on Beta, a mind summoned 40 blocks away; returns Alpha. */
    static UUID declaredWar(TestGame game) {
        UUID own = MindIdentityManager.resolveActiveMind(game.player());
        game.command("/sporemind rename Alpha");
        game.command("/tp Dev 0 64 40");
        game.command("/sporeai summon_proto");
        game.command("/sporemind rename Beta");
        game.command("/sporemind bind Alpha");
        game.command("/sporeai hivepts 5000");
        game.chat("declare war on Beta", 2);
        game.chat("confirm war", 2);
        return own;
    }

    /** The active mind's (Alpha's) dispatch of n new units at the target (named by the query), once they have landed. */
    static List<Mob> dispatch(TestGame game, UUID alpha, Entity target, String query, int n) {
        BlockPos core = target.blockPosition();
        String reply = game.command("/sporeai dispatch new " + n + " " + core.getX() + " " + core.getY() + " " + core.getZ()
                + " " + query);
        assertTrue(reply.contains("已派遣 " + n + " 个单位"), reply);
        List<Mob> landed = List.of();
        for (int i = 0; i < 200 && landed.size() < n; i++) {
            game.tick(1);
            landed = units(game, alpha).stream().filter(u -> u.getPersistentData().m_128403_("spore_ai_core_raid_member")).toList();
        }
        assertEquals(n, landed.size(), "the units landed");
        return landed;
    }

    /** Dev places a Mind War Node (/give, then use on the ground at x z) for the active mind; returns the node's id. */
    static UUID node(TestGame game, int x, int z) {
        game.command("/give Dev spore_ai:mind_war_node");
        game.hold(WarTheaterRegistration.MIND_WAR_NODE_ITEM.get());
        game.console("use " + x + " 63 " + z);
        game.tick(1);
        return ((MindWarNodeBlockEntity) game.level().m_7702_(new BlockPos(x, 64, z))).nodeId().orElseThrow();
    }

    static Entity core(TestGame game, UUID mind) {
        return MindIdentityManager.findMindEntity(game.host.server(), mind);
    }

    /** The living units of the mind. */
    static List<Mob> units(TestGame game, UUID mind) {
        return game.level().m_6443_(Mob.class, game.player().m_20191_().m_82400_(300.0), mob -> mob.m_6084_()
                && !MindIdentityManager.isMindEntity(mob) && mind.equals(MindAffiliationManager.getAffiliatedMindId(mob)));
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static MultiMindWorldData state() {
        return MultiMindWorldData.get(game.level());
    }

    /** The landed units are counted in Alpha's army and report Beta's core. */
    @Test
    @Order(1)
    void landedUnitsJoinTheCensusAndSpotTheEnemyCore() {
        MindArmyCensusData census = MindArmyCensusData.get(game.level());
        int before = census.knownCount(alpha);
        raiders = dispatch(game, alpha, core(game, beta), "Beta", 2);
        assertEquals(before + 2, census.knownCount(alpha));
        WarObservationRecord seen = null;
        for (int i = 0; i < 60 && seen == null; i++) {
            game.tick(1);
            seen = state().getWarObservations().stream().filter(o -> o.observerMindId().equals(alpha)).findFirst().orElse(null);
        }
        assertNotNull(seen);
        assertEquals(beta, seen.subjectMindId());
        assertEquals(core(game, beta).blockPosition().m_121878_(), seen.packedPosition());
    }

    /**
     * The raiders bring Beta's core down, then walk home while it recovers, once nothing they
     * would fight is near (Dev leaves, Beta's defenders are killed).
     */
    @Test
    @Order(2)
    void raidersWalkHomeWhenTheEnemyCoreFalls() {
        for (int i = 0; i < 400 && core(game, beta) != null; i++) game.tick(1);
        assertNull(core(game, beta), "the raiders killed Beta's core");
        List<Mob> alive = raiders.stream().filter(Mob::m_6084_).toList();
        assertTrue(!alive.isEmpty() && alive.stream().allMatch(WarRepatriationRuntime::isReturning));
        game.command("/tp Dev 0 64 -100");
        units(game, beta).forEach(defender -> game.command("/kill " + defender.m_20148_()));
        Entity home = core(game, alpha);
        double[] before = alive.stream().mapToDouble(raider -> raider.m_20280_(home)).toArray();
        game.tick(60);
        assertTrue(java.util.stream.IntStream.range(0, before.length).anyMatch(i -> alive.get(i).m_20280_(home) < before[i]),
                "a raider walks home");
        game.command("/tp Dev 0 64 40");
    }

    /**
     * Each side's theatre decided a plan and materialised a detachment, whose
     * units fight; a fallen unit of a detachment is charged to it, and the census keeps to the living.
     */
    @Test
    @Order(3)
    void theatreMaterialisesDetachmentsWhoseFallenAreCharged() {
        UUID campaign = WarStrategyFactRules.campaignIdFor(alpha, beta);
        for (int i = 0; i < 1200 && (state().getWarStrategyPlan(campaign, alpha) == null
                || state().getWarStrategyPlan(campaign, beta) == null); i++) game.tick(1);
        assertNotNull(state().getWarStrategyPlan(campaign, alpha));
        assertNotNull(state().getWarStrategyPlan(campaign, beta));
        List<Mob> soldiers = List.of();
        for (int i = 0; i < 400 && soldiers.isEmpty(); i++) {
            game.tick(1);
            soldiers = units(game, beta).stream().filter(u -> u.getPersistentData().m_128403_("spore_ai_war_detachment")).toList();
        }
        assertTrue(!soldiers.isEmpty(), "Beta's detachment materialised");
        UUID detachmentId = soldiers.get(0).getPersistentData().m_128342_("spore_ai_war_detachment");
        Mob fallen = null;
        for (int i = 0; i < 1500 && fallen == null; i++) {
            game.tick(1);
            fallen = soldiers.stream().filter(Mob::m_21224_).findFirst().orElse(null);
        }
        assertNotNull(fallen, "a soldier of Beta fell in the fight");
        WarDetachmentRecord detachment = state().getWarDetachments().stream()
                .filter(d -> d.detachmentId().equals(detachmentId)).findFirst().orElseThrow();
        long dead = soldiers.stream().filter(Mob::m_21224_).count();
        assertEquals(detachment.maxStrength() - dead, detachment.strength());
        game.tick(25);
        MindArmyCensusData census = MindArmyCensusData.get(game.level());
        assertEquals(units(game, beta).size(), census.knownCount(beta), "the fallen left the census");
    }

    /** Beta's core killed three times dies for good, and the war ends with it. */
    @Test
    @Order(4)
    void theWarEndsWhenASideDiesForGood() {
        HiveWorldData hive = HiveWorldData.get(game.level());
        BlockPos last = betaHome;
        while (!hive.isPermanentlyDead(beta)) {
            Entity core = null;
            for (int i = 0; i < 1200 && (core = core(game, beta)) == null && !hive.isPermanentlyDead(beta); i++) {
                // Remnants the dead core left keep it in the native recovery: Dev breaks one, and it respawns.
                if (hive.isNativeRecoveryActive(beta)) {
                    state().findLineageNear("minecraft:overworld", last, 8).stream().filter(r -> beta.equals(r.mindId()))
                            .findFirst().map(MultiMindWorldData.LineageRecord::pos)
                            .ifPresent(p -> game.console("break " + p.m_123341_() + " " + p.m_123342_() + " " + p.m_123343_()));
                }
                game.tick(1);
            }
            if (core == null) break;
            last = core.blockPosition();
            core.m_6074_();
            game.tick(20);
        }
        assertTrue(hive.isPermanentlyDead(beta), "deaths " + hive.getDeathCount(beta) + " respawn at " + hive.getRespawnAt(beta)
                + " now " + game.level().m_46467_() + " native " + hive.isNativeRecoveryActive(beta));
        assertNull(state().getWarCampaign(alpha, beta));
    }

    /** After a restart the census baseline is rebuilt from the saved region files. */
    @Test
    @Order(5)
    void armyCensusBaselineIsRebuiltFromTheSavedWorld() {
        // Dev fell to alpha's units: the scent he left carries alpha's mind but is no unit, and
        // the saved world's read counts every owned entity.
        game.command("/kill @e[type=spore:scent]");
        int alive = units(game, alpha).size();
        assertTrue(alive > 0);
        Path dir = game.gameDir();
        game.close();
        game = TestGame.restart(dir);
        MindArmyCensusData census = MindArmyCensusData.get(game.level());
        assertTrue(!census.complete(), "no baseline before the saved world was read");
        // The region files are indexed off the server thread, then read a chunk a tick.
        for (int i = 0; i < 2000 && !MindArmyBaselineRuntime.finished(game.host.server()); i++) game.tick(1);
        assertTrue(MindArmyBaselineRuntime.finished(game.host.server()));
        assertTrue(census.complete(), "the baseline was installed");
        assertEquals(alive, census.knownCount(alpha));
    }
}
