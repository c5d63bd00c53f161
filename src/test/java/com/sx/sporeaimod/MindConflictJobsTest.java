package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import com.Harbinger.Spore.Sentities.Utility.ScentEntity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** What the units of two minds do to each other turns into their relation, and war into engagement, and how much such a unit may hurt a mind girl.
 * Alpha (Dev's mind) declares war on Beta by chat and sends a landing at Beta's core; the rest follows over ticks.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MindConflictJobsTest {
    private static TestGame game;
    private static UUID alpha;
    private static UUID beta;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(3);
        alpha = WarCampaignJobsTest.declaredWar(game);
        beta = MindIdentityManager.findMindByQuery(game.host.server(), "Beta");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** A Spore unit deployed by the mind, standing at x, z. */
    private static Mob unit(TestGame game, UUID mind, double x, double z) {
        Mob unit = MindLifecycleJobsTest.spawn(game, "spore:knight", x, z);
        MindAffiliationManager.markDeployed(unit, mind);
        return unit;
    }

    /** An iron golem standing at x, z: a living non-Spore mob. */
    static IronGolem golem(TestGame game, double x, double z) {
        IronGolem golem = EntityType.f_20460_.m_20615_(game.level());
        golem.m_6034_(x, 64.0, z);
        game.level().m_7967_(golem);
        return golem;
    }

    private static MindRelationRecord relation(UUID a, UUID b) {
        return MultiMindWorldData.get(game.level()).getRelation(a, b);
    }

    private static boolean remembers(UUID a, UUID b, MindRelationEvent.Type type) {
        return relation(a, b).majorEvents().stream().anyMatch(event -> type.name().equals(event.reason()));
    }

    /**
     * Alpha's units land beside Beta's core, are reported as intruders there, strike the
     * core and destroy it; each act is written into the two minds' relation.
     */
    @Test
    @Order(1)
    void raidersIntrudeAndDestroyTheRivalCoreAndTheirActsEnterTheRelation() {
        double tension = relation(alpha, beta).tension();
        WarCampaignJobsTest.dispatch(game, alpha, WarCampaignJobsTest.core(game, beta), "Beta", 2);
        for (int i = 0; i < 400 && WarCampaignJobsTest.core(game, beta) != null; i++) game.tick(1);
        assertNull(WarCampaignJobsTest.core(game, beta), "the raiders destroyed Beta's core");
        for (MindRelationEvent.Type type : List.of(MindRelationEvent.Type.INTRUSION, MindRelationEvent.Type.CORE_ATTACK,
                MindRelationEvent.Type.CORE_DESTROYED)) {
            assertTrue(remembers(alpha, beta, type), type.name());
        }
        assertTrue(relation(alpha, beta).tension() > tension);
        assertEquals(MindRelationState.CONFLICT, relation(alpha, beta).state());
    }

    /**
     * Beta's defenders and Alpha's raiders pick each other as targets by their own
     * selectors; the first unit killed by a unit of the other side feeds the killer's mind.
     */
    @Test
    @Order(2)
    void unitsOfMindsAtWarTakeEachOtherAndAKillFeedsTheKiller() {
        HiveWorldData hive = HiveWorldData.get(game.level());
        List<UUID> killer = new java.util.ArrayList<>();
        Consumer<LivingDeathEvent> kills = event -> {
            UUID victim = MindAffiliationManager.getAffiliatedMindId(event.getEntity());
            UUID by = event.getSource().m_7639_() == null ? null : MindAffiliationManager.getAffiliatedMindId(event.getSource().m_7639_());
            if (killer.isEmpty() && victim != null && by != null && !victim.equals(by)
                    && !MindIdentityManager.isMindEntity(event.getEntity())) killer.add(by);
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, kills);
        boolean alphaTakesBeta = false;
        boolean betaTakesAlpha = false;
        try {
            for (int i = 0; i < 1500 && killer.isEmpty(); i++) {
                game.tick(1);
                alphaTakesBeta |= targets(alpha, beta);
                betaTakesAlpha |= targets(beta, alpha);
            }
        } finally {
            MinecraftForge.EVENT_BUS.unregister(kills);
        }
        assertTrue(alphaTakesBeta && betaTakesAlpha, "each side's units took the other's");
        assertEquals(1, killer.size(), "a unit fell to the other side");
        int before = hive.getMindInfectionPoints(killer.get(0));
        game.tick(1);
        assertEquals(before + HiveConfig.CONFLICT_KILL_NUTRIENTS.get(), hive.getMindInfectionPoints(killer.get(0)));
    }

    /** Whether a living unit of the mind has a unit of the other as its target. */
    private static boolean targets(UUID mind, UUID other) {
        return WarCampaignJobsTest.units(game, mind).stream().anyMatch(unit -> unit.m_5448_() != null
                && !MindIdentityManager.isMindEntity(unit.m_5448_())
                && other.equals(MindAffiliationManager.getAffiliatedMindId(unit.m_5448_())));
    }

    /** The second player of that name is killed by the units about him: the scent his death leaves (Spore's infection). */
    private static Entity scentOfKilled(String name) {
        ServerPlayer victim = game.host.player(name);
        for (int i = 0; i < 1200 && victim.m_6084_(); i++) game.tick(1);
        assertFalse(victim.m_6084_(), name + " was killed");
        return game.level().m_6443_(ScentEntity.class, victim.m_20191_().m_82400_(1.0), scent -> true).get(0);
    }

    /** A golem steps near the scent, which draws its wave at it; returns how many infected of the mind the wave brought. */
    private static int wave(Entity scent, UUID mind) {
        AABB at = scent.m_20191_().m_82400_(2.0);
        List<Infected> before = game.level().m_6443_(Infected.class, at, unit -> true);
        golem(game, scent.m_20185_() + 4.0, scent.m_20189_());
        for (int i = 0; i < 21 && !scent.m_213877_(); i++) game.tick(1);
        assertTrue(scent.m_213877_(), "the scent drew its wave");
        return game.level().m_6443_(Infected.class, at, unit -> !before.contains(unit)
                && mind.equals(MindAffiliationManager.getAffiliatedMindId(unit))).size();
    }

    /** Ann hits a core of Dev's new mind; the unit it sends kills her, and the scent she leaves brings its wave into that mind. */
    @Test
    void theScentOfAPlayerKilledByAMindsUnitSummonsItsWaveIntoThatMind() {
        game.command("/tp Dev 30 64 90");
        game.command("/sporeai summon_proto");
        UUID mind = MindIdentityManager.resolveActiveMind(game.player());
        game.command("/tp Dev 0 64 0");
        game.console("login Ann");
        game.command("/tp Ann 30 64 93");
        game.console("as Ann attack spore:proto");
        Entity scent = scentOfKilled("Ann");
        assertEquals(mind, MindAffiliationManager.getAffiliatedMindId(scent));
        assertEquals(2, wave(scent, mind));
    }

    /** While the scent's mind is at war (declared by chat), its wave stops at the side's unit cap. */
    @Test
    void aScentWaveOfAMindAtWarStopsAtTheUnitCap() {
        UUID own = MindIdentityManager.resolveActiveMind(game.player());
        game.command("/sporeai summon_proto");
        game.command("/sporemind rename Foe");
        game.command("/sporemind bind " + MindIdentityManager.shortId(own));
        game.chat("declare war on Foe", 2);
        game.chat("confirm war", 2);
        assertTrue(MultiMindWorldData.get(game.level()).getAllWarCampaigns().stream().anyMatch(c -> c.opponentOf(own) != null));
        game.console("login Bob");
        game.command("/tp Bob 62 64 150");
        unit(game, own, 63, 150);
        Entity scent = scentOfKilled("Bob");
        int cap = HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.get();
        HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.set(3);
        try {
            // Bob's killer and the infected Bob take two of the three places.
            assertEquals(1, wave(scent, own), "the second of the wave would pass the cap");
        } finally {
            HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.set(cap);
        }
    }

    /**
     * Alpha, at war with a mind raised into a mind girl, meets her with its units. While
     * another mod cancels their targeting of her, the conflict hook still hears of it; then a heavy
     * hit (a unit of that attack damage) lands, but capped.
     */
    @Test
    @Order(3)
    void aHostileUnitsHeavyHitOnAMindGirlIsCapped() {
        HumanoidMindEntity girl = MindGirls.raise(game, 0, 120);
        game.command("/sporemind rename Gamma");
        game.command("/sporemind bind Alpha");
        game.command("/sporeai hivepts 5000");
        game.chat("declare war on Gamma", 2);
        game.chat("confirm war", 2);
        UUID gamma = MindIdentityManager.peekMindId(girl);
        Consumer<LivingChangeTargetEvent> veto = event -> {
            if (event.getNewTarget() == girl) event.setCanceled(true);
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, LivingChangeTargetEvent.class, veto);
        try {
            // She walks up to Alpha's units, whose selectors take her.
            List<Mob> units = WarCampaignJobsTest.units(game, alpha);
            Mob unit = units.stream().filter(u -> u.m_5448_() == null).findFirst().orElse(units.get(0));
            unit.m_21051_(Attributes.f_22281_).m_22100_(30.0D);
            game.command("/tp " + girl.m_20148_() + " " + (unit.m_20185_() + 1) + " " + unit.m_20186_() + " " + unit.m_20189_());
            for (int i = 0; i < 300 && !remembers(alpha, gamma, MindRelationEvent.Type.MIND_GIRL_ATTACK); i++) game.tick(1);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(veto);
        }
        assertTrue(remembers(alpha, gamma, MindRelationEvent.Type.MIND_GIRL_ATTACK));
        assertTrue(WarCampaignJobsTest.units(game, alpha).stream().noneMatch(u -> u.m_5448_() == girl));
        float before = girl.m_21223_();
        for (int i = 0; i < 400 && girl.m_21223_() >= before; i++) game.tick(1);
        float loss = before - girl.m_21223_();
        assertTrue(loss > 0.0F, "the hostile unit's hit lands");
        double bound = 30.0D * HiveConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER.get()
                + girl.m_21233_() * HiveConfig.MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP.get();
        assertTrue(bound < 30.0D && loss <= bound + 1.0E-3, "a loss of " + loss + " is capped at " + bound);

        // Away from the units, a fall soon after (past her hurt frames) is not theirs: she loses all of it.
        game.command("/tp " + girl.m_20148_() + " " + (girl.m_20185_() + 40) + " " + girl.m_20186_() + " " + girl.m_20189_());
        game.tick(10);
        before = girl.m_21223_();
        girl.m_6469_(new DamageSource("fall"), 12.0F);
        game.tick(1);
        assertEquals(12.0F, before - girl.m_21223_(), 1.0E-3F, "a fall is not capped as the units' damage");
    }
}
