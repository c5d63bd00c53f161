/*
 * Tests the payloads behind the per-mind AI profile screen on one shared game. The client sends
 * SetMindAIProfilePayload or RequestMindAIProfilePayload through PacketDistributor, the server
 * answers within a tick, and SporeaiClient.ClientData holds the sync and result payloads the
 * assertions read. Setup reloads the profiles and adds the provider tnet1-alpha, which the screen
 * test expects as the first option. Each test summons its own mind through newMind, which also
 * makes it active, so the tests do not share routing state.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sx.sporeaimod.ai.MindAIProviderProfileDraft;
import com.sx.sporeaimod.ai.MindAIProviderProfileMutationService;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;
import com.sx.sporeaimod.network.PacketDistributor;

/** The per-mind AI profile payloads, started from the monitor's AI button and the profile screen. */
class MindAIProfilePayloadJobsTest {
    private static TestGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
        game.command("/sporemind ai reload");
        // The success is asserted in setup, so a failed upsert stops the class before any test
        // depends on the provider.
        assertTrue(MindAIProviderProfileMutationService.upsert(new MindAIProviderProfileDraft("tnet1-alpha", "Alpha",
                "alpha-pub", "OPENAI", "https://alpha.example/v1", "sk-alpha", "alpha-model")).success());
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static HiveWorldData hive() {
        return HiveWorldData.get(game.level());
    }

    private static UUID newMind() {
        // The summon reply is checked first; otherwise the active mind returned could be an older
        // one.
        assertTrue(game.command("/sporeai summon_initial_mind").contains("生成"), game.received());
        return MindIdentityManager.resolveActiveMind(game.player());
    }

    /** Sends a selection change as the profile screen does and returns the reason the client got. */
    private static String save(UUID mind, String providerId, long revision) {
        // Clearing first means the result read below cannot be one left by an earlier save for the
        // same mind.
        SporeaiClient.ClientData.clearMindAIProfileResult(mind.toString());
        // The request profile id is always empty here, so only the provider choice and the
        // revision vary.
        PacketDistributor.sendToServer(new MindAIProfilePayloads.SetMindAIProfilePayload(mind.toString(), providerId,
                "", revision));
        game.tick(1);
        MindAIProfilePayloads.MindAIProfileResultPayload result = SporeaiClient.ClientData.mindAIProfileResult(
                mind.toString());
        assertNotNull(result, "no result for " + providerId);
        return result.reasonCode();
    }

    @Test
    void profileScreenShowsTheMindsRoutingAndSavesTheChosenProvider() {
        UUID mind = newMind();
        Minecraft.m_91087_().m_91152_(null);
        game.client("key key.spore_ai.select_mind");
        // Clicks next until the viewed mind is the new one. At most minds.size() + 1 clicks are
        // made, so a missing mind ends the loop and the assertion on shown fails.
        for (int i = 0; i <= SporeaiClient.ClientData.minds.size()
                && !mind.toString().equals(SporeaiClient.ClientData.viewedMind().mindUuid()); i++) {
            game.client("click 下一个");
        }
        // The AI button asks the server for this mind's profile state. One tick is enough for the
        // sync payload to arrive.
        game.client("click AI");
        game.tick(1);
        MindAIProfilePayloads.SyncMindAIProfilePayload shown = SporeaiClient.ClientData.mindAIProfile(mind.toString());
        assertNotNull(shown, game.client("screen"));
        assertTrue(shown.editable());
        assertEquals("tnet1-alpha", shown.providerOptions().get(0).profileId());
        assertTrue(game.client("screen").contains("状态：可编辑"), game.client("screen"));

        // The AI source button and the save button together must store tnet1-alpha as the
        // provider.
        game.client("click AI 来源");
        game.client("click 保存此心智 AI 选择");
        game.tick(1);
        MindAIRoutingSelection stored = hive().getMindAIRoutingSelection(mind);
        assertEquals("tnet1-alpha", stored.providerProfileId());
        // A new mind's revision starts at 0, so one save makes it 1. The client copy is refreshed,
        // including the display name Alpha.
        assertEquals(1L, hive().getMindAIRoutingRevision(mind));
        MindAIProfilePayloads.SyncMindAIProfilePayload synced = SporeaiClient.ClientData.mindAIProfile(mind.toString());
        assertEquals("tnet1-alpha", synced.providerProfileId());
        assertEquals("Alpha", synced.providerDisplayName());
        assertEquals(1L, synced.revision());
        assertTrue(game.client("screen").contains("保存成功"), game.client("screen"));
    }

