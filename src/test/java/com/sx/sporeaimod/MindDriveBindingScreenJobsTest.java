/*
 * Places a drive beside Dev, opens its screen with an empty main hand and works the client screen
 * by clicking button labels, checking the drive's block entity on the server after each click.
 * Binding, the direction switch and unbinding run in that order on one drive, so each step relies
 * on the state the one before it left.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.compat.create.MindResonanceDriveBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Right-clicking a Mind Resonance Drive with empty hands opens its binding screen. */
class MindDriveBindingScreenJobsTest {
    private static TestGame game;

    @BeforeAll
    static void start() {
        // One game is shared by the whole class; the two ticks let it settle before the test
        // places blocks or uses them.
        game = TestGame.start();
        game.tick(2);
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @Test
    void driveScreenBindsTurnsAndUnbindsANearbyMind() {
        UUID mind = MindIdentityManager.resolveActiveMind(game.player());
        BlockPos pos = new BlockPos(2, 64, 2);
        game.command("/setblock 2 64 2 spore_ai:mind_resonance_drive");
        // The screen opens only on an empty-handed use, so the main hand is cleared before the
        // use.
        game.player().m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        game.console("use 2 64 2");
        game.tick(2);
        String name = HiveWorldData.get(game.level()).getMindName(mind);
        // The screen dump is plain text; the test asserts on its title, the unbound status line
        // and the connect button staying inactive while no mind is chosen.
        String screen = game.client("screen");
        assertTrue(screen.contains("(MindDriveBindingScreen)") && screen.contains("已绑定心智：未绑定")
                && screen.contains("[Button] 连接 (inactive)"), screen);

        // The mind is listed under its display name from HiveWorldData, so picking it and then
        // pressing connect binds it; the ticks carry the click to the server.
        game.client("click " + name);
        game.client("click 连接");
        game.tick(2);
        MindResonanceDriveBlockEntity entity = (MindResonanceDriveBlockEntity) game.level().m_7702_(pos);
        assertEquals(mind, entity.getBoundMindId());
        assertTrue(game.client("screen").contains("已绑定心智：" + name));

        // Clicking the direction button flips the bound drive to reversed.
        game.client("click 方向：正转");
        game.tick(2);
        assertTrue(entity.isReversed());
        game.client("click 解除绑定");
        game.tick(2);
        assertNull(entity.getBoundMindId());
        game.client("click gui.done");
    }
}
