/*
 * Runs one shared game and steers Dev's mind girl through chat orders, console commands and
 * network payloads, then asserts her behaviour, inventory, humanization progress and bed. Each
 * test raises its own girl at separate coordinates so one test's body does not stand in another's
 * way. The bedtime test points the AI settings at a local provider server it starts, reads the
 * request she sends to it, and resets the settings in a finally block.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.stream.IntStream;

import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.network.PacketDistributor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.AiProviderServer;

/** What Dev's mind girl does when told by voice or by the monitor, her farm work, a fight (the crisis of her humanization) and bedtime (with her own goodnight). */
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
        // An order phrase inside a longer sentence is treated as chat, so she stays on standby.
        assertEquals(MindPrimaryBehavior.STANDBY, girl.getPrimaryBehavior(), "a phrase inside a sentence is chat");
        game.chat("Follow me", 1);
        assertEquals(MindPrimaryBehavior.FOLLOW, girl.getPrimaryBehavior());
        assertFalse(girl.isSitting());
        game.chat("收割。", 1);
        assertEquals(MindPrimaryBehavior.HARVEST, girl.getPrimaryBehavior());
        // The harvest order anchors her farm area at her current block with the configured radius.
        assertEquals(girl.m_20183_(), girl.getFarmWorkArea().anchor());
        assertEquals(HiveConfig.MIND_GIRL_FARM_RADIUS.get(), girl.getFarmWorkArea().radius());
        girl.m_146870_();
    }

    @Test
    void plantingMindGirlSowsHerSeedsOnFarmland() {
        HumanoidMindEntity girl = MindLifecycleJobsTest.girl(game, 30.5, 30.5);
        CropBlock wheat = (CropBlock) Blocks.WHEAT;
        // The farmland lies one block beside her, with its surface at y 63 and the crop going in
        // above it.
        BlockPos farmland = new BlockPos(31, 63, 30);
        game.command("/setblock 31 63 30 minecraft:farmland");
        putInHerBag(game, girl, "minecraft:wheat_seeds", 5);
        game.chat("种地", 1);
        game.tick(60);
        BlockState crop = game.level().m_8055_(farmland.m_7494_());
        assertTrue(crop.m_60713_(wheat), crop.toString());
        // Slot 0 now holds 4 of the 5 seeds, so exactly one was planted.
        assertEquals(4, girl.getMindInventory().m_8020_(0).m_41613_());

        // The planted wheat is set to age 7 so the harvest order finds a ripe crop.
        game.level().m_7731_(farmland.m_7494_(), wheat.m_52289_(7), 3);
        game.chat("收割", 1);
        game.tick(60);
        // Age 0 at the same spot shows she harvested it and replanted one seed.
        assertEquals(wheat.m_52289_(0), game.level().m_8055_(farmland.m_7494_()), "harvested, one seed kept to replant");
        assertTrue(IntStream.range(0, girl.getMindInventory().m_6643_())
                .anyMatch(i -> girl.getMindInventory().m_8020_(i).m_150930_(Items.WHEAT)), "the wheat is in her bag");
        girl.m_146870_();
    }

    /** After a restart she follows Dev on foot for 46 blocks; their shared walking counts toward her companionship. */
    @Test
    void followingDevOnFootCountsAsSharedWalking() {
        // Only the mind id is kept, since the restart replaces entity objects; her body is fetched
        // again afterwards.
        UUID mind = MindIdentityManager.peekMindId(MindLifecycleJobsTest.girl(game, -60.5, 80.5));
        game.console("restart");
        game.tick(2);
        HumanoidMindEntity girl = MindGirls.body(game, mind);
        game.chat("Follow me", 1);
        // Dev moves in twelve 4-block hops from -58 to -14 with 20 ticks each, giving her time to
        // walk after him; the bound of 30 leaves room for distance she lags behind.
        for (int x = -58; x <= -14; x += 4) {
            game.command("/tp Dev " + x + ".5 64 80.5");
            game.tick(20);
        }
        double walked = HiveWorldData.get(game.level()).getHumanizationProgress(mind).travel();
        assertTrue(walked > 30.0D, "walked " + walked);
        girl.m_146870_();
    }

    /** Dev is given the items, opens her inventory beside her and shift-clicks them into her bag. */
    static void putInHerBag(TestGame game, HumanoidMindEntity girl, String item, int count) {
        game.command("/give Dev " + item + " " + count);
        // Dev stands 2 blocks from her so the interact reaches her; the tick lets her menu open
        // before menuSlot looks up where the given item sits.
        game.command("/tp Dev " + girl.m_20185_() + " 64 " + (girl.m_20189_() + 2));
        game.console("interact " + girl.m_20148_());
        game.tick(1);
        game.console("menu " + game.menuSlot(BuiltInRegistries.ITEM.m_7745_(new ResourceLocation(item))) + " shift");
        // Escape closes her menu so later console and client commands start without it.
        game.client("key ESCAPE");
    }

    @Test
    void monitorRecallsTheMindGirlAndSetsHerCombatMode() {
        HumanoidMindEntity girl = MindLifecycleJobsTest.girl(game, 120, 120);
        // Cleared so the reply check sees only messages sent after the recall.
        game.player().receivedMessages().clear();
        // The recall payload carries the mind id as a string, while the combat mode payload
        // carries her entity id and a mode number.
        PacketDistributor.sendToServer(new Sporeai.RecallMindGirlPayload(MindIdentityManager.peekMindId(girl).toString()));
        game.tick(2);
        assertTrue(game.received().contains("我回来了"), game.received());
        assertTrue(girl.m_20270_(game.player()) < 4.0F, "she stands next to Dev");
        PacketDistributor.sendToServer(new Sporeai.ChangeCombatModePayload(girl.m_19879_(), 2));
        game.tick(2);
        assertEquals(2, girl.getCombatMode());
        girl.m_146870_();
    }

    /** A protective kill of her attacker is the crisis of her humanization. */
    @Test
    void protectiveKillOfTheAttackerCountsAsHumanizationCrisis() {
        HumanoidMindEntity body = MindLifecycleJobsTest.girl(game, 0, 40);
        UUID mind = MindIdentityManager.peekMindId(body);
        game.command("/tp Dev 2 64 40");
        // She picks a fight (aggressive, as the monitor sets it); the zombie turns on her and Dev kills it.
        PacketDistributor.sendToServer(new Sporeai.ChangeCombatModePayload(body.m_19879_(), 3));
        game.command("/summon minecraft:zombie 1 64 44");
        Entity zombie = game.nearest("minecraft:zombie");
        // Waits up to 200 ticks for the zombie to turn on her, as the assertion below expects.
        for (int i = 0; i < 200 && body.m_21188_() != zombie; i++) {
            game.tick(1);
        }
        assertEquals(zombie, body.m_21188_(), "the zombie turned on her");
        // The 1000 damage makes Dev's hit a sure kill of the attacker.
        game.attack(zombie, 1000.0);
        game.tick(2);
        HiveWorldData hive = HiveWorldData.get(game.level());
        assertTrue(hive.getHumanizationProgress(mind).crisis());
        // The crisis moves her body stage to ADAPTING.
        assertEquals(MindBodyStage.ADAPTING, hive.getBodyStage(mind));
    }

    /** She lies down in a free bed beside her sleeping player and says goodnight on her own. */
    @Test
    void mindGirlSleepsBesideHerSleepingPlayerAndSaysGoodnight() throws Exception {
        // Her goodnight line is generated through the AI provider, so the URL and model point at
        // the server started here.
        AiProviderServer ai = AiProviderServer.start();
        HiveConfig.AI_API_URL.set(ai.url());
        HiveConfig.AI_MODEL.set("standin-global");
        HumanoidMindEntity girl = MindLifecycleJobsTest.girl(game, 47.5, 40.5);
        game.command("/tp Dev 40.5 64 38.5");
        game.command("/give Dev minecraft:red_bed 2");
        // The bed is held again before each use, so both placements get a bed: one at 40, 63, 40
        // for Dev and one at 43, 63, 40 for her; the third use lays Dev in his.
        game.hold(Items.RED_BED);
        game.console("use 40 63 40");
        game.hold(Items.RED_BED);
        game.console("use 43 63 40");
        game.console("use 40 64 40");
        assertTrue(game.player().m_5803_(), "Dev lies in his bed");
        game.player().receivedMessages().clear();
        try {
            for (int i = 0; i < 200 && !girl.m_5803_(); i++) {
                game.tick(1);
            }
            // 43, 64, 41 belongs to the second bed, so she chose the free one rather than Dev's.
            assertEquals(new BlockPos(43, 64, 41), girl.m_21257_().orElse(null), "she takes the free bed, not his");
            MindChatJobsTest.await(game, () -> !game.received().isEmpty());
            // The first request sent to the provider must carry the bed event tag and her bed's
            // coordinates.
            String prompt = ai.requests().get(0).body().toString();
            assertTrue(prompt.contains("【陪睡事件】") && prompt.contains("X=43 Y=64 Z=41"), prompt);
        } finally {
            // The finally block runs even when an assertion fails, so the AI settings are emptied
            // and the provider server stopped before any later test.
            game.player().m_5796_();
            girl.m_146870_();
            HiveConfig.AI_API_URL.set("");
            HiveConfig.AI_MODEL.set("");
            ai.stop();
        }
    }
}