    @Test
    void selectionChangesAreRefusedWithTheirReasonAndNoNewState() {
        // Archived here so the refusal list below has a mind to report as archived.
        UUID archived = newMind();
        game.killForGood(archived);
        UUID mind = newMind();
        long revision = hive().getMindAIRoutingRevision(mind);
        PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(mind.toString()));
        game.tick(1);
        // Kept so the last check can tell whether any refusal sent a fresh state.
        MindAIProfilePayloads.SyncMindAIProfilePayload before = SporeaiClient.ClientData.mindAIProfile(mind.toString());
        assertNotNull(before);

        // In order: an id with illegal characters, a negative revision, an unknown mind, the
        // archived mind, an unknown profile, and a revision one ahead of the stored one.
        assertEquals("INVALID_REQUEST", save(mind, "bad id!", revision));
        assertEquals("INVALID_REQUEST", save(mind, "", -1L));
        assertEquals("MIND_NOT_FOUND", save(UUID.randomUUID(), "", 0L));
        assertEquals("ARCHIVED_MIND", save(archived, "", 0L));
        assertEquals("PROFILE_NOT_FOUND", save(mind, "tnet1-missing", revision));
        assertEquals("STALE_REVISION", save(mind, "tnet1-alpha", revision + 1));
        // At level 0 the save is refused, and a fresh request reports the mind as not editable.
        game.player().setPermissionLevel(0);
        try {
            assertEquals("NO_PERMISSION", save(mind, "tnet1-alpha", revision));
            PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(mind.toString()));
            game.tick(1);
            assertFalse(SporeaiClient.ClientData.mindAIProfile(mind.toString()).editable(), "a viewer may edit");
        } finally {
            game.player().setPermissionLevel(4);
        }
        // None of the refusals moved the revision or stored a provider.
        assertEquals(revision, hive().getMindAIRoutingRevision(mind));
        MindAIRoutingSelection selection = hive().getMindAIRoutingSelection(mind);
        assertTrue(selection == null || selection.providerProfileId().isEmpty(), String.valueOf(selection));

        // Puts before back into the client data and sends one more refused save. The client must
        // still hold that same object, so a refusal sends only a result and no new sync.
        SporeaiClient.ClientData.applyMindAIProfile(before);
        assertEquals("STALE_REVISION", save(mind, "", revision + 3));
        assertSame(before, SporeaiClient.ClientData.mindAIProfile(mind.toString()), "a refusal sent a new state");
    }

    @Test
    void aProviderWithALongPublicModelNameStillReachesTheViewers() {
        // A 200-character public model name must not stop the sync payload from reaching the
        // client. The full name must arrive unchanged.
        String model = "m".repeat(200);
        assertTrue(MindAIProviderProfileMutationService.upsert(new MindAIProviderProfileDraft("tnet1-long", "Long",
                model, "CUSTOM", "https://long.example/v1", "sk-long", "long-model")).success());
        UUID mind = newMind();
        PacketDistributor.sendToServer(new MindAIProfilePayloads.RequestMindAIProfilePayload(mind.toString()));
        game.tick(1);
        MindAIProfilePayloads.SyncMindAIProfilePayload shown = SporeaiClient.ClientData.mindAIProfile(mind.toString());
        assertNotNull(shown, "the profile of every mind became unreadable");
        assertTrue(shown.providerOptions().stream().anyMatch(o -> o.publicModelName().equals(model)));
    }
}
