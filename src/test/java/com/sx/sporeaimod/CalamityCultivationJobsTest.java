package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** W01 (managed womb lease) and the womb billing W02 rests on, through the running game. */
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
}
