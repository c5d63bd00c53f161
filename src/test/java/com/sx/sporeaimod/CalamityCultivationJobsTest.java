/*
 * Drives calamity cultivation through a running test game and a local AI provider server. An
 * attacked tracked Proto raises a signal, the model approves, and the mind gets a managed womb
 * that it pays for. Setup points the AI config at the server, resolves the player's active mind
 * and shares that game across the tests that need no fresh world. Teardown clears the config
 * again. Tests that spend nutrients, restart or kill a womb start their own game instead, so they
 * do not disturb the shared one.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import com.Harbinger.Spore.Core.Sentities;
import com.Harbinger.Spore.Sentities.Organoids.Proto;
import com.Harbinger.Spore.Sentities.Organoids.Womb;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.AiProviderServer;

/** The managed womb lease, the billed womb growth and the cultivation approved by the provider stand-in, through the running game. */
class CalamityCultivationJobsTest {
    /**
     * These fields are shared by the tests that use the game started in start(). The tests that
     * open their own TestGame use local variables of the same names.
     */
    private static AiProviderServer ai;
    private static TestGame game;
    private static UUID mind;
    private static HiveWorldData hive;

    @BeforeAll
    static void start() throws Exception {
        ai = AiProviderServer.start();
        game = TestGame.start();
        HiveConfig.AI_API_URL.set(ai.url());
        HiveConfig.AI_MODEL.set("standin-global");
        // Two ticks let the player's active mind be set up before it is resolved.
        game.tick(2);
        mind = MindIdentityManager.resolveActiveMind(game.player());
        hive = HiveWorldData.get(game.level());
    }

    @AfterAll
    static void stop() {
        game.close();
        // The URL and model are reset, so later test classes do not reach the stopped server.
        HiveConfig.AI_API_URL.set("");
        HiveConfig.AI_MODEL.set("");
        ai.stop();
    }

    private static Mob spawn(String path) {
        return spawn(game, path);
    }

