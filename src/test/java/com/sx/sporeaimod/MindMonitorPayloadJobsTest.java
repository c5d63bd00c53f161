/*
 * Runs one shared game with both client and server, and drives the mind monitor and the behaviour
 * panel through key presses and clicks on buttons named by their label text. It checks what the
 * server and client hold afterwards: connecting to a mind moves the glow highlight, the list is
 * refreshed when the monitor opens and when tracking starts, renames are stored, an archived mind
 * is deleted after two presses, a mind girl is recalled, and combat mode cycles. The last test
 * sends payloads straight to the server to check that it refuses requests outside its rules. Every
 * test summons new minds into the same world, so start() raises the mind cap to 64 and stop() sets
 * it to 8.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sx.sporeaimod.network.PacketDistributor;

/** The base payloads of Sporeai, started from the U key, the mind monitor and the behaviour panel. */
class MindMonitorPayloadJobsTest {
    /**
     * Shared by all the tests; minds each test summons stay in it for the ones after.
     */
    private static TestGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        // Each test summons minds into this one world, so the cap is raised to keep summons from
        // being refused.
        HiveConfig.MAX_MIND_COUNT.set(64);
        game.tick(2);
    }

    @AfterAll
    static void stop() {
        // Set to 8 rather than to a value saved in start().
        HiveConfig.MAX_MIND_COUNT.set(8);
        game.close();
    }

    private static HiveWorldData hive() {
        return HiveWorldData.get(game.level());
    }

    private static UUID active() {
        return MindIdentityManager.resolveActiveMind(game.player());
    }

    /** A new mind summoned by command; Dev is bound to it. */
    private static UUID summonMind() {
        // The summon reply must carry the confirmation text, and the summon binds the player, so
        // the active mind is the new one.
        assertTrue(game.command("/sporeai summon_initial_mind").contains("生成"), game.received());
        return active();
    }

    /** A bonded mind girl of a new mind, Dev's favoured and active mind. */
    private static HumanoidMindEntity girl(double x, double z) {
        return MindGirls.raise(game, x, z);
    }

    /** Opens the monitor with the I key and browses until the mind is the viewed one. */
    private static void view(UUID mind) {
        // Starts from no screen, so the key must open the monitor afresh.
        Minecraft.m_91087_().m_91152_(null);
        game.client("key key.spore_ai.select_mind");
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof MindMonitorScreen, game.client("screen"));
        // At most list size plus one clicks on the next button, enough to pass every entry once;
        // the assertion after the loop fails the test if the mind never came into view.
        for (int i = 0; i <= SporeaiClient.ClientData.minds.size()
                && !mind.toString().equals(viewed().mindUuid()); i++) {
            game.client("click 下一个");
        }
        assertEquals(mind.toString(), viewed().mindUuid(), game.client("screen"));
    }

    /**
     * Fails the test, rather than returning null, when the client has no mind list.
     */
    private static Sporeai.MindListEntry viewed() {
        Sporeai.MindListEntry entry = SporeaiClient.ClientData.viewedMind();
        assertNotNull(entry, "no mind list on the client");
        return entry;
    }

    /**
     * Returns null when the client's list has no entry for the mind; one test relies on this after
     * a deletion.
     */
    private static Sporeai.MindListEntry clientEntry(UUID mind) {
        return SporeaiClient.ClientData.minds.stream().filter(e -> e.mindUuid().equals(mind.toString()))
                .findFirst().orElse(null);
    }

    @Test
    void uKeyHighlightsTheActiveMindAndConnectSwitchesItAndTheHighlight() {
        // The second summon leaves the second mind active, so its body is the one expected to be
        // highlighted.
        UUID first = summonMind();
        UUID second = summonMind();
        Entity firstBody = MindIdentityManager.findMindEntity(game.player().f_8924_, first);
        Entity secondBody = MindIdentityManager.findMindEntity(game.player().f_8924_, second);
        Minecraft.m_91087_().m_91152_(null);
        game.client("key key.spore_ai.mind_monitor");
        // The monitor key toggles showUI, so it is pressed again if the first press left the UI
        // off.
        if (!SporeaiClient.showUI) {
            game.client("key key.spore_ai.mind_monitor");
        }
        game.tick(1);
        assertTrue(secondBody.m_142038_(), "the highlighted body does not glow");

        // Connect between two HUD refreshes, so only the stats of the connect can move the highlight.
        view(first);
        // Ticks until game time is 2 past a multiple of 20, so the connect and the two ticks after
        // it end before the next 20-tick refresh.
        while (game.level().m_46467_() % 20 != 2) {
            game.tick(1);
        }
        game.player().receivedMessages().clear();
        game.client("click 连接此心智");
        game.tick(2);
        // Active mind, HUD mind, the monitor's active entry and the highlight must all move to the
        // first mind.
        assertEquals(first, hive().getActiveMind(game.player().m_20148_()));
        assertTrue(game.received().contains("已连接到"), game.received());
        assertEquals(first.toString(), SporeaiClient.ClientData.mindUuid, "the HUD did not get the new mind");
        assertEquals(first.toString(), SporeaiClient.ClientData.activeMindUuid, "the monitor got no new list");
        assertFalse(secondBody.m_142038_(), "the previous mind stayed highlighted");
        assertTrue(firstBody.m_142038_(), "the connected mind is not highlighted");

        Minecraft.m_91087_().m_91152_(null);
        // Pressing the key again turns the UI off, and the highlight must go with it.
        game.client("key key.spore_ai.mind_monitor");
        game.tick(1);
        assertFalse(SporeaiClient.showUI);
        assertFalse(firstBody.m_142038_(), "the highlight stayed on");
    }

    @Test
    void openingTheMonitorFetchesTheMindListAndTrackingRefreshesIt() {
        UUID other = summonMind();
        UUID mind = summonMind();
        // The name is changed on the server only, so the client sees it only if opening the
        // monitor fetched a fresh list.
        hive().setMindName(other, "Tracked");
        view(mind);
        assertEquals("SELF", viewed().relationToActive());
        assertEquals("Tracked", clientEntry(other).name(), "the monitor's request got no fresh list");

        view(other);
        // Nutrients are changed on the server only; starting tracking must push a list carrying
        // 4242.
        hive().setMindInfectionPoints(other, 4242);
        game.client("click 追踪位置");
        game.tick(1);
        assertEquals(other.toString(), SporeaiClient.ClientData.navigationMindUuid);
        assertEquals(4242, clientEntry(other).mindNutrients(), "tracking got no fresh list");
        // Stopping clears the navigation target on the client without a tick.
        game.client("click 停止追踪");
        assertEquals("", SporeaiClient.ClientData.navigationMindUuid);
    }

    @Test
    void renameButtonStoresTheTypedName() {
        UUID mind = summonMind();
        String before = hive().getMindName(mind);
        view(mind);
        // Typing X appends to the name already in the field, so the stored name is the old name
        // plus X.
        game.client("click 修改名字");
        game.client("type X");
        game.client("click 确认改名");
        game.tick(1);
        assertEquals(before + "X", hive().getMindName(mind));
        assertEquals(before + "X", clientEntry(mind).name());
    }

    @Test
    void deleteButtonPurgesAnArchivedMindAfterConfirmation() {
        UUID doomed = summonMind();
        summonMind();
        // After killForGood the mind is archived, and the first delete press only asks for
        // confirmation; the second one removes the archive, the known id and the client entry.
        game.killForGood(doomed);
        view(doomed);
        assertTrue(viewed().archived());
        game.client("click 删除档案");
        game.tick(1);
        assertTrue(MultiMindWorldData.get(game.level()).isArchived(doomed), "one press deleted already");
        game.player().receivedMessages().clear();
        game.client("click 再次确认：彻底删除");
        game.tick(1);
        assertFalse(MultiMindWorldData.get(game.level()).isArchived(doomed));
        assertFalse(hive().getKnownMindIds().contains(doomed));
        assertTrue(game.received().contains("已删除心智档案"), game.received());
        assertEquals(null, clientEntry(doomed));
    }

    @Test
    void recallButtonBringsTheMindGirlNextToThePlayer() {
        // The girl is raised 24 blocks out; after the recall the distance value must fall below
        // 9.0.
        HumanoidMindEntity body = girl(24, 0);
        UUID mind = MindIdentityManager.peekMindId(body);
        view(mind);
        assertTrue(viewed().recallable(), game.client("screen"));
        game.player().receivedMessages().clear();
        game.client("click 召回心智娘");
        game.tick(1);
        assertTrue(game.received().contains("我回来了"), game.received());
        assertTrue(body.m_20280_(game.player()) < 9.0, "still at " + body.m_20182_());
    }

    @Test
    void behaviourPanelCombatButtonSetsTheMindGirlsCombatMode() {
        HumanoidMindEntity body = girl(1.5, 0);
        int before = body.getCombatMode();
        Minecraft.m_91087_().m_91152_(null);
        // An empty main hand, so the interaction opens the panel instead of using an item.
        game.player().m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        game.console("interact " + body.m_20148_());
        game.tick(1);
        game.client("click 心智娘行为");
        game.client("click 战斗模式");
        game.tick(1);
        // Each press moves the combat mode to the next of four values, wrapping from 3 to 0.
        assertEquals((before + 1) % 4, body.getCombatMode());
    }

    @Test
    void serverRefusesTrackingConnectRenameAndDeleteOutsideTheirRules() {
        UUID archived = summonMind();
        UUID live = summonMind();
        game.killForGood(archived);
        String liveName = hive().getMindName(live);
        Minecraft.m_91087_().m_91152_(null);
        List<Sporeai.MindListEntry> list = SporeaiClient.ClientData.minds;
        // A tracking request for an unknown mind must get no reply: the client's list stays the
        // very same object.
        PacketDistributor.sendToServer(new Sporeai.StartMindTrackingPayload(UUID.randomUUID().toString()));
        game.tick(1);
        assertTrue(list == SporeaiClient.ClientData.minds, "tracking an unknown mind was answered");
        game.player().receivedMessages().clear();
        // Each of the next payloads breaks one rule: connecting to an archived mind, a blank name,
        // renaming an archived mind, deleting a live mind, and an unconfirmed delete.
        PacketDistributor.sendToServer(new Sporeai.ConnectMindPayload(archived.toString()));
        PacketDistributor.sendToServer(new Sporeai.RenameMindPayload(live.toString(), "   "));
        PacketDistributor.sendToServer(new Sporeai.RenameMindPayload(archived.toString(), "Ghost"));
        PacketDistributor.sendToServer(new Sporeai.DeleteMindPayload(live.toString(), true));
        PacketDistributor.sendToServer(new Sporeai.DeleteMindPayload(archived.toString(), false));
        game.tick(1);
        String received = game.received();
        assertTrue(received.contains("无法连接这个心智"), received);
        // Splitting with limit -1 keeps trailing empty parts, so the number of parts minus one
        // counts the occurrences: one each for the blank rename and the archived rename.
        assertEquals(2, received.split("无法修改这个心智的名字", -1).length - 1, received);
        assertTrue(received.contains("无法删除这份心智档案"), received);
        // None of the refused requests changed anything: the live mind stays active, named, known
        // and undeleted, and the archive is still there.
        assertEquals(live, hive().getActiveMind(game.player().m_20148_()));
        assertEquals(liveName, hive().getMindName(live));
        assertTrue(hive().getKnownMindIds().contains(live), "a live mind was deleted");
        assertTrue(MultiMindWorldData.get(game.level()).isArchived(archived), "an unconfirmed delete ran");
    }
}
