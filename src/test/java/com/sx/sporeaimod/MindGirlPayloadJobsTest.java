/*
 * Drives a running game through the mind girl's panels from start to finish. Each test raises a
 * girl next to Dev with girl(), opens her inventory with open() and presses labels with click().
 * It then checks both the server state (behaviour, crank task, body stage, inventory pages, drive
 * binding) and the client's screen text. One TestGame is started in start() and closed in stop(),
 * so girls and blocks from earlier tests stay in the world. The last test calls the services
 * directly, including upgrade(), to check each refusal result.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.simibubi.create.AllContent;
import com.simibubi.create.content.kinetics.crank.HandCrankBlock;
import com.sx.sporeaimod.behavior.MindPrimaryBehavior;
import com.sx.sporeaimod.behavior.MindPrimaryBehaviorService;
import com.sx.sporeaimod.compat.create.CreateMindKineticsRegistration;
import com.sx.sporeaimod.compat.create.MindResonanceDriveBlock;
import com.sx.sporeaimod.compat.create.MindResonanceDriveBlockEntity;
import com.sx.sporeaimod.inventory.MindGirlInventoryPayloads;
import com.sx.sporeaimod.inventory.MindGirlInventoryUpgradeService;
import com.sx.sporeaimod.kinetics.MindCrankBehaviorService;
import com.sx.sporeaimod.kinetics.MindCrankTaskService;
import com.sx.sporeaimod.kinetics.MindDriveBindingService;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mind girl's panels (behaviour, crank work, humanization, paged inventory), the Mind Resonance
 * Drive's binding screen, and the identity a tracking client learns of her.
 */
class MindGirlPayloadJobsTest {
    /**
     * Shared by every test and never reset between them, so each test raises its own girl instead
     * of using one left behind.
     */
    private static TestGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** A girl next to Dev in the given stage, Dev's active mind, favouring Dev with a protective bond. */
    private static HumanoidMindEntity girl(MindBodyStage stage) {
        // She is raised 1.5 blocks along x from Dev, close enough for the interact and click steps
        // that follow.
        HumanoidMindEntity girl = MindGirls.raise(game, game.player().m_20185_() + 1.5, game.player().m_20189_());
        UUID id = MindIdentityManager.peekMindId(girl);
        HiveWorldData hive = HiveWorldData.get(game.level());
        // The ritual leaves the initial form; the later stages come from the humanization.
        hive.setBodyStage(id, stage);
        game.command("/sporeai affection 200");
        // These 5000 points are why the humanization test ends at 4000: completing the ritual
        // spent 1000.
        hive.setMindInfectionPoints(id, 5000);
        game.tick(1);
        return girl;
    }

    /** Dev right-clicks her (her inventory opens), then presses the panel button; returns the screen. */
    private static String open(HumanoidMindEntity girl, String button) {
        // Interacting by her UUID opens her inventory screen; with a null button the caller stays
        // on that screen, which the inventory tests use to read the page count.
        game.console("interact " + girl.m_20148_());
        game.tick(1);
        if (button != null) {
            game.client("click " + button);
        }
        // Two ticks let the server's reply reach the client before the screen text is read.
        game.tick(2);
        return game.client("screen");
    }

    /**
     * Returns the click's own output followed by the screen text, so one assertion can match a
     * message from either.
     */
    private static String click(String label, int ticks) {
        String clicked = game.client("click " + label);
        game.tick(ticks);
        return clicked + game.client("screen");
    }

