/*
 * Drives the /sporemind ai command tree against one shared game. It covers three areas: reloading
 * profiles from the JSON file in the config directory, per-mind provider and request selection
 * with its revision counter, and the permission modes and grants that decide who may edit a mind's
 * routing. Setup creates Alpha, Beta and the archived Omega, binds Dev to Alpha, and logs in Eve
 * without operator rights. stop puts back the permission mode, the profiles file and the loaded
 * global profiles, because these live outside the world and carry over to later games in the JVM.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.ai.MindAIProfilePermissionMode;
import com.sx.sporeaimod.ai.MindAIProfilePermissionRules;
import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /sporemind ai current, profiles, reload, set, clear and permission. */
class MindAICommandJobsTest {
    private static TestGame game;
    private static UUID alpha;
    private static UUID beta;
    /**
     * Killed for good in setup, so in every test Omega stands for an archived mind.
     */
    private static UUID omega;
    /**
     * Eve joins without operator rights. Her access comes only from the grants the tests give her.
     */
    private static ServerPlayer eve;
    /** The configs are shared by every game in the JVM: the catalogue found is put back after. */
    private static String foundProfiles;

    @BeforeAll
    static void start() throws IOException {
        game = TestGame.start();
        // Read before any test rewrites the file; null when there was none. stop uses this to
        // decide between restoring the file and only deleting it.
        foundProfiles = Files.isRegularFile(profiles()) ? Files.readString(profiles()) : null;
        game.tick(2);
        // Alpha renames the mind Dev already has. Beta and Omega each rename a freshly summoned
        // proto.
        alpha = named("Alpha", false);
        beta = named("Beta", true);
        omega = named("Omega", true);
        game.killForGood(omega);
        // Later commands act on the active mind, so Alpha is made active again after the two
        // summons.
        game.command("/sporemind bind Alpha");
        // A second player without operator rights joins.
        game.console("login Eve");
        eve = game.host.player("Eve");
    }

    @AfterAll
    static void stop() throws IOException {
        // Resets the mode while Dev still has rights, so the TOML no longer holds a mode set by a
        // test.
        game.command("/sporemind ai permission mode hybrid");
        Files.deleteIfExists(profiles());
        if (foundProfiles != null) Files.writeString(profiles(), foundProfiles);
        // Reloading after the file is restored makes the in-memory global profiles match that file
        // again.
        MindAIRoutingRuntime.reloadGlobalProfiles();
        game.close();
    }

    /**
     * Returns the active mind after the rename. When summon is true that is the new proto, because
     * the summon makes it active.
     */
    private static UUID named(String name, boolean summon) {
        if (summon) game.command("/sporeai summon_proto");
        game.command("/sporemind rename " + name);
        return MindIdentityManager.resolveActiveMind(game.player());
    }

    private static Path profiles() {
        return FMLPaths.CONFIGDIR.get().resolve("spore_ai-ai-profiles.json");
    }

    private static HiveWorldData hive() {
        return HiveWorldData.get(game.level());
    }

