/*
 * Checks the personality mutation rules and their network round trip. Each change is driven either
 * through the personality screen that the monitor opens, or through direct calls to the service,
 * and the test reads back both the server store and the client's synced copy. Tests summon a fresh
 * mind each time, so their revisions do not interfere. A change that is accepted raises the stored
 * revision by one, and the client's copy must follow it. A change that is refused leaves both the
 * store and the client copy untouched and reports a reason code.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sx.sporeaimod.MindPersonalityMutationResult.Reason;
import com.sx.sporeaimod.network.PacketDistributor;

/** The personality payloads, started from the personality screen the monitor opens. */
class MindPersonalityPayloadJobsTest {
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

    private static MindPersonalitySavedData store() {
        return MindPersonalitySavedData.get(game.level());
    }

    private static UUID newMind() {
        // The reply must report a summon, and the received messages are shown if it does not. The
        // summoned mind is then the active one, which the next line reads.
        assertTrue(game.command("/sporeai summon_initial_mind").contains("生成"), game.received());
        return MindIdentityManager.resolveActiveMind(game.player());
    }

    /** Monitor, browse to the mind, personality button, browse the candidate to it and select it. */
    private static String select(UUID mind) {
        Minecraft.m_91087_().m_91152_(null);
        game.client("key key.spore_ai.select_mind");
        // The loop makes at most one more press than there are minds, so it stops even if the mind
        // is never shown.
        for (int i = 0; i <= SporeaiClient.ClientData.minds.size()
                && !mind.toString().equals(SporeaiClient.ClientData.viewedMind().mindUuid()); i++) {
            game.client("click 下一个");
        }
        game.client("click 人格剧本");
        game.client("click 选择此心智");
        game.tick(1);
        String screen = game.client("screen");
        // The editor must reach its editable state before the caller goes on to press its buttons.
        assertTrue(screen.contains("状态：可编辑"), screen);
        return screen;
    }

    private static MindPersonalityMutationResult set(UUID mind, List<MindPersonalityStyleTrait> traits,
                                                     String script, long revision) {
        // Uses a fixed seven-axis profile and the AQUA colour, so a call differs only in its
        // traits, script and expected revision.
        return MindPersonalityService.mutate(game.player(), mind, new MindPersonalityProfile(1, 2, 3, 4, 5, 6, 7),
                traits, script, HiveConfig.MindReplyColor.AQUA, revision);
    }

    @Test
    void screenLoadsTheSelectedMindAndSavesTheEditedPersonality() {
        UUID mind = newMind();
        long revision = store().revision(mind);
        select(mind);
        // Opening the editor must fetch the server's current revision into the client.
        assertEquals(revision, SporeaiClient.ClientData.mindPersonality(mind.toString()).revision());

        game.client("click 回复颜色");
        game.client("click 保存完整人格");
        game.tick(1);
        // A single press of the colour button on a fresh mind lands on the first enum constant.
        assertEquals(HiveConfig.MindReplyColor.values()[0], store().replyColor(mind));
        assertEquals(revision + 1, store().revision(mind));
        MindPersonalityPayloads.SyncMindPersonalityPayload synced =
                SporeaiClient.ClientData.mindPersonality(mind.toString());
        assertEquals(revision + 1, synced.revision());
        assertEquals(HiveConfig.MindReplyColor.values()[0].name(), synced.replyColor());
        assertTrue(game.client("screen").contains("revision " + (revision + 1)), game.client("screen"));
    }

    @Test
    void resetButtonRestoresTheDefaultPersonality() {
        UUID mind = newMind();
        // Stores a trait and a script first, so the reset has something to clear.
        assertEquals(Reason.OK, set(mind, List.of(new MindPersonalityStyleTrait("cool", 40)), "旧剧本",
                store().revision(mind)).reason());
        select(mind);
        game.client("click 恢复默认");
        game.tick(1);
        assertEquals(MindPersonalityProfile.canonicalDefault(), store().profile(mind));
        assertTrue(store().styleTraits(mind).isEmpty());
        assertEquals("", store().advancedScript(mind));
        assertEquals(store().revision(mind), SporeaiClient.ClientData.mindPersonality(mind.toString()).revision());
    }

    @Test
    void legacyTemplateIsImportedIntoOneMindAndDismissedForAnother() {
        // Sets the legacy template with a line break and indentation, to check that the import
        // flattens them.
        HiveConfig.PERSONALITY.set("温柔的旧模板\n   第二行");
        try {
            UUID importer = newMind();
            select(importer);
            game.client("click 页面：基础七轴");
            game.client("click 导入旧 Personality 模板");
            game.tick(1);
            assertEquals(LegacyPersonalityImportState.IMPORTED, store().legacyImportState(importer));
            // The line break and the surrounding spaces are collapsed into one space.
            assertEquals("温柔的旧模板 第二行", store().advancedScript(importer));

            UUID dismisser = newMind();
            select(dismisser);
            game.client("click 页面：基础七轴");
            game.client("click 不再提示旧模板");
            game.tick(1);
            assertEquals(LegacyPersonalityImportState.DISMISSED, store().legacyImportState(dismisser));
            assertEquals("", store().advancedScript(dismisser));
            assertEquals(LegacyPersonalityImportState.DISMISSED,
                    SporeaiClient.ClientData.mindPersonality(dismisser.toString()).legacyImportState());
        } finally {
            // Restores the config in a finally block, so a failed assertion cannot leave the
            // template set for the other tests.
            HiveConfig.PERSONALITY.set("");
        }
    }

