package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllContent;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;

import java.nio.file.Files;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Her inventory, behaviour, humanization and appearance, the monitor's recall and the HUD, for one mind girl. */
class MindGirlScreensJobsTest {
    private static TestGame game;
    private static UUID mind;
    private static HumanoidMindEntity girl;

    /** Dev's initial mind raised into a girl by the ritual (Dev, who talked to it first, is its favoured player), bonded. */
    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
        mind = MindIdentityManager.resolveActiveMind(game.player());
        Mob proto = (Mob) MindIdentityManager.findMindEntity(game.host.server(), mind);
        girl = MindGirls.raise(game, proto, proto.m_20185_(), proto.m_20189_());
        game.command("/sporeai affection 200");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @AfterEach
    void closeScreens() {
        for (int i = 0; i < 3; i++) {
            game.client("key ESCAPE");
        }
    }

    /** Right-clicking her opens her inventory; a Mind Storage Module on the cursor unlocks a page to turn to, still there when reopened. */
    @Test
    void inventoryScreenUnlocksAndTurnsPages() {
        openInventory();
        game.client("click 扩容");
        game.tick(2);
        assertTrue(game.client("screen").contains("请先把心智存储模块拿在光标上"));
        game.command("/give Dev spore_ai:mind_storage_module");
        // Dev reads the module's slot off the screen and takes it on the cursor.
        Matcher module = Pattern.compile("\n  (\\d+): 心智存储模块 x1\n").matcher(game.client("screen"));
        assertTrue(module.find());
        game.console("menu " + module.group(1));
        game.tick(1);
        assertTrue(game.client("screen").contains("Carried: 心智存储模块 x1"));
        game.client("click 扩容");
        game.tick(2);
        String screen = game.client("screen");
        assertTrue(screen.contains("扩容成功") && screen.contains("1/2 页"), screen);
        assertTrue(game.player().f_36096_.m_142621_().m_41619_(), "the module is used up");
        game.client("click ›");
        game.tick(2);
        assertTrue(game.client("screen").contains("2/2 页"));
        game.client("key ESCAPE");
        openInventory();
        screen = game.client("screen");
        assertTrue(screen.contains("1/2 页") && screen.contains("[Button] ›\n"), screen);
    }

    /** U shows her, a newly hatched girl of Dev's active mind, in human form on the status panel. */
    @Test
    void statusPanelShowsTheHatchedGirlInHumanForm() {
        game.client("key key.spore_ai.mind_monitor");
        game.tick(2);
        String hud = game.client("screen");
        game.client("key key.spore_ai.mind_monitor");
        assertTrue(hud.contains("心智娘 坐标："), hud);
    }

    /** The behaviour panel sets her primary behaviour and combat mode and returns to her inventory. */
    @Test
    void behaviourPanelSetsPrimaryBehaviourAndCombatMode() {
        openInventory();
        int combat = girl.getCombatMode();
        game.client("click 心智娘行为");
        game.client("click 跟随");
        game.client("click 战斗模式");
        game.tick(2);
        assertEquals(MindPrimaryBehavior.FOLLOW, girl.getPrimaryBehavior());
        assertEquals((combat + 1) % 4, girl.getCombatMode());
        game.client("click 返回");
        assertTrue(game.client("screen").contains("(MindGirlScreen)"));
    }

    /** A crank given to her with the hive totem shows up as working; stopping frees the direction, Start runs it reversed. */
    @Test
    void behaviourPanelStopsAndRestartsTheCrankReversed() {
        placeGirlAhead(2);
        BlockPos crank = new BlockPos(8, 64, 6);
        game.level().m_7731_(crank, AllContent.HAND_CRANK.get().m_49966_(), 3);
        game.player().m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Sporeai.HIVE_TOTEM.get()));
        game.console("use 8 64 6");
        game.player().m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        openInventory();
        game.client("click 心智娘行为");
        game.client("click 摇动曲柄");
        game.tick(2);
        String screen = game.client("screen");
        assertTrue(screen.contains("状态：工作中") && screen.contains("主曲柄：8, 64, 6")
                && screen.contains("[PanelButton] 方向：正转 (inactive)"), screen);
        game.client("click 停止");
        game.tick(2);
        game.client("click 方向：正转");
        game.client("click 开始");
        game.tick(2);
        assertTrue(MindCrankTaskService.task(mind).backwards());
        assertEquals(crank, MindCrankTaskService.task(mind).crankPos());
        assertTrue(game.client("screen").contains("方向：反转 (inactive)"), "locked while working");
        game.client("click 停止");
        game.tick(2);
    }

    /** The humanization panel (the container is closed first) counts a conversation. */
    @Test
    void humanizationPanelCountsAConversation() {
        openInventory();
        game.client("click 人形化");
        game.tick(2);
        String screen = game.client("screen");
        assertTrue(screen.contains("(MindHumanizationScreen)") && screen.contains("交流：0 / 2"), screen);
        assertTrue(game.player().f_36096_ == game.player().f_36095_, "her container is closed");
        game.tick(20);
        game.client("click 交谈");
        game.tick(2);
        screen = game.client("screen");
        assertTrue(screen.contains("她认真听完了你的话。") && screen.contains("交流：1 / 2"), screen);
    }

    /**
     * F8 aimed at her picks her as the target, not a unit Dev stands inside; the chosen legacy model
     * is kept for her alone.
     */
    @Test
    void appearanceKeySavesAModelForTheMindGirlAimedAt() throws Exception {
        Files.createDirectories(OpenModelClient.ROOT.resolve("ui_model"));
        placeGirlAhead(2);
        game.command("/summon spore:delusioner 6.5 64 6.5");
        game.client("key key.spore_ai.appearance");
        game.nearest("spore:delusioner").m_146870_();
        String screen = game.client("screen");
        assertTrue(screen.contains("目标：" + MindAppearanceSelections.name(girl)), screen);
        game.client("click 刷新");
        game.client("click ui_model（旧模型）");
        game.client("click 应用到当前目标");
        assertEquals("ui_model", MindAppearanceSelections.selected(girl.m_20148_()));
        assertFalse(OpenModelClient.selected().equals("ui_model"), "the default keeps its model");
        game.client("click 恢复跟随默认设置");
        assertFalse(MindAppearanceSelections.hasOverride(girl.m_20148_()));
    }

    /** The monitor's recall button brings her to Dev. */
    @Test
    void monitorRecallsTheMindGirl() {
        placeGirlAhead(40);
        game.client("key key.spore_ai.select_mind");
        game.tick(2);
        for (int i = 0; i < 4 && !SporeaiClient.ClientData.viewedMind().mindUuid().equals(mind.toString()); i++) {
            game.client("click 下一个");
        }
        game.player().receivedMessages().clear();
        String click = game.client("click 召回心智娘");
        game.tick(2);
        assertTrue(girl.m_20270_(game.player()) < 4.0F, click + game.received() + game.client("screen"));
    }

    /** She stands the given distance in front of Dev, who looks along +z. */
    private static void placeGirlAhead(double distance) {
        game.player().m_6021_(6.5, 64, 6.5);
        girl.m_6021_(6.5, 64, 6.5 + distance);
        game.tick(1);
    }

    private static void openInventory() {
        placeGirlAhead(2);
        game.console("interact spore_ai:mind_girl");
        game.tick(2);
        assertTrue(game.client("screen").contains("(MindGirlScreen)"));
    }
}