    @Test
    void profilesAreReloadedAndSelectedForTheActiveMind() throws IOException {
        // Setup or another test may have left a different mind bound. set and current below act on
        // the active mind.
        game.command("/sporemind bind Alpha");
        // With no file, reload finds zero profiles of either kind, and the profile list offers
        // only global.
        Files.deleteIfExists(profiles());
        assertTrue(game.command("/sporemind ai reload").contains("0 个 Provider，0 个 Request profile"));
        assertTrue(game.command("/sporemind ai profiles").contains("Provider profiles: §f(无，仅可使用 global)"));
        Files.createDirectories(profiles().getParent());
        // 'bad id' contains a space and is dropped at reload, which leaves 2 providers. 'draft'
        // has no apiKey: it is listed, but set refuses it below just as it refuses an unknown id.
        Files.writeString(profiles(), """
                {"providerProfiles": [
                  {"id": "main", "apiUrl": "http://127.0.0.1:1/v1", "apiKey": "k", "model": "m"},
                  {"id": "draft", "apiUrl": "http://127.0.0.1:1/v1", "model": "m"},
                  {"id": "bad id", "apiUrl": "u", "apiKey": "k", "model": "m"}],
                 "requestProfiles": [{"id": "short", "maxOutputTokensCap": 200}]}
                """);
        assertTrue(game.command("/sporemind ai reload").contains("2 个 Provider，1 个 Request profile"));
        String list = game.command("/sporemind ai profiles");
        // The providers come out as draft, main, not in file order.
        assertTrue(list.contains("Provider profiles: §fdraft, main\n") && list.contains("Request profiles: §fshort"), list);

        // The revision taken before set must grow, so clients holding the old one are refused
        // later.
        long revision = hive().getMindAIRoutingRevision(alpha);
        String reply = game.command("/sporemind ai set main short");
        assertTrue(reply.contains("已更新当前心智：provider=main, request=short"), reply);
        assertEquals(new MindAIRoutingSelection("main", "short"), hive().getMindAIRoutingSelection(alpha));
        assertTrue(hive().getMindAIRoutingRevision(alpha) > revision);
        assertTrue(game.command("/sporemind ai current").contains("Alpha（#" + MindIdentityManager.shortId(alpha)
                + "） provider=main, request=short"));

        // Three refusals: the draft provider, an unknown request profile named long, and a
        // 65-character id. Only the last gets the invalid-id message. None of them changes the
        // stored selection.
        for (String refused : new String[] { "draft short", "main long", "x".repeat(65) + " short" }) {
            reply = game.command("/sporemind ai set " + refused);
            assertTrue(reply.contains(refused.startsWith("x") ? "Profile ID 无效" : "Profile 不存在"), reply);
        }
        assertEquals(new MindAIRoutingSelection("main", "short"), hive().getMindAIRoutingSelection(alpha));
        // A dash in the request position stands for global.
        assertTrue(game.command("/sporemind ai set main -").contains("provider=main, request=global"));
        // The hint's alias 默认 is given quoted, as a quotable string argument takes it.
        assertTrue(game.command("/sporemind ai set \"默认\" short").contains("provider=global, request=short"));
        // GLOBAL in upper case is accepted as the provider. main exists only as a provider
        // profile, so as the request profile it is not found.
        assertTrue(game.command("/sporemind ai set GLOBAL \"main\"").contains("Profile 不存在"));
        assertTrue(game.command("/sporemind ai set GLOBAL short").contains("provider=global, request=short"));
        assertTrue(game.command("/sporemind ai clear").contains("当前心智已恢复继承全局 AI 配置"));
        assertTrue(game.command("/sporemind ai current").contains("provider=global, request=global"));
        // At permission level 0, current no longer shows the routing line. Level 4 is restored in
        // finally so later commands keep operator rights.
        try {
            game.player().setPermissionLevel(0);
            assertFalse(game.command("/sporemind ai current").contains("[AI 路由]"));
        } finally {
            game.player().setPermissionLevel(4);
        }
    }

