package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.function.Consumer;

import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.eventbus.api.EventPriority;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** D: what the units of two minds do to each other turns into their relation, and war into engagement (D01-D06), and how much such a unit may hurt a mind girl (B05). */
class MindConflictJobsTest {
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

    /** A Spore unit deployed by the mind, standing at x, z. */
    static Mob unit(TestGame game, UUID mind, double x, double z) {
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

    @Test
    void unitActsAgainstAnotherMindEscalateTheirRelation() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        Mob attacker = unit(game, a, 0, -30);
        HumanoidMindEntity girl = Sporeai.MIND_GIRL.get().m_20615_(game.level());
        MindIdentityManager.setMindId(girl, b);
        girl.m_7678_(2, 64, -30, 0, 0);
        game.level().m_7967_(girl);
        // Another mod cancels the targeting; the conflict hook still hears of it.
        Consumer<LivingChangeTargetEvent> veto = event -> {
            if (event.getEntity() == attacker) event.setCanceled(true);
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, LivingChangeTargetEvent.class, veto);
        try {
            attacker.m_6710_(girl);
        } finally {
            MinecraftForge.EVENT_BUS.unregister(veto);
        }
        assertNull(attacker.m_5448_());
        assertEquals(18.0D, relation(a, b).tension(), 1.0E-6);
        assertEquals(MindRelationState.NEUTRAL, relation(a, b).state());
        assertTrue(remembers(a, b, MindRelationEvent.Type.MIND_GIRL_ATTACK));

        Mob core = MindLifecycleJobsTest.spawn(game, "spore:proto", 4, -30);
        MindIdentityManager.setMindId(core, b);
        core.m_6469_(new DamageSource("mob", attacker), 1.0F);
        assertEquals(MindRelationState.UNEASY, relation(a, b).state());
        Mob defender = unit(game, b, 6, -30);
        defender.m_6469_(new DamageSource("mob", attacker), 1000.0F);
        assertEquals(MindRelationState.UNEASY, relation(a, b).state());
        assertEquals(18.0D + 22.0D + 6.0D + 10.0D, relation(a, b).tension(), 1.0E-6, "girl, core hit, unit hit and kill");
        core.m_6469_(new DamageSource("mob", attacker), 1000.0F);
        assertEquals(MindRelationState.CONFLICT, relation(a, b).state());
        assertTrue(remembers(a, b, MindRelationEvent.Type.CORE_DESTROYED));
    }

    @Test
    void foreignUnitNearACoreIsReportedAsIntrusion() {
        UUID owner = UUID.randomUUID();
        UUID foreign = UUID.randomUUID();
        // A brain remnant the owner's Proto left behind marks its core.
        MultiMindWorldData.get(game.level()).recordLineage("minecraft:overworld", new BlockPos(60, 64, 60), owner, 0, true);
        unit(game, foreign, 70, 60);
        game.tick(200);
        assertTrue(remembers(foreign, owner, MindRelationEvent.Type.INTRUSION));
        assertEquals(1.5D, relation(foreign, owner).tension(), 1.0E-6);
    }

    @Test
    void unitsOfMindsAtWarEngageAndAKillFeedsTheKiller() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        UUID neutral = UUID.randomUUID();
        HiveWorldData hive = HiveWorldData.get(game.level());
        hive.registerMind(a, "A");
        hive.setMindInfectionPoints(a, 10);
        MultiMindWorldData.get(game.level()).beginConflict(a, b, game.level().m_46467_());
        Mob attacker = unit(game, a, -60, 0);
        Mob bystander = unit(game, neutral, -66, 0);
        Mob enemy = unit(game, b, -70, 0);
        game.tick(40);
        assertEquals(enemy, attacker.m_5448_(), "the unit of the mind at war is chosen, not the neutral one");

