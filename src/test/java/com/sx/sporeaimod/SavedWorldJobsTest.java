package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.MindAIRoutingSelection;

import org.junit.jupiter.api.Test;

/** F03: the world's saved data files, written when the game stops and read when it starts again. */
class SavedWorldJobsTest {
    @Test
    void worldSavedDataComesBackAfterARestart() {
        Path dir;
        UUID mind;
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            dir = game.gameDir();
            mind = MindIdentityManager.resolveActiveMind(game.player());
            game.command("/sporemind rename Ava");
            game.chat("这里是我家", 1);
            game.command("/sporemind ai permission global grant Dev");
            HiveWorldData.get(game.level()).setMindAIRoutingSelection(mind, new MindAIRoutingSelection("p1", "r1"));
            MindPersonalitySavedData personality = MindPersonalitySavedData.get(game.level());
            assertTrue(personality.trySet(mind, new MindPersonalityProfile(1, 2, 3, 4, 5, 6, 7), personality.revision(mind)));
        }
        for (String name : List.of("spore_ai_hive", "spore_ai_multi_mind", "spore_ai_mind_personality",
                "spore_ai_mind_ai_access", "spore_ai_player_homes")) {
            assertTrue(Files.isRegularFile(dir.resolve("world/data/" + name + ".dat")), name);
        }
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
            HiveWorldData.get(game.level()).setMindAIRoutingSelection(mind, null);
        }
    }
}
