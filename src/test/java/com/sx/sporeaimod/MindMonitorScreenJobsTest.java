/*
 * Drives the mind monitor screen through a shared test game and checks the server state its
 * buttons change. The setup runs once for the class. It records the starting active mind, summons
 * a second mind, which becomes the active one, and keeps both ids for the tests. After each test,
 * two Escape presses close whatever screens the test left open. The tests therefore start from a
 * closed screen, but they share one world, so minds they create or archive remain for the later
 * tests.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mind monitor's buttons, from the I key to the server's state. */
class MindMonitorScreenJobsTest {
    /**
     * One game for the whole class: it is started once and closed after every test has run.
     */
    private static TestGame game;
    private static UUID first;
    private static UUID second;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
        // The mind active before the summon; the summon below makes the second mind active.
        first = MindIdentityManager.resolveActiveMind(game.player());
        game.command("/sporeai summon_initial_mind");
        second = MindIdentityManager.resolveActiveMind(game.player());
        game.tick(2);
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @AfterEach
    void closeScreen() {
        // Two presses, because a test may leave a sub-screen open on top of the monitor.
        game.client("key ESCAPE");
        game.client("key ESCAPE");
    }

    /** Previous/Next only browse; the connect button makes the viewed mind the active one. */
    @Test
    void browsingThenConnectingChangesTheActiveMind() {
        game.client("key key.spore_ai.select_mind");
        UUID viewed = UUID.fromString(SporeaiClient.ClientData.viewedMind().mindUuid());
        game.client("click 下一个");
        String screen = game.client("screen");
        // The page counter reads "n/total", so the total must match the client's list of minds.
        assertTrue(screen.contains("/" + SporeaiClient.ClientData.minds.size()), screen);
        UUID other = UUID.fromString(SporeaiClient.ClientData.viewedMind().mindUuid());
        assertFalse(other.equals(viewed), "Next shows the other mind");
        // The first viewed mind must be one of the two minds the setup knows about.
        assertEquals(viewed.equals(first) ? first : second, viewed);
        assertEquals(second, MindIdentityManager.resolveActiveMind(game.player()), "browsing connects nothing");

        // The target is whichever of the two viewed minds is not the active second mind. If Next
        // landed on second, the target is the first viewed mind. Otherwise the target is the mind
        // now shown.
        UUID target = other.equals(second) ? viewed : other;
        // Previous goes back to the first viewed mind when that one is the target.
        if (!other.equals(target)) {
            game.client("click 上一个");
        }
        game.client("click 连接此心智");
        game.tick(2);
        assertEquals(target, MindIdentityManager.resolveActiveMind(game.player()));
        // Once the viewed mind is the active one, its connect button turns into an inactive
        // "connected" label.
        assertTrue(game.client("screen").contains("[FungalButton] 已连接 (inactive)"));
    }

    /** Rename: the first press opens the box, a blank name is not sent, Enter sends the cleaned name. */
    @Test
    void renamingSendsTheNameOnTheSecondPress() {
        game.client("key key.spore_ai.select_mind");
        UUID viewed = UUID.fromString(SporeaiClient.ClientData.viewedMind().mindUuid());
        game.client("click 修改名字");
        String screen = game.client("screen");
        assertTrue(screen.contains("[FungalButton] 确认改名") && screen.contains("[FungalButton] 取消改名"), screen);
        game.client("click 心智名称");
        // Twelve Backspace presses clear the name box, provided the current name is no longer than
        // twelve characters.
        for (int i = 0; i < 12; i++) {
            game.client("key BACKSPACE");
        }
        assertTrue(game.client("screen").contains("[FungalButton] 确认改名 (inactive)"), "a blank name can't be sent");
        game.client("key ENTER");
        assertTrue(game.client("screen").contains("[EditBox] 心智名称 = \"\" (focused)"), "Enter with a blank name keeps the box");

        // Spaces around the typed name check that the server stores it trimmed.
        game.client("type   孢子 ");
        game.client("key ENTER");
        game.tick(2);
        assertEquals("孢子", HiveWorldData.get(game.level()).getMindName(viewed));
        screen = game.client("screen");
        // After a send the box is emptied and hidden, and the new name appears in the monitor's
        // text.
        assertTrue(screen.contains("  孢子") && screen.contains("[EditBox] 心智名称 = \"\" (hidden)"), screen);

        game.client("click 修改名字");
        game.client("click 取消改名");
        assertTrue(game.client("screen").contains("[FungalButton] 修改名字"));
    }

    /** An archived mind can only be viewed and deleted, and deleting takes a second press. */
    @Test
    void deletingAnArchivedMindNeedsTwoPresses() {
        // The newly summoned mind becomes active. Binding back to second leaves it free to be
        // killed for good and archived.
        game.command("/sporeai summon_initial_mind");
        UUID doomed = MindIdentityManager.resolveActiveMind(game.player());
        game.command("/sporemind bind " + second);
        game.killForGood(doomed);
        game.client("key key.spore_ai.select_mind");
        game.tick(2);
        // Pressing Next at most four times finds the archived mind without risking an endless loop
        // if it never shows up.
        for (int i = 0; i < 4 && !SporeaiClient.ClientData.viewedMind().mindUuid().equals(doomed.toString()); i++) {
            game.client("click 下一个");
        }
        String screen = game.client("screen");
        assertTrue(screen.contains("状态：已消逝档案") && screen.contains("[FungalButton] 删除档案")
                && screen.contains("[FungalButton] 仅可查看 (hidden)") && screen.contains("不可追踪 (inactive)"), screen);

        game.client("click 删除档案");
        game.tick(2);
        // The archive must still exist after the first press, because that press only asks for
        // confirmation.
        assertTrue(MultiMindWorldData.get(game.level()).isArchived(doomed), "one press only arms the delete");
        assertTrue(game.client("screen").contains("再次确认：彻底删除"));
        game.client("click 再次确认");
        game.tick(2);
        assertFalse(MultiMindWorldData.get(game.level()).isArchived(doomed));
        // Once the delete is confirmed, the mind must also be gone from the client's synced list.
        assertTrue(SporeaiClient.ClientData.minds.stream().noneMatch(m -> m.mindUuid().equals(doomed.toString())));
    }
}