        bystander.m_6469_(new DamageSource("mob", attacker), 1000.0F);
        game.tick(2);
        assertEquals(10, hive.getMindInfectionPoints(a), "a neutral mind's unit is no conflict kill");
        // The attacker walks up to the weakened enemy and strikes it down.
        enemy.m_21153_(2.0F);
        for (int i = 0; i < 200 && enemy.m_6084_(); i++) game.tick(1);
        assertFalse(enemy.m_6084_(), "the attacker killed the enemy unit");
        game.tick(2);
        assertEquals(10 + HiveConfig.CONFLICT_KILL_NUTRIENTS.get(), hive.getMindInfectionPoints(a));
    }

    /**
     * D05 and D06: a Spore unit's own target selector takes a unit of a mind in conflict with its
     * own, but no neutral one; a scent of a mind summons its wave into that mind.
     */
    @Test
    void nativeSelectorsTakeRivalUnitsAndScentWavesJoinTheScentsMind() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        MultiMindWorldData.get(game.level()).beginConflict(a, b, game.level().m_46467_());
        Infected own = (Infected) unit(game, a, 0, 90);
        Mob rival = unit(game, b, 4, 90);
        Mob neutral = unit(game, UUID.randomUUID(), -4, 90);
        assertTrue(own.TARGET_SELECTOR.test(rival));
        assertFalse(own.TARGET_SELECTOR.test(neutral));

        assertEquals(2, scentWave(a, 30.0, 90.0));
    }

    /** A scent of the mind at x, z draws its wave at a golem; returns how many of the mind's infected were born there. */
    private static int scentWave(UUID mind, double x, double z) {
        Entity scent = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore", "scent")).m_20615_(game.level());
        scent.m_6034_(x, 64.0, z);
        MindAffiliationManager.markLineage(scent, mind);
        game.level().m_7967_(scent);
        golem(game, x + 4.0, z);
        game.tick(21);
        assertTrue(scent.m_213877_(), "the scent drew its wave");
        return game.level().m_6443_(Infected.class, scent.m_20191_().m_82400_(2.0),
                unit -> mind.equals(MindAffiliationManager.getAffiliatedMindId(unit))).size();
    }

    /** D06: while the scent's mind is at war (declared by chat), its wave stops at the side's unit cap. */
    @Test
    void aScentWaveOfAMindAtWarStopsAtTheUnitCap() {
        UUID own = MindIdentityManager.resolveActiveMind(game.player());
        game.command("/sporeai summon_proto");
        game.command("/sporemind rename Foe");
        game.command("/sporemind bind " + MindIdentityManager.shortId(own));
        game.chat("declare war on Foe", 2);
        game.chat("confirm war", 2);
        assertTrue(MultiMindWorldData.get(game.level()).getAllWarCampaigns().stream().anyMatch(c -> c.opponentOf(own) != null));
        int cap = HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.get();
        HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.set(2);
        try {
            unit(game, own, 52, 150);
            assertEquals(1, scentWave(own, 62.0, 150.0), "the second of the wave would pass the cap");
        } finally {
            HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.set(cap);
        }
    }

    /** B05: a unit of a mind in conflict hurts the other mind's girl, but a heavy hit is capped. */
    @Test
    void aConflictingUnitsHeavyHitOnAMindGirlIsCapped() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        MultiMindWorldData.get(game.level()).beginConflict(a, b, game.level().m_46467_());
        HumanoidMindEntity girl = Sporeai.MIND_GIRL.get().m_20615_(game.level());
        MindIdentityManager.setMindId(girl, b);
        girl.m_7678_(0, 64, 120, 0, 0);
        game.level().m_7967_(girl);
        Mob unit = unit(game, a, 1, 120);
        unit.m_21051_(Attributes.f_22281_).m_22100_(30.0D);
        game.tick(1);
        float before = girl.m_21223_();
        unit.m_6710_(girl);
        for (int i = 0; i < 40 && girl.m_21223_() >= before; i++) game.tick(1);
        float loss = before - girl.m_21223_();
        assertTrue(loss > 0.0F, "the hostile unit's hit lands");
        double bound = 30.0D * HiveConfig.MIND_GIRL_SPORE_DAMAGE_MULTIPLIER.get()
                + girl.m_21233_() * HiveConfig.MIND_GIRL_SPORE_DIRECT_DAMAGE_CAP.get();
        assertTrue(bound < 30.0D && loss <= bound + 1.0E-3, "a loss of " + loss + " is capped at " + bound);
    }
}