    @Test
    void behaviourPanelSwitchesThePrimaryBehaviourAndShowsTheFarmArea() {
        HumanoidMindEntity girl = girl(MindBodyStage.HUMANOID);
        assertTrue(open(girl, "心智娘行为").contains("心智娘行为"));
        String screen = click("种植", 2);
        assertEquals(MindPrimaryBehavior.PLANT, girl.getPrimaryBehavior());
        // Switching to PLANT anchors the farm area at her block position at that moment, with
        // radius 8 as the screen shows.
        BlockPos anchor = girl.m_20183_();
        assertEquals(anchor, girl.getFarmWorkArea().anchor());
        assertTrue(screen.contains("耕作中心：" + anchor.m_123341_() + ", " + anchor.m_123342_()) && screen.contains("耕作半径：8"), screen);
        screen = click("待命", 2);
        assertEquals(MindPrimaryBehavior.STANDBY, girl.getPrimaryBehavior());
        assertTrue(girl.isSitting() && screen.contains("原地坐下等待。"), screen);
        // A client tick before the server has answered keeps the new choice on the panel.
        standin.ClientHost.handleConsole("click 种植", System.out);
        // Only the client ticks here, with no server round trip, so the planting text must come
        // from the choice the client keeps locally.
        standin.ClientHost.tick();
        screen = game.client("screen");
        assertTrue(screen.contains("在耕作区域内用背包里的种子播种。"), screen);
    }

    @Test
    void crankPanelStartsAndStopsTheWorkgroupOfHandCranks() {
        HumanoidMindEntity girl = girl(MindBodyStage.HUMANOID);
        // The crank sits two blocks along +x from her, facing east.
        BlockPos crank = girl.m_20183_().m_7918_(2, 0, 0);
        game.level().m_7731_(crank, AllContent.HAND_CRANK.get().m_49966_().m_61124_(HandCrankBlock.FACING, Direction.EAST), 3);
        open(girl, "心智娘行为");
        String screen = click("摇动曲柄", 2);
        // Before starting, the panel finds the placed crank and shows 256 SU needed against 2048
        // SU available.
        assertTrue(screen.contains("状态：可以开始") && screen.contains("主曲柄：" + crank.m_123341_() + ", ")
                && screen.contains("需要应力：256 SU · 当前：2048 SU"), screen);
        screen = click("开始", 2);
        assertEquals(MindPrimaryBehavior.CRANK, girl.getPrimaryBehavior());
        UUID id = MindIdentityManager.peekMindId(girl);
        // The started task holds exactly the one placed crank.
        assertEquals(List.of(crank), MindCrankTaskService.task(id).crankPositions());
        assertTrue(screen.contains("状态：工作中"), screen);
        screen = click("停止", 2);
        assertEquals(MindPrimaryBehavior.STANDBY, girl.getPrimaryBehavior());
        // Stopping both returns her to STANDBY and removes the task, so task(id) gives null.
        assertTrue(MindCrankTaskService.task(id) == null && screen.contains("状态：可以开始"), screen);
    }

    @Test
    void humanizationPanelRecordsAConversationAndCompletesTheRitual() {
        HumanoidMindEntity girl = girl(MindBodyStage.HUMANIZATION_READY);
        UUID id = MindIdentityManager.peekMindId(girl);
        HiveWorldData hive = HiveWorldData.get(game.level());
        assertTrue(open(girl, "人形化").contains("阶段：可以人形化"));
        String screen = click("交谈", 2);
        // One of the two required talks is counted.
        assertTrue(screen.contains("交流：1 / 2 次对话") && screen.contains("她认真听完了你的话。"), screen);
        // A second action within a second is refused.
        assertTrue(click("开始人形化", 2).contains("慢一点"));
        assertEquals(MindBodyStage.HUMANIZATION_READY, hive.getBodyStage(id));
        // 20 ticks, one second of game time, clear the cooldown that refused the second action.
        game.tick(20);
        assertTrue(click("开始人形化", 2).contains("仪式开始了"));
        assertEquals(MindBodyStage.HUMANIZING, hive.getBodyStage(id));
        game.tick(1200);
        assertEquals(MindBodyStage.HUMANOID, hive.getBodyStage(id));
        // 5000 set in girl() minus the 1000 taken when the ritual completed.
        assertEquals(4000, hive.getMindInfectionPoints(id));
        screen = game.client("screen");
        assertTrue(screen.contains("阶段：人形") && screen.contains("蜕变完成了"), screen);
    }

