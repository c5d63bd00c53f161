/*
 * Checks that state made in one test game is still there after the game restarts on the same
 * directory: world saved data, a mind summoned before the first tick, mind cores and legacy
 * helpers, and two block entities. Each test changes state through commands, chat, console or
 * client clicks. It then restarts in one of two ways: in place with the console "restart", or by
 * closing the game and reopening it with TestGame.restart. Between the two games of the first
 * test, the global AI routing runtime is cleared, so any routing read afterward must have been
 * loaded from disk.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;
import com.sx.sporeaimod.compat.create.MindResonanceDriveBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.Test;

/**
 * The world's saved data files, its entities and its blocks, written when the game
 * stops and read when it starts again; a legacy helper loaded from disk is migrated to an affiliation.
 */
class SavedWorldJobsTest {
    @Test
    void worldSavedDataComesBackAfterARestart() {
        // Declared outside the try so that the directory and mind id outlive the first game and
        // can reopen and check it.
        Path dir;
        UUID mind;
        // The file checks below run only after try-with-resources has closed this game, because
        // the data is written when the game stops.
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            dir = game.gameDir();
            mind = MindIdentityManager.resolveActiveMind(game.player());
            game.command("/sporemind rename Ava");
            game.chat("这里是我家", 1);
            game.command("/sporemind ai permission global grant Dev");
            // The selection is set directly on HiveWorldData. Its provider id p1 is what the
            // runtime must resolve after the restart.
            HiveWorldData.get(game.level()).setMindAIRoutingSelection(mind, new MindAIRoutingSelection("p1", "r1"));
            MindPersonalitySavedData personality = MindPersonalitySavedData.get(game.level());
            // The mind's current revision is passed as the expected one, so trySet should succeed.
            // The seven values are compared as a whole after the restart.
            assertTrue(personality.trySet(mind, new MindPersonalityProfile(1, 2, 3, 4, 5, 6, 7), personality.revision(mind)));
        }
        // Each saved data kind must have its own .dat file under world/data. The name doubles as
        // the assertion message, so a failure names the missing file.
        for (String name : List.of("spore_ai_hive", "spore_ai_multi_mind", "spore_ai_mind_personality",
                "spore_ai_mind_ai_access", "spore_ai_player_homes")) {
            assertTrue(Files.isRegularFile(dir.resolve("world/data/" + name + ".dat")), name);
        }
        // The routing runtime is global and lives past a game. Emptying it means the resolve after
        // the restart passes only if the selection was reloaded from disk.
        MindAIRoutingRuntime.global().clearAll();
        try (TestGame game = TestGame.restart(dir)) {
            game.tick(1);
            UUID dev = game.player().m_20148_();
            assertEquals("Ava", HiveWorldData.get(game.level()).getMindName(mind));
            assertEquals(mind, HiveWorldData.get(game.level()).getActiveMind(dev));
            assertEquals("p1", MindAIRoutingRuntime.global().resolve(mind).providerProfileId());
            assertEquals(new MindPersonalityProfile(1, 2, 3, 4, 5, 6, 7), MindPersonalitySavedData.get(game.level()).profile(mind));
            assertEquals("主基地", PlayerHomeSavedData.get(game.level()).getHomes(dev).get(0).name());
            assertTrue(MindAIAccessWorldData.get(game.level()).isGlobalEditor(dev));
            // Resets the selection to null, so the global runtime is left without p1 for later
            // code.
            HiveWorldData.get(game.level()).setMindAIRoutingSelection(mind, null);
        }
    }

    /** A mind Dev summons before the server's first tick is saved with the world at the restart. */
    @Test
    void aMindSummonedBeforeTheFirstTickComesBackAfterARestart() {
        try (TestGame game = TestGame.start()) {
            // Sent before any tick, so the mind exists only in the state set up before the first
            // tick when the restart saves the world.
            game.console("/sporeai summon_initial_mind");
            UUID mind = MindIdentityManager.resolveActiveMind(game.player());
            // Restarts in place. One tick afterward must be enough for findMindEntity to locate
            // the loaded mind.
            game.console("restart");
            game.tick(1);
            assertNotNull(MindIdentityManager.findMindEntity(game.host.server(), mind));
        }
    }

    @Test
    void entitiesComeBackFromDiskWithTheirMindDataAndLegacyHelpersAreMigrated() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            UUID mind = MindIdentityManager.resolveActiveMind(game.player());
            // Keeps the core's id to show that the entity loaded after the restart is the same
            // one, not a new spawn.
            UUID core = MindIdentityManager.findMindEntity(game.host.server(), mind).m_20148_();
            // A helper as an older version of the mod saved it: the tag and the helper mind id only.
            game.command("/summon spore:delusioner 4 64 4 {Tags:[\"spore_helper\"],ForgeData:{spore_ai_helper_mind_id:\""
                    + mind + "\"}}");
            // Before the restart the helper's affiliated mind id is the empty string, so the
            // migration seen later can only come from loading.
            assertEquals("", game.nearest("spore:delusioner").getPersistentData().m_128461_("spore_ai_affiliated_mind_id"));
            game.console("restart");
            game.tick(2);
            Entity loaded = MindIdentityManager.findMindEntity(game.host.server(), mind);
            assertEquals(core, loaded.m_20148_(), "the same core, not a new one");
            // Counts entities within 300 of the loaded core whose peeked mind id is this mind.
            // Exactly one is expected, so loading must not leave a second core.
            assertEquals(1, game.level().m_6443_(Entity.class, loaded.m_20191_().m_82400_(300.0),
                    entity -> mind.equals(MindIdentityManager.peekMindId(entity))).size());
            Entity helper = game.nearest("spore:delusioner");
            assertEquals(mind.toString(), helper.getPersistentData().m_128461_("spore_ai_affiliated_mind_id"));
            // The affiliation created on load records LEGACY as its source.
            assertEquals("LEGACY", helper.getPersistentData().m_128461_("spore_ai_affiliation_source"));
        }
    }

    /** A resonance drive bound and turned on its screen, and a war node Dev placed, come back with their data. */
    @Test
    void driveAndWarNodeComeBackBoundAfterARestart() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            UUID mind = MindIdentityManager.resolveActiveMind(game.player());
            // Places the drive, selects slot 9 and uses the block to open its screen. The client
            // then clicks the mind's name and two labelled buttons, and the checks below expect
            // the drive bound and reversed.
            game.command("/setblock 2 64 2 spore_ai:mind_resonance_drive");
            game.console("slot 9");
            game.console("use 2 64 2");
            game.tick(2);
            game.client("click " + HiveWorldData.get(game.level()).getMindName(mind));
            game.client("click 连接");
            game.tick(2);
            game.client("click 方向：正转");
            game.tick(2);
            game.client("click gui.done");
            // The war campaign test's helper places the node at 6, 6 and returns the node id
            // compared after the restart.
            UUID node = WarCampaignJobsTest.node(game, 6, 6);
            game.console("restart");
            game.tick(2);
            // The block entity at the same position is cast, so a different block entity there
            // fails with ClassCastException.
            MindResonanceDriveBlockEntity drive = (MindResonanceDriveBlockEntity) game.level().m_7702_(new BlockPos(2, 64, 2));
            assertEquals(mind, drive.getBoundMindId());
            assertTrue(drive.isReversed());
            MindWarNodeBlockEntity warNode = (MindWarNodeBlockEntity) game.level().m_7702_(new BlockPos(6, 64, 6));
            assertEquals(node, warNode.nodeId().orElseThrow());
            assertEquals(mind, warNode.mindId().orElseThrow());
            // The node that helper places must come back as an OUTPOST.
            assertEquals(TerritoryNodeKind.OUTPOST, warNode.nodeKind().orElseThrow());
        }
    }
}