    @Test
    void permissionGrantsAndModesDecideWhoMayEdit() throws IOException {
        String check = "/sporemind ai permission mind check Eve ";
        // In the default hybrid mode, before any grant, Eve has no way to edit.
        assertTrue(game.command(check + "Alpha").contains("Eve -> #" + MindIdentityManager.shortId(alpha)
                + "：mode=HYBRID, OP=false, global=false, perMind=false, final=false"));
        assertTrue(game.command("/sporemind ai permission global grant Eve").contains("已授予玩家 Eve 的全局 AI Profile 编辑权限"));
        // Granting the same right twice reports no change instead of failing.
        assertTrue(game.command("/sporemind ai permission global grant Eve").contains("没有发生变化"));
        // The lower-case alpha still finds the mind, so mind names match regardless of case.
        assertTrue(game.command(check + "alpha").contains("global=true, perMind=false, final=true"));

        // game.as runs the command as Eve. The mode stays HYBRID, which the next assertion checks.
        game.as("Eve", "/sporemind ai permission mode op_only");
        assertEquals(MindAIProfilePermissionMode.HYBRID, MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get(), "Eve is no operator");
        assertTrue(game.command("/sporemind ai permission mode op_only").contains("权限模式已切换为 OP_ONLY"));
        assertEquals(MindAIProfilePermissionMode.OP_ONLY, MultiMindConfig.AI_PROFILE_PERMISSION_MODE.get());
        // The mode is written through to the common TOML in the config directory, which is why
        // stop resets it.
        assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("spore_ai-common.toml")).contains("OP_ONLY"));
        // Under OP_ONLY, Eve's global grant no longer counts, while Dev passes on operator rights
        // alone.
        assertTrue(game.command(check + "Alpha").contains("final=false"));
        assertTrue(game.command("/sporemind ai permission mind check Dev Alpha").contains("OP=true, global=false, perMind=false, final=true"));

        game.command("/sporemind ai permission mode per_mind_allowlist");
        String reply = game.command("/sporemind ai permission mind grant Eve " + MindIdentityManager.shortId(beta));
        assertTrue(reply.contains("已授予玩家 Eve 对 Beta（#" + MindIdentityManager.shortId(beta) + "）的编辑权限"), reply);
        // Omega is archived and can still be granted by name.
        assertTrue(game.command("/sporemind ai permission mind grant Eve Omega").contains("对 Omega（"));
        assertTrue(game.command("/sporemind ai permission mind grant Eve Nobody").contains("找不到心智“Nobody”"));
        // A mind keeps its default name 心智-XXXX until renamed; quoted, that name is taken.
        game.command("/sporeai summon_proto");
        UUID unnamed = MindIdentityManager.resolveActiveMind(game.player());
        game.command("/sporemind bind Alpha");
        // The default name is quoted so the command parses it as one string argument.
        String quoted = "\"" + hive().getMindName(unnamed) + "\"";
        assertTrue(game.command("/sporemind ai permission mind grant Eve " + quoted).contains("对 心智-"), game.received());
        assertTrue(game.command(check + quoted).contains("perMind=true, final=true"), game.received());
        // Under PER_MIND_ALLOWLIST only per-mind grants count. Beta passes, and Alpha fails even
        // though global=true.
        assertTrue(game.command(check + "Beta").contains("global=true, perMind=true, final=true"));
        assertTrue(game.command(check + "Alpha").contains("global=true, perMind=false, final=false"));
        // The UUID itself is accepted as the mind argument. Omega is granted but still not
        // editable, being archived.
        assertTrue(game.command(check + omega).contains("perMind=true, final=false"));

        // The list shows the mode, the global grantees by UUID, and each mind's grantees.
        String list = game.command("/sporemind ai permission mind list");
        assertTrue(list.contains("模式：§fPER_MIND_ALLOWLIST") && list.contains("全局授权 UUID：§f[" + eve.getUUID() + "]")
                && list.contains("- Beta §8#" + MindIdentityManager.shortId(beta) + " §7=> §f[" + eve.getUUID() + "]")
                && list.contains("- Omega §8#"), list);

        // What Eve may do through the selection service follows the same decision.
        long revision = hive().getMindAIRoutingRevision(beta);
        // A blank provider and an empty request at the current revision succeed. Repeating with
        // that same revision is then stale, so the success advanced the revision.
        assertEquals(MindAIProfileMutationResult.Reason.OK,
                MindAIProfileSelectionService.mutateSelection(eve, beta, " ", "", revision).reason());
        assertEquals(MindAIProfileMutationResult.Reason.STALE_REVISION,
                MindAIProfileSelectionService.mutateSelection(eve, beta, "", "", revision).reason());
        assertEquals(MindAIProfileMutationResult.Reason.NO_PERMISSION,
                MindAIProfileSelectionService.mutateSelection(eve, alpha, "", "", hive().getMindAIRoutingRevision(alpha)).reason());
        // The archived check refuses even Dev, who has operator rights.
        assertEquals(MindAIProfileMutationResult.Reason.ARCHIVED_MIND,
                MindAIProfileSelectionService.mutateSelection(game.player(), omega, "", "", 0).reason());
        assertEquals(MindAIProfileMutationResult.Reason.MIND_NOT_FOUND,
                MindAIProfileSelectionService.mutateSelection(game.player(), UUID.randomUUID(), "", "", 0).reason());
        // A revision of -1 is refused as invalid before any permission or staleness check applies.
        assertEquals(MindAIProfileMutationResult.Reason.INVALID_REQUEST,
                MindAIProfileSelectionService.mutateSelection(game.player(), alpha, "", "", -1).reason());

        // Writes the access data into a fresh tag and loads a new instance from it. Global and
        // per-mind grants, Omega's included, must survive the round trip.
        MindAIAccessWorldData saved = MindAIAccessWorldData.load(MindAIAccessWorldData.get(game.level()).m_7176_(new CompoundTag()));
        assertTrue(saved.isGlobalEditor(eve.getUUID()) && saved.isMindEditor(beta, eve.getUUID())
                && saved.isMindEditor(omega, eve.getUUID()) && !saved.isMindEditor(alpha, eve.getUUID()));

        assertTrue(game.command("/sporemind ai permission global revoke Eve").contains("已撤销玩家 Eve"));
        assertTrue(game.command("/sporemind ai permission mind revoke Eve Beta").contains("已撤销玩家 Eve 对 Beta"));
        // Revoking twice reports no change, just as granting twice did.
        assertTrue(game.command("/sporemind ai permission mind revoke Eve Beta").contains("没有发生变化"));
        list = game.command("/sporemind ai permission mind list");
        assertTrue(list.contains("全局授权 UUID：§f(无)") && !list.contains("- Beta"), list);
        // Resets the mode so other tests in this class start from hybrid.
        game.command("/sporemind ai permission mode hybrid");
    }

    @Test
    void permissionRulesLetOperatorsAlwaysEditAndEachModeReadItsGrants() {
        // In every mode an operator may edit, and a player with no grants may not.
        for (MindAIProfilePermissionMode mode : MindAIProfilePermissionMode.values()) {
            assertTrue(MindAIProfilePermissionRules.canEdit(mode, true, false, false), mode.name());
            assertFalse(MindAIProfilePermissionRules.canEdit(mode, false, false, false), mode.name());
        }
        // OP_ONLY ignores both grants. GLOBAL_ALLOWLIST reads only the global grant and
        // PER_MIND_ALLOWLIST only the per-mind one. HYBRID accepts the global grant.
        assertFalse(MindAIProfilePermissionRules.canEdit(MindAIProfilePermissionMode.OP_ONLY, false, true, true));
        assertTrue(MindAIProfilePermissionRules.canEdit(MindAIProfilePermissionMode.GLOBAL_ALLOWLIST, false, true, false));
        assertFalse(MindAIProfilePermissionRules.canEdit(MindAIProfilePermissionMode.GLOBAL_ALLOWLIST, false, false, true));
        assertTrue(MindAIProfilePermissionRules.canEdit(MindAIProfilePermissionMode.PER_MIND_ALLOWLIST, false, false, true));
        assertFalse(MindAIProfilePermissionRules.canEdit(MindAIProfilePermissionMode.PER_MIND_ALLOWLIST, false, true, false));
        assertTrue(MindAIProfilePermissionRules.canEdit(MindAIProfilePermissionMode.HYBRID, false, true, false));
        // A null mode still lets a player with only a per-mind grant edit.
        assertTrue(MindAIProfilePermissionRules.canEdit(null, false, false, true));
    }
}
