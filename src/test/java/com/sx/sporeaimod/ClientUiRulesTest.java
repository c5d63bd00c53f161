package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client-side rules under the keys, the HUD and the screens. */
class ClientUiRulesTest {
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

    @Test
    void mindNamesAreCleanedAndCutWithoutSplittingACharacter() {
        assertEquals("孢子心智", MindUiRules.normalizeMindName("  §c孢子\u0007心智§  "));
        assertEquals("", MindUiRules.normalizeMindName(" §l\n "));
        String emoji = "\uD83C\uDF44";
        String name = MindUiRules.normalizeMindName("a".repeat(31) + emoji);
        assertEquals("a".repeat(31), name, "a character across the 32nd unit is dropped whole");
        assertEquals(32, MindUiRules.normalizeMindName("b".repeat(40)).length());
    }

    @Test
    void viewedIndexWrapsAndTheNavigationBarPointsFromTheFacing() {
        assertEquals(-1, MindUiRules.cycleViewedIndex(0, 0, 1));
        assertEquals(0, MindUiRules.cycleViewedIndex(-1, 3, -1));
        assertEquals(2, MindUiRules.cycleViewedIndex(0, 3, -1));
        assertEquals(0, MindUiRules.cycleViewedIndex(2, 3, 1));

        String overworld = "minecraft:overworld";
        assertEquals("", MindUiRules.navigationText("NONE", overworld, 0, 64, 0, overworld, 0, 0, 0));
        assertEquals("", MindUiRules.navigationText("LIVE", "", 0, 64, 0, overworld, 0, 0, 0));
        assertEquals("追踪目标 ↑ 正前方 20 格 (0, 64, 20)",
                MindUiRules.navigationText("LIVE", overworld, 0, 64, 20, overworld, 0.5, 0.5, 0));
        assertEquals("追踪目标 ← 左侧 20 格 (20, 64, 0)",
                MindUiRules.navigationText("LIVE", overworld, 20, 64, 0, overworld, 0.5, 0.5, 0),
                "facing +z, +x lies to the left");
        assertEquals("追踪目标 ↑ 正前方 20 格 (20, 64, 0)",
                MindUiRules.navigationText("LIVE", overworld, 20, 64, 0, overworld, 0.5, 0.5, -90 + 720));
        assertEquals("最后已知位置 ↓ 正后方 20 格 (0, 64, -20)",
                MindUiRules.navigationText("LAST_KNOWN", overworld, 0, 64, -20, overworld, 0.5, 0.5, 0));
        assertEquals("追踪目标 · 就在附近 (1, 64, 0)",
                MindUiRules.navigationText("LIVE", overworld, 1, 64, 0, overworld, 0.5, 0.5, 0));
        assertEquals("追踪目标 · 位于下界 (8, 70, 8)",
                MindUiRules.navigationText("LIVE", "minecraft:the_nether", 8, 70, 8, overworld, 0, 0, 0));
    }

    @Test
    void countdownsRoundUpSecondsAndTumourCountdownsMayBeUnknown() {
        assertEquals(0L, MindUiRules.remainingCountdownTicks(100, 90, 40));
        assertEquals(50L, MindUiRules.remainingCountdownTicks(200, 100, 50));
        assertEquals("", MindUiRules.countdownText("NONE", 100));
        assertEquals("核心重构：0:01", MindUiRules.countdownText("RESPAWN", 1));
        assertEquals("破茧：1:01", MindUiRules.countdownText("COCOON", 61 * 20));
        assertEquals("心智重生：1:00:00", MindUiRules.countdownText("REBIRTH", 72000));
        assertEquals("倒计时：0:00", MindUiRules.countdownText("OTHER", -5));
        assertEquals("蜂巢肿瘤成长中：剩余时间未知", MindUiRules.countdownText("TUMOR_GROWTH", -1));
        assertEquals("蜂巢肿瘤成熟：0:05", MindUiRules.countdownText("TUMOR_GROWTH", 100));

        long now = game.level().m_46467_();
        SporeaiClient.ClientData.applyMindList(List.of(), "x", 0, now);
        assertEquals("核心重构：1:00", SporeaiClient.ClientData.countdownText(entry("a", "PENDING_RESPAWN", "RESPAWN", now + 1200)));
        assertEquals("蜂巢肿瘤成熟：0:05", SporeaiClient.ClientData.countdownText(entry("a", "TUMOR_RECOVERY", "TUMOR_GROWTH", 100)),
                "a tumour countdown carries the ticks left, not a target tick");
        assertEquals("", SporeaiClient.ClientData.countdownText(entry("a", "PROTO", "RESPAWN", -1)));
        game.tick(20);
        assertEquals("核心重构：0:59", SporeaiClient.ClientData.countdownText(entry("a", "PENDING_RESPAWN", "RESPAWN", now + 1200)),
                "the countdown runs on between snapshots");
    }

