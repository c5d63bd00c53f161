package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.Harbinger.Spore.Core.Sentities;
import com.Harbinger.Spore.Sentities.Organoids.Proto;
import com.Harbinger.Spore.Sentities.Organoids.Womb;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.AiProviderServer;

/** W01 (managed womb lease), W02 (womb growth billed) and W03/AI11 (approved native cultivation), through the running game. */
class CalamityCultivationJobsTest {
    private static TestGame game;
    private static UUID mind;
    private static HiveWorldData hive;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
        mind = MindIdentityManager.resolveActiveMind(game.player());
        hive = HiveWorldData.get(game.level());
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static Mob spawn(String path) {
        Mob mob = (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore", path)).m_20615_(game.level());
        mob.m_6034_(4.5, 64.0, 4.5);
        return mob;
    }

    @Test
    void raisedWombHoldsTheLeaseUntilItIsDestroyed() {
        hive.setMindInfectionPoints(mind, 5000);
        hive.setCalamityCooldownUntil(mind, 0L);
        int base = HiveConfig.COST_CALAMITY_BASE.get();
        CalamityDeploymentService.Runtime.Result raised =
                HivemindAIController.executeWishCalamity(game.player(), "spore:howitzer", false, false);
        assertTrue(raised.success());
        assertEquals("spore:reconstructor", raised.unitId());
        Mob womb = raised.unit();
        assertEquals(womb.m_20148_(), hive.getManagedWombId(mind));
        assertEquals(mind, MindAffiliationManager.getAffiliatedMindId(womb));
        assertEquals(5000 - base, hive.getMindInfectionPoints(mind));
        assertTrue(hive.getCalamityCooldownUntil(mind) > game.level().m_46467_());
        HiveWorldData saved = HiveWorldData.load(hive.m_7176_(new CompoundTag()));
        assertEquals(womb.m_20148_(), saved.getManagedWombId(mind), "the lease is saved with the world");
        assertEquals(hive.getCalamityCooldownUntil(mind), saved.getCalamityCooldownUntil(mind));
        hive.setCalamityCooldownUntil(mind, 0L);
        assertFalse(HivemindAIController.executeWishCalamity(game.player(), "spore:howitzer", false, false).success(),
                "one womb per mind");
        assertEquals(5000 - base, hive.getMindInfectionPoints(mind));

        CompoundTag wombData = womb.m_20240_(new CompoundTag());
        womb.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        game.tick(1);
        assertEquals(womb.m_20148_(), hive.getManagedWombId(mind), "an unloaded womb keeps its lease");

        Mob reloaded = spawn("reconstructor");
        reloaded.m_20258_(wombData);
        assertTrue(game.level().m_7967_(reloaded));
        reloaded.m_6074_();
        game.tick(25);
        assertNull(hive.getManagedWombId(mind), "a killed womb releases the lease");

        Mob fromDisk = spawn("reconstructor");
        fromDisk.getPersistentData().m_128379_("SporeAIManagedCalamityWomb", true);
        fromDisk.getPersistentData().m_128362_("SporeAIManagedWombMind", mind);
        assertTrue(game.level().m_7967_(fromDisk));
        assertEquals(fromDisk.m_20148_(), hive.getManagedWombId(mind), "a marked womb joining claims the lease");
        Mob stale = spawn("reconstructor");
        stale.getPersistentData().m_128379_("SporeAIManagedCalamityWomb", true);
        stale.getPersistentData().m_128362_("SporeAIManagedWombMind", mind);
        assertTrue(game.level().m_7967_(stale));
        stale.m_146870_();
        game.tick(1);
        assertEquals(fromDisk.m_20148_(), hive.getManagedWombId(mind), "another womb cannot release the lease");
        fromDisk.m_146870_();
        game.tick(1);
    }

    /** W03's gate as SporeProtoCultivationMixin enters it; the approval itself needs the Spore Proto's signal. */
    @Test
    void nativeWombOfATrackedCoreNeedsAnApprovalAndAWildOneDoesNot() {
        Mob proto = (Mob) MindIdentityManager.findMindEntity(game.level().m_7654_(), mind);
        hive.setMindInfectionPoints(mind, 5000);
        hive.setCalamityCooldownUntil(mind, 0L);
        assertFalse(CalamityCultivationRuntime.canStartNative(proto));
        Mob womb = spawn("reconstructor");
        assertFalse(CalamityCultivationRuntime.insertNative(proto, game.level(), womb));
        assertTrue(womb.m_213877_(), "an unapproved womb is discarded");
        assertEquals(5000, hive.getMindInfectionPoints(mind));

        Mob wild = spawn("proto");
        Mob wildWomb = spawn("reconstructor");
        assertTrue(CalamityCultivationRuntime.canStartNative(wild));
        assertTrue(CalamityCultivationRuntime.insertNative(wild, game.level(), wildWomb));
        assertFalse(CalamityCultivationRuntime.isManagedWomb(wildWomb));
        wildWomb.m_146870_();
        game.tick(1);
    }

    @Test
    void managedWombGrowthAndBirthAreBilledToItsMind() {
        UUID other = UUID.randomUUID();
        hive.registerMind(other, "other");
        hive.setMindInfectionPoints(mind, 5000);
        hive.setCalamityCooldownUntil(mind, 0L);
        assertFalse(CalamityCultivationRuntime.insertManaged(game.level(), mind, spawn("sieger"), DeploymentPurpose.PERSONAL),
                "only a reconstructor becomes a womb");
        Mob foreign = spawn("reconstructor");
        MindAffiliationManager.markLineage(foreign, other);
        assertFalse(CalamityCultivationRuntime.insertManaged(game.level(), mind, foreign, DeploymentPurpose.PERSONAL));
        assertEquals(5000, hive.getMindInfectionPoints(mind));

        Mob womb = spawn("reconstructor");
        assertTrue(CalamityCultivationRuntime.insertManaged(game.level(), mind, womb, DeploymentPurpose.PERSONAL));
        int price = HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get();
        int left = hive.getMindInfectionPoints(mind);
        int[] written = {0};
        assertTrue(CalamityCultivationRuntime.tryGrowManaged(womb, 20, () -> written[0] = 20));
        assertEquals(20, written[0]);
        assertEquals(left - 20 * price, hive.getMindInfectionPoints(mind));
        assertEquals(20, womb.getPersistentData().m_128451_("SporeAIManagedWombPaidBiomass"));

        hive.setMindInfectionPoints(mind, price * 3);
        assertFalse(CalamityCultivationRuntime.tryGrowManaged(womb, 30, () -> written[0] = 30), "10 biomass unaffordable");
        assertEquals(20, written[0]);
        assertEquals(price * 3, hive.getMindInfectionPoints(mind));
        hive.setMindInfectionPoints(mind, price - 1);
        assertFalse(CalamityCultivationRuntime.canGrowManaged(womb));
        boolean[] advanced = {false};
        CalamityCultivationRuntime.advanceManagedClock(womb, () -> advanced[0] = true);
        assertFalse(advanced[0], "the growth clock freezes while the mind cannot pay");

        hive.setMindInfectionPoints(mind, 1000);
        Mob rival = spawn("sieger");
        MindAffiliationManager.markLineage(rival, other);
        assertFalse(CalamityCultivationRuntime.insertChild(womb, rival, 25));
        assertEquals(1000, hive.getMindInfectionPoints(mind));
        Mob child = spawn("howitzer");
        assertTrue(CalamityCultivationRuntime.insertChild(womb, child, 25));
        assertEquals(1000 - 5 * price, hive.getMindInfectionPoints(mind));
        assertEquals(mind, MindAffiliationManager.getAffiliatedMindId(child));

        MindAffiliationManager.clearAffiliation(womb);
        MindAffiliationManager.markLineage(womb, other);
        hive.setMindInfectionPoints(mind, 1000);
        assertFalse(CalamityCultivationRuntime.tryGrowManaged(womb, 40, () -> written[0] = 40),
                "a womb taken by another mind no longer grows on this budget");
        assertEquals(1000, hive.getMindInfectionPoints(mind));
        womb.m_146870_();
        child.m_146870_();
        game.tick(1);
    }

    /** Dev's active mind in a started game, with plenty of nutrients and no calamity cooldown. */
    private static UUID richMind(TestGame game) {
        game.tick(2);
        UUID mind = MindIdentityManager.resolveActiveMind(game.player());
        HiveWorldData.get(game.level()).setMindInfectionPoints(mind, 100000);
        HiveWorldData.get(game.level()).setCalamityCooldownUntil(mind, 0L);
        return mind;
    }

    /** W02: a managed womb grows (and assimilates infected) on its mind's nutrients and bears a child of its mind. */
    @Test
    void managedWombGrowsOnItsMindsBudgetAndBearsAChildOfTheMind() {
        try (TestGame game = TestGame.start()) {
            UUID mind = richMind(game);
            HiveWorldData hive = HiveWorldData.get(game.level());
            Womb womb = (Womb) HivemindAIController.executeWishCalamity(game.player(), "spore:howitzer", false, false).unit();
            int price = HiveConfig.CALAMITY_NUTRIENT_PER_BIOMASS.get();
            int start = hive.getMindInfectionPoints(mind);
            game.tick(Womb.GROWTH_STEPS * 4);
            assertEquals(4, womb.getBiomass());
            assertEquals(start - 4 * price, hive.getMindInfectionPoints(mind), "each biomass is paid for");

            Mob fed = (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore", "knight")).m_20615_(game.level());
            fed.m_6034_(womb.m_20185_(), womb.m_20186_(), womb.m_20189_());
            game.level().m_7967_(fed);
            game.tick(Womb.GROWTH_STEPS);
            assertTrue(fed.m_213877_(), "the infected beside it was assimilated");
            assertEquals(5 + Womb.ASSIMILATE_BIOMASS, womb.getBiomass());

            hive.setMindInfectionPoints(mind, 0);
            game.tick(Womb.GROWTH_STEPS * 3);
            assertEquals(5 + Womb.ASSIMILATE_BIOMASS, womb.getBiomass(), "no growth the mind cannot pay");

            hive.setMindInfectionPoints(mind, 100000);
            for (int i = 0; i < Womb.FULL * Womb.GROWTH_STEPS && !womb.m_213877_(); i++) game.tick(1);
            assertTrue(womb.m_213877_(), "the full womb gave birth");
            assertEquals(1, game.level().m_6443_(Mob.class, womb.m_20191_().m_82400_(2.0), m -> m.m_6084_()
                    && Sentities.CALAMITIES.contains(BuiltInRegistries.f_256780_.m_7981_(m.m_6095_()).m_135815_())
                    && mind.equals(MindAffiliationManager.getAffiliatedMindId(m))).size(), "a calamity of the mind");
            game.tick(1);
            assertNull(hive.getManagedWombId(mind));
        }
    }

    /** W03 and AI11: a tracked Proto under attack signals for a calamity; once the mind's model approves, a managed womb rises. */
    @Test
    void aSignallingProtoRaisesAManagedWombOnceTheModelApproves() throws Exception {
        AiProviderServer ai = AiProviderServer.start();
        HiveConfig.AI_API_URL.set(ai.url());
        HiveConfig.AI_MODEL.set("standin-global");
        try (TestGame game = TestGame.start()) {
            UUID mind = richMind(game);
            HiveWorldData hive = HiveWorldData.get(game.level());
            Proto proto = (Proto) MindIdentityManager.findMindEntity(game.level().m_7654_(), mind);
            IronGolem golem = MindConflictJobsTest.golem(game, proto.m_20185_() + 6, proto.m_20189_());
            proto.m_6469_(new DamageSource("mob", golem), 1.0F);
            assertTrue(proto.getSignal().active());
            for (int i = 0; i < 400 && hive.getManagedWombId(mind) == null; i++) {
                game.tick(1);
                Thread.sleep(5);
            }
            Entity womb = game.level().m_8791_(hive.getManagedWombId(mind));
            assertTrue(womb instanceof Womb && mind.equals(MindAffiliationManager.getAffiliatedMindId(womb)));
            assertTrue(hive.getMindInfectionPoints(mind) < 100000, "the startup is paid");
            assertFalse(proto.getSignal().active(), "the signal is answered");
        } finally {
            HiveConfig.AI_API_URL.set("");
            HiveConfig.AI_MODEL.set("");
            ai.stop();
        }
    }
}
