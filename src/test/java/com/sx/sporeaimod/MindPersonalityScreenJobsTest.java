/*
 * Walks the personality editor through its edit, save and switch flow, using one summoned mind on
 * a shared test game. The test picks the edit target from the candidate list and works out its id
 * from the "editing target" line on the screen. It then edits an axis and two traits, saves them,
 * and reads the server store back. Switching to another candidate while edits are unsaved must ask
 * first. Cancel keeps the edits, and discarding them switches without sending anything.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The personality editor, opened from the monitor, saves one mind's whole personality. */
class MindPersonalityScreenJobsTest {
    private static TestGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
        game.command("/sporeai summon_initial_mind");
        game.tick(2);
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    @Test
    void savedPersonalityReachesTheServerAndASwitchAsksFirst() {
        game.client("key key.spore_ai.select_mind");
        game.tick(2);
        game.client("click 人格剧本");
        game.client("click 候选心智");
        game.client("click 选择此心智");
        game.tick(2);
        String screen = game.client("screen");
        assertTrue(screen.contains("状态：可编辑"), screen);
        // Finds the target by matching each client mind's name against the screen's editing-target
        // line.
        UUID target = SporeaiClient.ClientData.minds.stream().filter(m -> screen.contains("编辑目标：" + m.name() + " #"))
                .map(m -> UUID.fromString(m.mindUuid())).findFirst().orElseThrow();

        game.client("click 病娇");
        game.client("click 页面");
        // The added preset is stored as 粘人, ahead of the custom trait typed after it.
        game.client("click 加入预设");
        game.client("click 自定义风格短词");
        game.client("type 爱哭");
        game.client("click 加入");
        game.client("click 保存完整人格");
        // Waits three ticks so the save reaches the server and the saved store can be read.
        game.tick(3);
        MindPersonalitySavedData saved = MindPersonalitySavedData.get(game.level());
        assertEquals(50, saved.profile(target).yandere());
        assertEquals(List.of("粘人", "爱哭"), saved.styleTraits(target).stream().map(MindPersonalityStyleTrait::name).toList());
        game.client("click 页面");
        // A mind's first save brings its revision to 1.
        assertTrue(game.client("screen").contains("revision 1"));
        game.client("click 傲娇");
        game.client("click 候选心智");
        game.client("click 选择此心智");
        String confirm = game.client("screen");
        assertTrue(confirm.contains("状态：等待切换确认") && screen.contains("[PersonalityButton] 保存并切换"), confirm);
        game.client("click 取消");
        String kept = game.client("screen");
        // Cancelling the switch keeps the unsaved tsundere value of 50 on screen.
        assertTrue(kept.contains("傲娇：50") && kept.contains("已取消切换"), kept);

        game.client("click 选择此心智");
        game.client("click 放弃修改并切换");
        game.tick(2);
        String other = game.client("screen");
        // The mind switched to shows a tsundere value of 35 at revision 0, so nothing unsaved
        // carried over to it.
        assertTrue(other.contains("状态：可编辑") && other.contains("傲娇：35") && other.contains("revision 0"), other);
        assertEquals(35, saved.profile(target).tsundere(), "discarded edits are never sent");
        game.client("key ESCAPE");
        game.client("key ESCAPE");
    }
}