    /**
     * The registry lookup uses the spore namespace. Every mob built here gets the same coordinates
     * 4.5, 64.0, 4.5, and callers decide whether to add it to the level.
     */
    private static Mob spawn(TestGame game, String path) {
        Mob mob = (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore", path)).m_20615_(game.level());
        mob.m_6034_(4.5, 64.0, 4.5);
        return mob;
    }

    /**
     * The mind's tracked Proto is hit by an iron golem and signals for a calamity; the mind's model
     * (the provider stand-in) approves and a managed womb rises. The golem is sent away after.
     */
    private static Womb approvedWomb(TestGame game, UUID mind) {
        // The hive data is looked up from the game that was passed in, not from the shared field,
        // so this also works inside tests that start their own game.
        HiveWorldData hive = HiveWorldData.get(game.level());
        Proto proto = (Proto) MindIdentityManager.findMindEntity(game.level().m_7654_(), mind);
        // The golem is placed six blocks along x from the Proto, so its hit counts as a real
        // threat nearby.
        IronGolem golem = MindConflictJobsTest.golem(game, proto.m_20185_() + 6, proto.m_20189_());
        // Damage of 1.0 from the golem is enough to raise the signal checked on the next line.
        proto.m_6469_(new DamageSource("mob", golem), 1.0F);
        assertTrue(proto.getSignal().active());
        // The approval comes from the AI round trip, so the test waits until the lease shows a
        // managed womb id.
        MindChatJobsTest.await(game, () -> hive.getManagedWombId(mind) != null);
        // The golem is removed so it does not keep attacking and raising new signals.
        golem.m_146870_();
        assertFalse(proto.getSignal().active(), "the signal is answered");
        // The womb is fetched by its leased id, which proves the lease points at a live entity.
        return (Womb) game.level().m_8791_(hive.getManagedWombId(mind));
    }

    /** The approved womb is paid for and holds its mind's lease, through a restart, until it is destroyed. */
    @Test
    void approvedWombHoldsTheLeaseAcrossARestartUntilItIsDestroyed() {
        Path dir;
        UUID mind;
        UUID wombId;
        // The game directory is captured before close so the second block can restart the same
        // world.
        try (TestGame game = TestGame.start()) {
            mind = richMind(game);
            HiveWorldData hive = HiveWorldData.get(game.level());
            Womb womb = approvedWomb(game, mind);
            wombId = womb.m_20148_();
            assertEquals(mind, MindAffiliationManager.getAffiliatedMindId(womb));
            // Starting the womb costs exactly COST_CALAMITY_BASE from the 100000 set by richMind,
            // and a calamity cooldown begins.
            assertEquals(100000 - HiveConfig.COST_CALAMITY_BASE.get(), hive.getMindInfectionPoints(mind));
            assertTrue(hive.getCalamityCooldownUntil(mind) > game.level().m_46467_());
            // The cooldown is cleared so the second attack can only be held back by the existing
            // lease.
            hive.setCalamityCooldownUntil(mind, 0L);
            Proto proto = (Proto) MindIdentityManager.findMindEntity(game.level().m_7654_(), mind);
            proto.m_6469_(new DamageSource("mob", MindConflictJobsTest.golem(game, proto.m_20185_() + 6, proto.m_20189_())), 1.0F);
            MindChatJobsTest.await(game, () -> !proto.getSignal().active());
            // Even with the cooldown ready, the second signal clears without a new womb. Only one
            // womb exists within 128 blocks.
            assertEquals(1, game.level().m_6443_(Womb.class, womb.m_20191_().m_82400_(128.0), Womb::m_6084_).size(), "one womb per mind");
            assertEquals(wombId, hive.getManagedWombId(mind));
            dir = game.gameDir();
        }
        try (TestGame game = TestGame.restart(dir)) {
            game.tick(2);
            HiveWorldData hive = HiveWorldData.get(game.level());
            assertEquals(wombId, hive.getManagedWombId(mind), "the lease is saved with the world");
            Entity womb = game.level().m_8791_(wombId);
            // After the restart, the womb reloaded from disk still counts as managed.
            assertTrue(womb instanceof Womb && CalamityCultivationRuntime.isManagedWomb(womb), "the womb is back from disk");
            womb.m_6074_();
            // Twenty-five ticks give the runtime time to notice the dead womb and clear the lease.
            game.tick(25);
            assertNull(hive.getManagedWombId(mind), "a killed womb releases the lease");
        }
    }

    /** The cultivation gate as SporeProtoCultivationMixin enters it; the approval itself needs the Spore Proto's signal. */
    @Test
    void nativeWombOfATrackedCoreNeedsAnApprovalAndAWildOneDoesNot() {
        Mob proto = (Mob) MindIdentityManager.findMindEntity(game.level().m_7654_(), mind);
        // The shared mind gets 5000 points and no cooldown, so only the missing approval can block
        // it.
        hive.setMindInfectionPoints(mind, 5000);
        hive.setCalamityCooldownUntil(mind, 0L);
        assertFalse(CalamityCultivationRuntime.canStartNative(proto));
        Mob womb = spawn("reconstructor");
        // Insertion is refused, the unapproved womb is discarded, and no points are charged.
        assertFalse(CalamityCultivationRuntime.insertNative(proto, game.level(), womb));
        assertTrue(womb.m_213877_(), "an unapproved womb is discarded");
        assertEquals(5000, hive.getMindInfectionPoints(mind));

        // A Proto spawned here belongs to no mind. It may start cultivation natively without
        // approval, and its womb is not managed.
        Mob wild = spawn("proto");
        Mob wildWomb = spawn("reconstructor");
        assertTrue(CalamityCultivationRuntime.canStartNative(wild));
        assertTrue(CalamityCultivationRuntime.insertNative(wild, game.level(), wildWomb));
        assertFalse(CalamityCultivationRuntime.isManagedWomb(wildWomb));
        // The wild womb is removed and one tick runs, so the shared level is left as it was.
        wildWomb.m_146870_();
        game.tick(1);
    }

    /** The rules on an approved womb: other minds' units are refused, growth is all-or-nothing, a taken womb stops. */
    @Test
    void managedWombGrowthAndBirthAreBilledToItsMind() {
        try (TestGame game = TestGame.start()) {
            UUID mind = richMind(game);
            HiveWorldData hive = HiveWorldData.get(game.level());
            Womb womb = approvedWomb(game, mind);
            UUID other = UUID.randomUUID();
            hive.registerMind(other, "other");
            hive.setMindInfectionPoints(mind, 5000);
            // A sieger is refused because only a reconstructor can become a womb.
            assertFalse(CalamityCultivationRuntime.insertManaged(game.level(), mind, spawn(game, "sieger"), DeploymentPurpose.PERSONAL),
                    "only a reconstructor becomes a womb");
            Mob foreign = spawn(game, "reconstructor");
            // A reconstructor with another mind's lineage is refused, and no points are taken.
            MindAffiliationManager.markLineage(foreign, other);
            assertFalse(CalamityCultivationRuntime.insertManaged(game.level(), mind, foreign, DeploymentPurpose.PERSONAL));
            assertEquals(5000, hive.getMindInfectionPoints(mind));

            int price = HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get();
            // The biomass already paid for is read from the womb's persistent data. All growth
            // below is priced above it.
            int paid = womb.getPersistentData().m_128451_("SporeAIManagedWombPaidBiomass");
            hive.setMindInfectionPoints(mind, price * 3);
            int[] written = {paid};
            // Growing 4 biomass costs 4 × price, which is more than the 3 × price held. So the
            // writer never runs and nothing is charged.
            assertFalse(CalamityCultivationRuntime.tryGrowManaged(womb, paid + 4, () -> written[0] = paid + 4), "4 biomass unaffordable");
            assertEquals(paid, written[0]);
            assertEquals(price * 3, hive.getMindInfectionPoints(mind));

            hive.setMindInfectionPoints(mind, 1000);
            Mob rival = spawn(game, "sieger");
            MindAffiliationManager.markLineage(rival, other);
            // A child of another mind's lineage cannot be put into this mind's womb.
            assertFalse(CalamityCultivationRuntime.insertChild(womb, rival, paid + 5));
            assertEquals(1000, hive.getMindInfectionPoints(mind));
            Mob child = spawn(game, "howitzer");
            assertTrue(CalamityCultivationRuntime.insertChild(womb, child, paid + 5));
            // Birth at paid + 5 bills the 5 unpaid biomass, so 1000 − 5 × price remains. The child
            // joins the womb's mind.
            assertEquals(1000 - 5 * price, hive.getMindInfectionPoints(mind), "the unpaid rest of the biomass is billed at birth");
            assertEquals(mind, MindAffiliationManager.getAffiliatedMindId(child));

            MindAffiliationManager.clearAffiliation(womb);
            // The womb's affiliation is moved to the other mind. Growth is then refused and the
            // original mind's 1000 points are untouched.
            MindAffiliationManager.markLineage(womb, other);
            hive.setMindInfectionPoints(mind, 1000);
            assertFalse(CalamityCultivationRuntime.tryGrowManaged(womb, paid + 1, () -> written[0] = paid + 1),
                    "a womb taken by another mind no longer grows on this budget");
            assertEquals(1000, hive.getMindInfectionPoints(mind));
        }
    }

    /** Dev's active mind in a started game, with plenty of nutrients and no calamity cooldown. */
    private static UUID richMind(TestGame game) {
        // Two ticks let the active mind resolve. It then gets 100000 points and no cooldown,
        // enough for several approvals and growth steps.
        game.tick(2);
        UUID mind = MindIdentityManager.resolveActiveMind(game.player());
        HiveWorldData.get(game.level()).setMindInfectionPoints(mind, 100000);
        HiveWorldData.get(game.level()).setCalamityCooldownUntil(mind, 0L);
        return mind;
    }

    /** A managed womb grows (and assimilates infected) on its mind's nutrients and bears a child of its mind. */
    @Test
    void managedWombGrowsOnItsMindsBudgetAndBearsAChildOfTheMind() {
        try (TestGame game = TestGame.start()) {
            UUID mind = richMind(game);
            HiveWorldData hive = HiveWorldData.get(game.level());
            Womb womb = approvedWomb(game, mind);
            int price = HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get();
            int start = hive.getMindInfectionPoints(mind);
            // Each GROWTH_STEPS ticks add one biomass, and each biomass is charged one price.
            game.tick(Womb.GROWTH_STEPS * 4);
            assertEquals(4, womb.getBiomass());
            assertEquals(start - 4 * price, hive.getMindInfectionPoints(mind), "each biomass is paid for");

            Mob fed = (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore", "knight")).m_20615_(game.level());
            fed.m_6034_(womb.m_20185_(), womb.m_20186_(), womb.m_20189_());
            // The knight is kept still so it stays within reach of the womb for assimilation.
            fed.m_21557_(true); // stays beside it instead of chasing whatever it sees first
            game.level().m_7967_(fed);
            // One more growth period adds the fifth biomass and assimilates the knight. This gives
            // 5 + ASSIMILATE_BIOMASS.
            game.tick(Womb.GROWTH_STEPS);
            assertTrue(fed.m_213877_(), "the infected beside it was assimilated");
            assertEquals(5 + Womb.ASSIMILATE_BIOMASS, womb.getBiomass());

            // With a zero balance, three growth periods add nothing.
            hive.setMindInfectionPoints(mind, 0);
            game.tick(Womb.GROWTH_STEPS * 3);
            assertEquals(5 + Womb.ASSIMILATE_BIOMASS, womb.getBiomass(), "no growth the mind cannot pay");

            hive.setMindInfectionPoints(mind, 100000);
            // Ticks run at most FULL × GROWTH_STEPS times and stop as soon as the womb is gone, so
            // a womb that never fills cannot hang the test.
            for (int i = 0; i < Womb.FULL * Womb.GROWTH_STEPS && !womb.m_213877_(); i++) game.tick(1);
            assertTrue(womb.m_213877_(), "the full womb gave birth");
            // Exactly one live calamity of this mind must stand within two blocks of the womb.
            assertEquals(1, game.level().m_6443_(Mob.class, womb.m_20191_().m_82400_(2.0), m -> m.m_6084_()
                    && Sentities.CALAMITIES.contains(BuiltInRegistries.f_256780_.m_7981_(m.m_6095_()).m_135815_())
                    && mind.equals(MindAffiliationManager.getAffiliatedMindId(m))).size(), "a calamity of the mind");
            // The lease is released one tick after birth.
            game.tick(1);
            assertNull(hive.getManagedWombId(mind));
        }
    }
}