    @Test
    void inventoryUpgradeSpendsAModuleAndUnlocksTheNextPage() {
        HumanoidMindEntity girl = girl(MindBodyStage.HUMANOID);
        UUID id = MindIdentityManager.peekMindId(girl);
        // A newly raised girl has one page.
        assertTrue(open(girl, null).contains("1/1 页"));
        String screen = click("扩容", 2);
        assertTrue(screen.contains("请先把心智存储模块拿在光标上"), screen);
        // The module is placed on the cursor of Dev's open menu, where the upgrade looks for it.
        game.player().f_36096_.m_142503_(new ItemStack(Sporeai.MIND_STORAGE_MODULE.get()));
        screen = click("扩容", 2);
        assertTrue(screen.contains("扩容成功") && screen.contains("1/2 页"), screen);
        assertEquals(2, HiveWorldData.get(game.level()).getMindGirlInventoryPages(id));
        // The upgrade used up the module, leaving the cursor empty.
        assertTrue(game.player().f_36096_.m_142621_().m_41619_());
        assertTrue(click("›", 2).contains("2/2 页"));
    }

    @Test
    void driveScreenBindsTurnsAndUnbindsAMind() {
        HumanoidMindEntity girl = girl(MindBodyStage.HUMANOID);
        // Naming her makes the drive's list show Cora followed by the first 8 characters of her
        // mind UUID.
        HiveWorldData.get(game.level()).setMindName(MindIdentityManager.peekMindId(girl), "Cora");
        BlockPos pos = game.player().m_20183_().m_7918_(0, 0, 3);
        MindResonanceDriveBlock block = CreateMindKineticsRegistration.MIND_RESONANCE_DRIVE.get();
        game.level().m_7731_(pos, block.m_49966_(), 3);
        game.player().m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        game.console("use " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
        game.tick(2);
        String screen = game.client("screen");
        UUID id = MindIdentityManager.peekMindId(girl);
        assertTrue(screen.contains("已绑定心智：未绑定") && screen.contains("Cora  #" + id.toString().substring(0, 8)), screen);
        // Selecting her in the list comes first; the connect button then binds the drive to that
        // mind.
        click("Cora", 1);
        assertTrue(click("连接", 2).contains("已绑定心智：Cora"));
        MindResonanceDriveBlockEntity drive = (MindResonanceDriveBlockEntity) game.level().m_7702_(pos);
        assertEquals(id, drive.getBoundMindId());
        // The direction button toggles from forward to reverse, and the block entity records it.
        assertTrue(click("方向：正转", 2).contains("方向：反转") && drive.isReversed());
        assertTrue(click("解除绑定", 2).contains("已绑定心智：未绑定"));
        assertNull(drive.getBoundMindId());
        // Beyond 8 blocks the drive refuses, and the refresh says why.
        game.player().m_6034_(pos.m_123341_() + 9.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        screen = click("刷新", 2);
        // Dev is moved back beside the drive before the assertion runs, so he is back in place
        // even if it fails.
        game.player().m_6034_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() - 2.5);
        assertTrue(screen.contains("你离驱动器太远了。"), screen);
    }

    @Test
    void trackingClientLearnsTheMindBehindAGirl() {
        // A bare girl spawned without the ritual and given a random mind, so her name can only
        // come from the hive data the client learns.
        HumanoidMindEntity girl = Sporeai.MIND_GIRL.get().m_20615_(game.level());
        girl.m_6034_(game.player().m_20185_(), game.player().m_20186_(), game.player().m_20189_() + 4);
        game.level().m_7967_(girl);
        UUID mind = UUID.randomUUID();
        MindIdentityManager.setMindId(girl, mind);
        HiveWorldData.get(game.level()).setMindName(mind, "Dalia");
        game.tick(2);
        String name = MindAppearanceSelections.name(girl);
        // The client's label holds the mind name and ends with " · " plus the first 6 characters
        // of the mind UUID.
        assertTrue(name.contains("Dalia") && name.endsWith(" · " + mind.toString().substring(0, 6)), name);
    }

    @Test
    void panelsRefuseOtherBodiesAndWhatIsOutOfReach() {
        HumanoidMindEntity girl = girl(MindBodyStage.HUMANOID);
        // The girl raised last becomes Dev's active mind, so the first girl's mind is no longer
        // active.
        HumanoidMindEntity active = girl(MindBodyStage.HUMANOID);
        ServerPlayer dev = game.player();
        // Only the body of Dev's active mind takes behaviour and crank requests.
        assertFalse(MindPrimaryBehaviorService.switchAuthorized(dev, girl.m_19879_(), MindPrimaryBehavior.PLANT));
        assertNull(MindPrimaryBehaviorService.snapshotAuthorized(dev, girl.m_19879_()));
        assertEquals("UNAUTHORIZED", MindCrankBehaviorService.snapshot(dev, girl.m_19879_()).state());
        assertTrue(MindPrimaryBehaviorService.switchAuthorized(dev, active.m_19879_(), MindPrimaryBehavior.FOLLOW));

        BlockPos pos = dev.m_20183_().m_7918_(-3, 0, 0);
        game.level().m_7731_(pos, CreateMindKineticsRegistration.MIND_RESONANCE_DRIVE.get().m_49966_(), 3);
        UUID id = MindIdentityManager.peekMindId(girl);
        // A position other than the drive's holds no drive, so the drive check fails before any
        // mind is looked at.
        assertEquals(MindDriveBindingService.Result.DRIVE_NOT_FOUND, MindDriveBindingService.bind(dev, pos.m_7494_(), id));
        assertEquals(MindDriveBindingService.Result.MIND_NOT_FOUND, MindDriveBindingService.bind(dev, pos, UUID.randomUUID()));
        // Nor does the drive take another mind's body.
        assertEquals(MindDriveBindingService.Result.MIND_UNAVAILABLE, MindDriveBindingService.bind(dev, pos, id));
        // Sending her 40 blocks away makes the drive answer MIND_TOO_FAR once her mind becomes
        // active below.
        girl.m_6034_(pos.m_123341_() + 40, pos.m_123342_(), pos.m_123343_());

        open(active, null);
        UUID body = active.m_20148_();
        // The id of the open menu; upgrade() sends it back, and container + 1 later gives an id
        // that matches no open menu.
        int container = dev.f_36096_.f_38840_;
        dev.f_36096_.m_142503_(new ItemStack(Sporeai.MIND_STORAGE_MODULE.get()));
        // Expecting 2 pages while she has 1 gives stale.
        assertEquals("stale", upgrade(container, active, 2));
        UUID mind = MindIdentityManager.peekMindId(active);
        HiveWorldData hive = HiveWorldData.get(game.level());
        // Two direct upgrades, from 1 to 2 and from 2 to 3, with a maximum of 3 bring her to the
        // ceiling, so a request expecting 3 pages gets maximum.
        hive.tryUpgradeMindGirlInventory(mind, 1, 3);
        hive.tryUpgradeMindGirlInventory(mind, 2, 3);
        assertEquals("maximum", upgrade(container, active, 3));
        // Making the first girl's mind active again turns the second girl's requests into
        // unauthorized ones and sets up the too-far bind.
        hive.setActiveMind(dev.m_20148_(), id);
        assertEquals(MindDriveBindingService.Result.MIND_TOO_FAR, MindDriveBindingService.bind(dev, pos, id));
        assertEquals("unauthorized", upgrade(container, active, 3));
        // Moving her 9 blocks along x puts her out of reach for the upgrade.
        active.m_6034_(active.m_20185_() + 9, active.m_20186_(), active.m_20189_());
        assertEquals("too_far", upgrade(container, active, 3));
        assertEquals("invalid_menu", upgrade(container + 1, active, 3));
        // None of the refusals took the module: one is still on the cursor.
        assertEquals(1, dev.f_36096_.m_142621_().m_41613_());
    }

    /**
     * Builds a request from the menu id, her entity id, her UUID and the page count the client
     * expects, and returns only the result key.
     */
    private static String upgrade(int container, HumanoidMindEntity girl, int expectedPages) {
        return MindGirlInventoryUpgradeService.handleUpgrade(game.player(), new MindGirlInventoryPayloads.UpgradeRequest(
                container, girl.m_19879_(), girl.m_20148_(), expectedPages)).resultKey();
    }
}
