/*
 * Drives the mod's config screens through the shared test game's client with text commands (click,
 * type, key, screen) and checks that HiveConfig changes only when a save is valid. Both tests open
 * the root screen with the "config spore_ai" client command and move between screens by clicking
 * labels. They edit boxes with retype and read the screen dump for messages and screen class
 * names. Each test first records the config values it touches, sets them back at the end and
 * presses ESCAPE to leave its screens, because one game serves both tests.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.resources.language.I18n;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's config screen from the mods list, its War section and the unit economy editor. */
class ConfigScreenJobsTest {
    /**
     * Started once for the class and shared, so each test has to leave screens and config values
     * the way it found them.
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

    /** The factory SporeaiClient registers opens the root; the War section checks and saves its values. */
    @Test
    void warSectionSavesValidValuesOnly() {
        // Kept so the test can restore it after saving 30.
        int before = HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.get();
        openConfigScreen();
        assertTrue(game.client("screen").contains("› Token 用量"));
        game.client("click 战争");
        assertTrue(game.client("screen").contains("(WarConfigurationSectionScreen)"));
        retype("每条战线单方单位上限", "600");
        game.client("click 保存");
        String screen = game.client("screen");
        // 600 lies above the accepted 1..512, so the save is refused and HiveConfig keeps its
        // value.
        assertTrue(screen.contains("有无效的值（红色），未保存。"), "600 is out of range 1..512: " + screen);
        retype("每条战线单方单位上限", "30");
        game.client("click 保存");
        assertEquals(30, HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.get());
        assertTrue(game.client("screen").contains("(AIConfigurationSectionScreen)"), "saving goes back to the root");
        HiveConfig.WAR_MAX_LOADED_UNITS_PER_SIDE_PER_FRONT.set(before);
        game.client("key ESCAPE");
    }

    /** Economy_Costs hands the unit lists to the unit editor, which saves a row's role, cost and pursuit flag. */
    @Test
    void unitEditorSavesARowsRoleCostAndPursuit() {
        // Copies of the three lists the editor rewrites, set back at the end.
        List<String> costs = new ArrayList<>(HiveConfig.UNIT_BASE_COSTS.get());
        List<String> pursuit = new ArrayList<>(HiveConfig.PROTO_PURSUIT_UNITS.get());
        List<String> roles = new ArrayList<>(HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get());
        openConfigScreen();
        game.client("click 经济与花费");
        game.client("click 单位经济");
        game.client("click 搜索单位");
        // The search filter narrows the rows; spore:busser shares the spore:b prefix but must
        // disappear.
        game.client("type spore:brot");
        String screen = game.client("screen");
        assertTrue(screen.contains("spore:brot") && !screen.contains("spore:busser"), screen);
        // With no overrides this is spore:brot's default role; its button is found by the
        // translated label under spore_ai.unit_economy.role.<lowercase name>.
        UnitTacticalRole role = UnitTacticalRoleResolver.effectiveRole("spore:brot", List.of());
        game.client("click " + I18n.m_118938_("spore_ai.unit_economy.role." + role.name().toLowerCase(Locale.ROOT)));
        game.client("click OFF");
        retype("基础花费", "0");
        game.client("click 保存");
        assertTrue(game.client("screen").contains("(UnitEconomyConfigScreen)"), "a cost of 0 blocks the save");
        retype("基础花费", "35");
        // Leaving for the full economy config carries the edited row back; the section's own save
        // below is what writes HiveConfig.
        game.client("click 完整经济配置");
        assertTrue(game.client("screen").contains("(AIConfigurationSectionScreen)"));
        game.client("key ESCAPE");
        game.client("click 保存");

        assertTrue(HiveConfig.UNIT_BASE_COSTS.get().contains("spore:brot=35"), HiveConfig.UNIT_BASE_COSTS.get().toString());
        assertTrue(HiveConfig.PROTO_PURSUIT_UNITS.get().contains("spore:brot"));
        assertTrue(game.client("screen").contains("经济与花费 (AIConfigurationSectionScreen)"), "saving returns to the section");
        // Each click on the role button moves to the next role and wraps: with n roles, ordinal
        // n-1 becomes (n-1+1) % n = 0.
        assertEquals(UnitTacticalRole.values()[(role.ordinal() + 1) % UnitTacticalRole.values().length],
                UnitTacticalRoleResolver.effectiveRole("spore:brot", HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.get()));
        HiveConfig.UNIT_BASE_COSTS.set(costs);
        HiveConfig.PROTO_PURSUIT_UNITS.set(pursuit);
        HiveConfig.UNIT_TACTICAL_ROLE_OVERRIDES.set(roles);
        // Two ESCAPEs close the section and then the root screen.
        game.client("key ESCAPE");
        game.client("key ESCAPE");
    }

    private static void openConfigScreen() {
        game.client("config spore_ai");
    }

    /**
     * Clicks the box to focus it, then sends eight backspaces, which clear at most eight
     * characters, before typing the new text.
     */
    private static void retype(String box, String text) {
        game.client("click " + box);
        for (int i = 0; i < 8; i++) {
            game.client("key BACKSPACE");
        }
        game.client("type " + text);
    }
}