    /** ClientData's list: the viewed mind is kept by id, navigation ends with its mind, and no active mind clears the HUD. */
    @Test
    void mindListKeepsTheViewedMindAndDropsStaleNavigation() {
        SporeaiClient.ClientData.applyMindList(List.of(entry("a", "PROTO", "NONE", -1), entry("b", "PROTO", "NONE", -1),
                entry("c", "PROTO", "NONE", -1)), "c", 7, 0);
        assertEquals("c", SporeaiClient.ClientData.viewedMind().mindUuid(), "the active mind is shown first");
        SporeaiClient.ClientData.cycleViewedMind(-1);
        SporeaiClient.ClientData.toggleNavigation("b");
        SporeaiClient.ClientData.applyMindList(List.of(entry("b", "PROTO", "NONE", -1), entry("a", "PROTO", "NONE", -1)),
                "a", 7, 0);
        assertEquals("b", SporeaiClient.ClientData.viewedMind().mindUuid(), "kept although the list was reordered");
        assertTrue(SporeaiClient.ClientData.isNavigating("b"));

        SporeaiClient.ClientData.setWarNavigationTarget(null);
        assertFalse(SporeaiClient.ClientData.isNavigating("b"), "a war target replaces the mind target");
        SporeaiClient.ClientData.toggleNavigation("a");
        SporeaiClient.ClientData.toggleNavigation("a");
        assertFalse(SporeaiClient.ClientData.isNavigating("a"), "a second toggle stops");
        SporeaiClient.ClientData.toggleNavigation("a");
        Sporeai.MindListEntry archived = new Sporeai.MindListEntry("a", "a", "a", false, false, false, false, true, false,
                0, "ARCHIVED", "", 0, 3, 0, "", "NONE", "", 0, 0, 0, "NONE", -1);
        SporeaiClient.ClientData.applyMindList(List.of(archived), "", 0, 0);
        assertEquals("", SporeaiClient.ClientData.navigationMindUuid, "an archived mind is not navigated to");
        assertEquals("未连接", SporeaiClient.ClientData.targetPos);
        assertEquals("无可用心智", SporeaiClient.ClientData.mindName);

        SporeaiClient.ClientData.applyMindList(List.of(), "", 0, 0);
        assertEquals(-1, SporeaiClient.ClientData.viewedMindIndex);
        assertNull(SporeaiClient.ClientData.viewedMind());
    }

    /** The monitor's text for a mind awaiting its core, at war with the active one, that can't be connected or tracked. */
    @Test
    void monitorShowsAWaitingCoreAtWarThatCantBeReached() {
        game.client("key key.spore_ai.select_mind");
        game.tick(2);
        long now = game.level().m_46467_();
        Sporeai.MindListEntry waiting = new Sporeai.MindListEntry(UUID.randomUUID().toString(), "等待者", "W", false,
                false, false, true, false, true, 20, "PENDING_RESPAWN", "CONFLICT", 0, 3, 5, "?", "NONE", "", 0, 0, 0,
                "RESPAWN", now + 2400);
        SporeaiClient.ClientData.applyMindList(List.of(waiting, entry("b", "PROTO", "NONE", -1)), "z", 0, now);
        game.tick(1);
        String screen = game.client("screen");
        assertTrue(screen.contains("状态：核心重构中 · 与当前心智：战争") && screen.contains("核心生命：0/3")
                && screen.contains("核心重构：2:00") && screen.contains("浏览 1/2"), screen);
        assertTrue(screen.contains("[FungalButton] 暂不可连接 (inactive)") && screen.contains("[FungalButton] 不可追踪 (inactive)")
                && screen.contains("[FungalButton] 修改名字"), screen);
        game.client("key ESCAPE");
    }

