/*
 * Tests the provider profile payloads on one shared test game. One test drives the editor screen
 * through clicks and typed text; the other sends payloads directly and checks the reason code
 * returned for each. Server state is read from MindAIRoutingProfileConfig and client state from
 * MindAIProviderProfileClientState, which holds the synced list and the last result one tick after
 * a send. Together they check that keys stay off the client, that non-operators are refused, and
 * that a profile in use cannot be deleted.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sx.sporeaimod.ai.MindAIProviderProfileDraft;
import com.sx.sporeaimod.ai.MindAIProviderProfileMutationService;
import com.sx.sporeaimod.ai.MindAIRoutingProfileCatalog;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;
import com.sx.sporeaimod.network.PacketDistributor;

/** The provider profile payloads, started from the profile editor the mind AI screen opens. */
class ProviderProfilePayloadJobsTest {
    private static TestGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
        // The mind AI configuration is reloaded once, before any test runs.
        game.command("/sporemind ai reload");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static MindAIRoutingProfileCatalog.ProviderProfile stored(String id) {
        // Reads the profile the server stores under this id; null when none exists.
        return MindAIRoutingProfileConfig.get().providerProfiles().get(id);
    }

    private static MindAIProviderProfilePayloads.SyncProviderProfilesPayload clientList() {
        // Returns the client's latest synced copy of the profile list and its manage flag.
        return MindAIProviderProfileClientState.snapshot();
    }

    private static boolean listed(String id) {
        return clientList().profiles().stream().anyMatch(p -> p.profileId().equals(id));
    }

    /** Sends a change as the editor does, with no screen open, and returns the reason the client got. */
    private static String send(com.sx.sporeaimod.network.CustomPacketPayload change) {
        // The old result is cleared first, so the not-null check proves that this change got its
        // own answer.
        MindAIProviderProfileClientState.clearResult();
        PacketDistributor.sendToServer(change);
        // One tick lets the server handle the change and send its reply.
        game.tick(1);
        assertNotNull(MindAIProviderProfileClientState.result(), "no result");
        return MindAIProviderProfileClientState.result().reasonCode();
    }

    private static MindAIProviderProfilePayloads.UpsertProviderProfilePayload upsert(String id, String url,
                                                                                    String key) {
        // Builds a CUSTOM provider upsert with display name "Name " plus the id, an empty third
        // field, and model "model-" plus the id.
        return new MindAIProviderProfilePayloads.UpsertProviderProfilePayload(id, "Name " + id, "", "CUSTOM", url,
                key, "model-" + id);
    }

    @Test
    void editorCreatesAndDeletesAProfileAndNeverGetsItsKeyBack() {
        // Any open screen is closed before the editor is reached through its key, the AI button
        // and the manage button.
        Minecraft.m_91087_().m_91152_(null);
        game.client("key key.spore_ai.select_mind");
        game.client("click AI");
        game.client("click 管理独立 AI 配置");
        game.tick(1);
        assertTrue(Minecraft.m_91087_().f_91080_ instanceof MindAIProviderProfileEditorScreen, game.client("screen"));
        assertTrue(clientList().canManage());
        assertFalse(listed("tnet1-beta"));

        // Fields are found by their placeholder texts and filled in order: id, display name, then
        // new key.
        game.client("click 例如：mind_deepseek（保存后不可修改）");
        game.client("type tnet1-beta");
        game.client("click 例如：DeepSeek 独立配置");
        game.client("type Beta");
        game.client("click 新的 API 密钥（Key）");
        game.client("type sk-beta-secret");
        game.client("click 保存独立 AI 配置");
        game.tick(1);
        // The server stores the key and display name exactly as typed.
        assertEquals("sk-beta-secret", stored("tnet1-beta").apiKey());
        assertEquals("Beta", stored("tnet1-beta").displayName());
        assertTrue(listed("tnet1-beta"), String.valueOf(clientList()));
        // Each listed profile reports that it has a key, yet the key text appears neither in the
        // screen dump nor in the list's string form.
        assertTrue(clientList().profiles().stream().allMatch(p -> p.hasApiKey()));
        String screen = game.client("screen");
        assertTrue(screen.contains("已创建独立 AI 配置：Beta"), screen);
        assertFalse(screen.contains("sk-beta-secret") || clientList().toString().contains("sk-beta-secret"), screen);

        // The delete button removes the profile on both the server and the client list.
        game.client("click 删除独立 AI 配置");
        game.tick(1);
        assertEquals(null, stored("tnet1-beta"));
        assertFalse(listed("tnet1-beta"), String.valueOf(clientList()));
    }

    @Test
    void profileChangesAreRefusedWithTheirReason() {
        Minecraft.m_91087_().m_91152_(null);
        assertEquals("OK", send(upsert("tnet1-used", "https://used.example/v1", "sk-used")));
        UUID mind = MindIdentityManager.resolveActiveMind(game.player());
        // Routing Dev's active mind to tnet1-used makes that profile in use.
        HiveWorldData.get(game.level()).setMindAIRoutingSelection(mind, new MindAIRoutingSelection("tnet1-used", ""));

        // Permission level 0 makes Dev a non-operator; finally restores level 4 even if a check
        // fails.
        game.player().setPermissionLevel(0);
        try {
            PacketDistributor.sendToServer(new MindAIProviderProfilePayloads.RequestProviderProfilesPayload());
            game.tick(1);
            assertFalse(clientList().canManage());
            assertTrue(clientList().profiles().isEmpty(), "a non-operator got the profiles");
            assertEquals("NO_PERMISSION", send(upsert("tnet1-used", "https://evil.example/v1", "sk-evil")));
            assertEquals("NO_PERMISSION", send(
                    new MindAIProviderProfilePayloads.DeleteProviderProfilePayload("tnet1-used")));
        } finally {
            game.player().setPermissionLevel(4);
        }
        // The refused upsert left the stored URL unchanged.
        assertEquals("https://used.example/v1", stored("tnet1-used").apiUrl());

        // A new profile with an empty key is refused for a missing key; an ftp URL or an id
        // containing a space is an invalid request; none of them stores tnet1-new.
        assertEquals("MISSING_API_KEY", send(upsert("tnet1-new", "https://new.example/v1", "")));
        assertEquals("INVALID_REQUEST", send(upsert("tnet1-new", "ftp://new.example/v1", "sk-new")));
        assertEquals("INVALID_REQUEST", send(upsert("bad id", "https://new.example/v1", "sk-new")));
        assertEquals(null, stored("tnet1-new"));
        assertEquals("NOT_FOUND", send(new MindAIProviderProfilePayloads.DeleteProviderProfilePayload("tnet1-none")));
        assertEquals("PROFILE_IN_USE", send(
                new MindAIProviderProfilePayloads.DeleteProviderProfilePayload("tnet1-used")));
        assertNotNull(stored("tnet1-used"));

        // An upsert whose key is a single space changes the URL but keeps the stored key.
        assertEquals("OK", send(upsert("tnet1-used", "https://moved.example/v1", " ")));
        assertEquals("sk-used", stored("tnet1-used").apiKey(), "a blank key must keep the stored one");
    }
}
