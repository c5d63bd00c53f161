package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.network.PacketDistributor;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.AiProviderServer;

/** B: what Dev's mind girl does when told by voice or by the monitor, her farm work, and bedtime (with AI09). */
class MindGirlBehaviourJobsTest {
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

    @Test
    void spokenOrdersSwitchTheActiveMindGirlsBehaviour() {
        HumanoidMindEntity girl = MindLifecycleJobsTest.girl(game, 3, 3);
        game.chat("原地待命！", 1);
        assertEquals(MindPrimaryBehavior.STANDBY, girl.getPrimaryBehavior());
        assertTrue(girl.isSitting());
        game.chat("我们今天去种地吧", 1);
        assertEquals(MindPrimaryBehavior.STANDBY, girl.getPrimaryBehavior(), "a phrase inside a sentence is chat");
        game.chat("Follow me", 1);
        assertEquals(MindPrimaryBehavior.FOLLOW, girl.getPrimaryBehavior());
        assertFalse(girl.isSitting());
        game.chat("收割。", 1);
        assertEquals(MindPrimaryBehavior.HARVEST, girl.getPrimaryBehavior());
        assertEquals(girl.m_20183_(), girl.getFarmWorkArea().anchor());
        assertEquals(HiveConfig.MIND_GIRL_FARM_RADIUS.get(), girl.getFarmWorkArea().radius());
        girl.m_146870_();
    }

    @Test
    void plantingMindGirlSowsHerSeedsOnFarmland() {
        HumanoidMindEntity girl = MindLifecycleJobsTest.girl(game, 30.5, 30.5);
        CropBlock wheat = (CropBlock) Blocks.WHEAT;
        BlockPos farmland = new BlockPos(31, 63, 30);
        game.command("/setblock 31 63 30 minecraft:farmland");
        girl.getMindInventory().m_6836_(0, new ItemStack(Items.WHEAT_SEEDS, 5));
        game.chat("种地", 1);
        game.tick(60);
        BlockState crop = game.level().m_8055_(farmland.m_7494_());
        assertTrue(crop.m_60713_(wheat), crop.toString());
        assertEquals(4, girl.getMindInventory().m_8020_(0).m_41613_());

        game.level().m_7731_(farmland.m_7494_(), wheat.m_52289_(7), 3);
        game.chat("收割", 1);
        game.tick(60);
        assertEquals(wheat.m_52289_(0), game.level().m_8055_(farmland.m_7494_()), "harvested, one seed kept to replant");
        girl.m_146870_();
    }

    @Test
    void monitorRecallsTheMindGirlAndSetsHerCombatMode() {
        HumanoidMindEntity girl = MindLifecycleJobsTest.girl(game, 120, 120);
        game.player().receivedMessages().clear();
        PacketDistributor.sendToServer(new Sporeai.RecallMindGirlPayload(MindIdentityManager.peekMindId(girl).toString()));
        game.tick(2);
        assertTrue(game.received().contains("我回来了"), game.received());
        assertTrue(girl.m_20270_(game.player()) < 4.0F, "she stands next to Dev");
        PacketDistributor.sendToServer(new Sporeai.ChangeCombatModePayload(girl.m_19879_(), 2));
        game.tick(2);
        assertEquals(2, girl.getCombatMode());
        girl.m_146870_();
    }

    /** B03 and AI09: she lies down in a free bed beside her sleeping player and says goodnight on her own. */
    @Test
    void mindGirlSleepsBesideHerSleepingPlayerAndSaysGoodnight() throws Exception {
        AiProviderServer ai = AiProviderServer.start();
        HiveConfig.AI_API_URL.set(ai.url());
        HiveConfig.AI_MODEL.set("standin-global");
        BedBlock bed = new BedBlock(BlockBehaviour.Properties.m_284310_());
        BlockPos playerBed = new BlockPos(40, 64, 40);
        BlockPos freeBed = new BlockPos(43, 64, 40);
        game.level().m_7731_(playerBed, bed.m_49966_(), 3);
        game.level().m_7731_(freeBed, bed.m_49966_(), 3);
        HumanoidMindEntity girl = MindLifecycleJobsTest.girl(game, 47.5, 40.5);
        game.player().m_5802_(playerBed);
        game.player().receivedMessages().clear();
        try {
            for (int i = 0; i < 200 && !girl.m_5803_(); i++) {
                game.tick(1);
            }
            assertEquals(freeBed, girl.m_21257_().orElse(null), "she takes the free bed, not his");
            MindChatJobsTest.await(game, () -> !game.received().isEmpty());
            String prompt = ai.requests().get(0).body().toString();
            assertTrue(prompt.contains("【陪睡事件】") && prompt.contains("X=43 Y=64 Z=40"), prompt);
        } finally {
            game.player().m_5796_();
            girl.m_146870_();
            game.level().m_7731_(playerBed, Blocks.f_50016_.m_49966_(), 3);
            game.level().m_7731_(freeBed, Blocks.f_50016_.m_49966_(), 3);
            HiveConfig.AI_API_URL.set("");
            HiveConfig.AI_MODEL.set("");
            ai.stop();
        }
    }
}
