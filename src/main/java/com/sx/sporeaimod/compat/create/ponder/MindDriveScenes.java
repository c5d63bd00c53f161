/*
 * Plays a single Ponder timeline for the drive: each step reveals part of the schematic or shows a
 * text overlay, then waits. Every overlay's idle is 10 ticks longer than its display time, so each
 * text fades before the next one appears.
 */
package com.sx.sporeaimod.compat.create.ponder;

import net.createmod.ponder.api.scene.SceneBuilder;
import net.createmod.ponder.api.scene.SceneBuildingUtil;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Ponder scenes of the Mind Resonance Drive. The schematic
 * assets/spore_ai/ponder/mind_resonance_drive.nbt is a 5×5 base plate with the drive at (2, 1, 2),
 * its output face toward north, and the shafts it drives in the layers above the plate.
 */
public final class MindDriveScenes {
    private MindDriveScenes() {
    }

    /** Placement, binding to a Mind, direction, output and Nutrient billing. */
    public static void binding(SceneBuilder scene, SceneBuildingUtil util) {
        scene.title("mind_resonance_drive", "心智共鸣驱动器");
        // A 5×5 plate anchored at the origin, matching the schematic's base plate.
        scene.configureBasePlate(0, 0, 5);
        scene.showBasePlate();
        scene.idle(5);

        // The centre of the plate, one block above it, where the schematic places the drive.
        BlockPos drive = util.grid().at(2, 1, 2);
        // Only the drive is shown at first, so the text about its output face refers to it alone.
        scene.world().showSection(util.select().position(drive), Direction.DOWN);
        scene.idle(10);
        // Points at the north face because the schematic's output face is toward north.
        scene.overlay().showText(70)
                .text("输出面朝向放置时贴靠的方块，放在地面或天花板上时朝向玩家；潜行放置则反向。只有输出面能连接传动杆")
                .pointAt(util.vector().blockSurface(drive, Direction.NORTH))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(80);

        scene.overlay().showText(80)
                .text("双手空着右键驱动器，从 32 格内的心智中选择一位进行绑定")
                .pointAt(util.vector().topOf(drive))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(90);

        // Reveals every layer above the plate, bringing in the driven shafts around the drive that
        // is already visible.
        scene.world().showSection(util.select().layersFrom(1), Direction.DOWN);
        scene.idle(10);
        scene.overlay().showText(80)
                .text("绑定的心智在同一维度、距离 32 格以内并已加载时，驱动器以 32 RPM 输出，应力容量由她储存的养分决定")
                .pointAt(util.vector().blockSurface(drive, Direction.NORTH))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(90);

        scene.overlay().showText(70)
                .text("在绑定界面中可切换正转与反转，只改变转向，不改变输出")
                .pointAt(util.vector().topOf(drive))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(80);

        scene.overlay().showText(80)
                .text("实际承担的负载按每 5120 SU·秒 扣除 1 点养分；养分不足时输出立即停止")
                .pointAt(util.vector().topOf(drive))
                .placeNearTarget()
                .attachKeyFrame();
        scene.idle(90);
        scene.markAsFinished();
    }
}