    @Test
    void drivePagesClampTheIndexAndEndAtTheList() {
        assertEquals(new MindDrivePage(2, 10, 11, 3), MindDrivePage.of(11, 7, 5));
        assertEquals(new MindDrivePage(0, 0, 0, 1), MindDrivePage.of(0, 3, 5));
        assertEquals(new MindDrivePage(0, 0, 5, 2), MindDrivePage.of(10, -1, 5));
        assertEquals(new MindDrivePage(1, 5, 10, 2), MindDrivePage.of(10, 1, 5));
    }

    @Test
    void crankDirectionFollowsTheServerOnlyWhenItMust() {
        MindCrankDirectionSelection direction = new MindCrankDirectionSelection();
        direction.reconcile(1L, true, false);
        assertTrue(direction.backwards(), "the first snapshot sets the choice");
        direction.toggle();
        direction.reconcile(1L, true, false);
        assertFalse(direction.backwards(), "an idle server keeps the local choice");
        direction.reconcile(1L, true, true);
        assertTrue(direction.backwards(), "a running task's direction wins");
        direction.toggle();
        direction.reconcile(null, true, false);
        assertTrue(direction.backwards(), "a new primary crank starts from the server again");
    }

    @Test
    void ysmPlayerMenuHidesOnlyTheCalamityModels() {
        Map<String, Object> models = new LinkedHashMap<>();
        models.put("zeta", 1);
        models.put("calamity_kraken", 2);
        models.put("alpha_calamity_", 3);
        Map<String, Object> visible = YsmPlayerMenuFilter.visibleCopy(models);
        assertEquals(List.of("zeta", "alpha_calamity_"), List.copyOf(visible.keySet()));
        assertEquals(3, models.size(), "YSM's own map is left untouched");
        assertNull(YsmPlayerMenuFilter.visibleCopy(null));
    }

    /** A choice made for a body moves to its mind once known, reaches the mind's next body and survives a reload from disk. */
    @Test
    void appearanceChoicesFollowTheMindAndSurviveAReload() {
        UUID body = UUID.randomUUID();
        UUID nextBody = UUID.randomUUID();
        UUID mind = UUID.randomUUID();
        MindAppearanceSelections.choose(body, "ysm:girl");
        MindAppearanceSelections.identity(new MindAppearanceIdentity.Identity(body, mind, "她"));
        MindAppearanceSelections.identity(new MindAppearanceIdentity.Identity(nextBody, mind, "她"));
        assertEquals("ysm:girl", MindAppearanceSelections.selected(nextBody));

        MindAppearanceSelections.choose(UUID.randomUUID(), "other");
        UUID stray = UUID.randomUUID();
        MindAppearanceSelections.choose(stray, "stray");
        MindAppearanceSelections.identity(new MindAppearanceIdentity.Identity(stray, mind, "她"));
        assertEquals("ysm:girl", MindAppearanceSelections.selected(stray), "an existing mind choice is not overwritten");

        MindAppearanceSelections.reloadSettings();
        assertEquals("ysm:girl", MindAppearanceSelections.selected(body));
        MindAppearanceSelections.inherit(nextBody);
        MindAppearanceSelections.reloadSettings();
        assertFalse(MindAppearanceSelections.hasOverride(body));
    }

    private static Sporeai.MindListEntry entry(String id, String status, String countdownKind, long countdownTick) {
        return new Sporeai.MindListEntry(id, id, id, false, true, false, true, false, false, 50, status, "NEUTRAL",
                3, 3, 100, "", "LIVE", "minecraft:overworld", 0, 64, 0, countdownKind, countdownTick);
    }
}