    @Test
    void personalityChangesAreRefusedWithTheirReason() {
        UUID archived = newMind();
        game.killForGood(archived);
        UUID mind = newMind();
        long revision = store().revision(mind);
        MindPersonalityStyleTrait trait = new MindPersonalityStyleTrait("cool", 40);

        // A negative revision is rejected as a malformed request and carries no snapshot.
        MindPersonalityMutationResult invalid = set(mind, List.of(), "", -1L);
        assertEquals(Reason.INVALID_REQUEST, invalid.reason());
        assertNull(invalid.snapshot());
        // A random id stands for a mind that does not exist.
        MindPersonalityMutationResult hidden = set(UUID.randomUUID(), List.of(), "", 0L);
        assertEquals(Reason.MIND_NOT_FOUND, hidden.reason());
        assertNull(hidden.snapshot(), "an unknown mind leaked a snapshot");
        assertEquals(Reason.ARCHIVED_MIND, set(archived, List.of(), "", 0L).reason());
        // A trait name with a formatting code is refused, and so is a nine-letter name.
        assertEquals(Reason.INVALID_STYLE_TRAIT, set(mind, List.of(new MindPersonalityStyleTrait("§c红", 5)), "",
                revision).reason());
        assertEquals(Reason.INVALID_STYLE_TRAIT, set(mind, List.of(new MindPersonalityStyleTrait("abcdefghi", 5)),
                "", revision).reason());
        // Seven traits are too many. Two names that differ only in letter case, "cool" and "COOL",
        // count as duplicates.
        assertEquals(Reason.TOO_MANY_STYLE_TRAITS, set(mind, Collections.nCopies(7, trait), "", revision).reason());
        assertEquals(Reason.DUPLICATE_STYLE_TRAIT, set(mind, List.of(trait, new MindPersonalityStyleTrait("COOL", 9)),
                "", revision).reason());
        // The script is refused if it spans two lines or runs to 161 characters.
        assertEquals(Reason.INVALID_ADVANCED_SCRIPT, set(mind, List.of(), "一行\n两行", revision).reason());
        assertEquals(Reason.INVALID_ADVANCED_SCRIPT, set(mind, List.of(), "字".repeat(161), revision).reason());
        // This combines an invalid trait with a wrong revision. The invalid-trait reason shows
        // that validation runs before the revision is compared.
        assertEquals(Reason.INVALID_STYLE_TRAIT, set(mind, List.of(new MindPersonalityStyleTrait("", 5)), "",
                revision + 1).reason(), "validation must come before the revision check");
        assertEquals(Reason.STALE_REVISION, set(mind, List.of(trait), "ok", revision + 1).reason());
        // The import is refused because this test expects no legacy template to be available.
        assertEquals(Reason.LEGACY_NOT_AVAILABLE, MindPersonalityService.importLegacy(game.player(), mind, revision)
                .reason());
        // Drops the permission level and restores it to 4 in a finally block, so the tests that
        // follow keep full rights.
        game.player().setPermissionLevel(0);
        try {
            assertEquals(Reason.NO_PERMISSION, set(mind, List.of(), "", revision).reason());
            assertEquals(Reason.NO_PERMISSION, MindPersonalityService.reset(game.player(), mind, revision).reason());
        } finally {
            game.player().setPermissionLevel(4);
        }
        // None of the refused calls above may have raised the stored revision.
        assertEquals(revision, store().revision(mind), "a refused change was stored");

        // The dismiss is accepted and raises the revision. Repeating it with revision + 1
        // therefore passes the revision check and fails only because the decision has already been
        // made.
        assertEquals(Reason.OK, MindPersonalityService.dismissLegacy(game.player(), mind, revision).reason());
        assertEquals(Reason.LEGACY_ALREADY_DECIDED,
                MindPersonalityService.dismissLegacy(game.player(), mind, revision + 1).reason());

        // Requesting a sync first makes sure the client holds a state to compare against.
        PacketDistributor.sendToServer(new MindPersonalityPayloads.RequestMindPersonalityPayload(mind.toString()));
        game.tick(1);
        MindPersonalityPayloads.SyncMindPersonalityPayload before =
                SporeaiClient.ClientData.mindPersonality(mind.toString());
        assertNotNull(before);
        // Revision 0 is stale by now, because the dismiss has already raised it.
        PacketDistributor.sendToServer(new MindPersonalityPayloads.ResetMindPersonalityPayload(mind.toString(), 0L));
        game.tick(1);
        assertEquals("STALE_REVISION", SporeaiClient.ClientData.mindPersonalityResult(mind.toString()).reasonCode());
        // The same object is still held, which shows that the refusal replied with only a result
        // and no new state.
        assertSame(before, SporeaiClient.ClientData.mindPersonality(mind.toString()), "a refusal sent a new state");
    }
}
