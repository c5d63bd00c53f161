/*
 * Starts a game, runs the mod's registered game tests in it through GameTestRunner, and checks
 * that exactly seven ran and that each listed test is present and passed. The runner's output is
 * captured in a UTF-8 buffer and attached to every failure message.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import standin.GameTestRunner;

/** The mod's own game tests, run from the started game as the `gametest` console line does. */
class ModGameTestsJobTest {
    @Test
    void theModsGameTestsPassInTheStartedGame() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            List<GameTestRunner.Result> results = GameTestRunner.run(game.host, new PrintStream(out, true, StandardCharsets.UTF_8));
            // Collectors.toMap throws IllegalStateException if two results share a name, so
            // duplicate test names also fail here.
            Map<String, GameTestRunner.Result> byName = results.stream()
                    .collect(Collectors.toMap(GameTestRunner.Result::name, Function.identity()));
            String report = out.toString(StandardCharsets.UTF_8);
            // Exactly seven results, so an added or lost game test fails here even if all pass.
            assertEquals(7, results.size(), report);
            // Names are the lower-cased class and method names of each game test.
            for (String name : List.of(
                    "forgeportgametests.campaignselectionsurvivesforgewireroundtrip",
                    "forgeportgametests.mindinventorysurvivessaveandreceivespostticks",
                    "forgeupdategametests.tokenusagewirepreservesmindandrejectsunauthorizeddata",
                    "forgeupdategametests.armycensusreadsforgeownershipwithoutloadingchunks",
                    "forgeupdategametests.explicitcalamitychargesexactmindandautonomykeepscultivation",
                    "forgeupdategametests.nativevigiltasksuppressesnativegoals",
                    "forgemetamorphosisgametests.offeringsandlegacystates")) {
                GameTestRunner.Result result = byName.get(name);
                // A missing name gives null and fails just as a failed run does.
                assertTrue(result != null && result.passed(), name + ": " + report);
            }
        }
    }
}
