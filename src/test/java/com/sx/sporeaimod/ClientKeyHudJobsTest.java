/*
 * Drives a running test game through the client's key bindings and reads the rendered screen as
 * text to check the mind monitor panel, its highlight on the active mind's body, the selection and
 * appearance screens, and the navigation bar. One game is started once and shared by all tests, so
 * each test puts back what it changes: affection returns to 50, open screens are closed with
 * ESCAPE, and navigation is toggled off with the player moved back.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's keys (F8 among them), the HUD and its navigation bar. */
class ClientKeyHudJobsTest {
    private static TestGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
        // With the panel hidden at the start, the first press of the monitor key turns it on
        // rather than off.
        SporeaiClient.showUI = false;
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /** U shows the status panel and highlights the active mind's body; again hides both. */
    @Test
    void monitorKeyTogglesTheStatusPanelAndTheHighlight() {
        Entity body = activeBody();
        game.client("key key.spore_ai.mind_monitor");
        game.tick(2);
        String hud = game.client("screen");
        // The default affection of 50 reads as 33%; after the command sets 200 the panel shows
        // 100% and another title.
        assertTrue(hud.contains("[来自她的注视] 好感度：50.0 (33%)") && hud.contains("Proto核心 坐标："), hud);
        assertTrue(body.m_142038_(), "the active mind glows while the panel is shown");

        game.command("/sporeai affection 200");
        // Twenty ticks pass so the HUD shows the server's new affection before the screen is read.
        game.tick(20);
        hud = game.client("screen");
        assertTrue(hud.contains("[血肉共鸣] 好感度：200.0 (100%)") && hud.contains("视网膜已覆盖"), hud);

        game.client("key key.spore_ai.mind_monitor");
        game.tick(2);
        assertFalse(game.client("screen").contains("好感度"));
        assertFalse(body.m_142038_(), "the highlight ends with the panel");
        // Affection goes back to its default so other tests see the same panel text.
        game.command("/sporeai affection 50");
    }

    /** The mind selection key and the F8 key: each opens its screen only over no other screen; I closes the monitor again. */
    @Test
    void selectMindAndAppearanceKeysOpenTheirScreens() {
        game.client("key key.spore_ai.select_mind");
        // Each screen key opens its screen only when none is open, and the selection key also
        // closes its own monitor.
        assertTrue(game.client("screen").contains("(MindMonitorScreen)"));
        game.client("key key.spore_ai.appearance");
        assertTrue(game.client("screen").contains("(MindMonitorScreen)"), "F8 does not replace the monitor");
        game.client("key key.spore_ai.select_mind");
        assertTrue(game.client("screen").contains("No screen is open."), "I closes the monitor");

        game.client("key key.spore_ai.appearance");
        assertTrue(game.client("screen").contains("(MindAppearanceScreen)"));
        game.client("key key.spore_ai.select_mind");
        assertTrue(game.client("screen").contains("(MindAppearanceScreen)"), "I does not replace another screen");
        // Closes the appearance screen so the next test starts with no screen open.
        game.client("key ESCAPE");
    }

    /** Tracking the viewed mind puts the navigation bar on the HUD, and the list is refreshed each second. */
    @Test
    void trackingAMindShowsTheNavigationBar() {
        // The tracked mind stands at (0, 64, 0), so from x 20.5 the bar counts 20 blocks.
        game.player().m_6021_(20.5, 64, 0.5);
        game.tick(2);
        game.client("key key.spore_ai.select_mind");
        game.client("click 追踪位置");
        assertTrue(game.client("screen").contains("停止追踪"));
        game.client("key ESCAPE");
        String hud = game.client("screen");
        // The dot and \S+ accept any arrow and direction word, since only the distance and
        // position are pinned here.
        assertTrue(hud.matches("(?s).*追踪目标 . \\S+ 20 格 \\(0, 64, 0\\).*"), hud);

        long before = SporeaiClient.ClientData.mindListSnapshotServerTick;
        // Twenty-one ticks span more than one second, so a fresh mind list must have arrived and
        // raised its server tick.
        game.tick(21);
        assertTrue(SporeaiClient.ClientData.mindListSnapshotServerTick > before, "the list is asked for again");
        // Toggling the mind already being tracked stops navigation, and the player returns to the
        // start position.
        SporeaiClient.ClientData.toggleNavigation(SporeaiClient.ClientData.navigationMindUuid);
        game.player().m_6021_(0.5, 64, 3.5);
    }

    /**
     * Resolves the player's active mind and scans the level's entities for the mind entity
     * carrying that id, failing the test with an AssertionError when none exists.
     */
    private static Entity activeBody() {
        UUID mind = MindIdentityManager.resolveActiveMind(game.player());
        for (Entity entity : game.level().m_8583_()) {
            if (MindIdentityManager.isMindEntity(entity) && mind.equals(MindIdentityManager.peekMindId(entity))) {
                return entity;
            }
        }
        throw new AssertionError("no body of the active mind");
    }
}
