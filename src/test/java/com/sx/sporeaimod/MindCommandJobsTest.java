/*
 * Runs /sporemind commands as the operator player Dev and checks the replies against HiveWorldData
 * and MindIdentityManager. Setup makes two minds: it renames the first active mind to Alpha, then
 * summons a proto core, which becomes the active mind, and renames it to Beta. Tests rebind
 * between these two minds as they need, and the rename test puts Beta's name back at its end.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /sporemind current, list, bind, rename and unit inspect. */
class MindCommandJobsTest {
    private static TestGame game;
    private static UUID alpha;
    private static UUID beta;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
        alpha = active();
        game.command("/sporemind rename Alpha");
        game.command("/sporeai summon_proto");
        beta = active();
        game.command("/sporemind rename Beta");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static UUID active() {
        return MindIdentityManager.resolveActiveMind(game.player());
    }

    /**
     * Looks up the mind's core entity through the level's server.
     */
    private static Entity core(UUID mind) {
        return MindIdentityManager.findMindEntity(game.level().m_7654_(), mind);
    }

    @Test
    void currentAndListShowTheActiveAndEveryLoadedMind() {
        // Binding Beta first makes it the mind that current reports.
        game.command("/sporemind bind Beta");
        assertTrue(game.command("/sporemind current").contains("当前心智：Beta（#" + MindIdentityManager.shortId(beta) + "）"));
        String list = game.command("/sporemind list");
        // Each mind's line must hold its name, short id, dimension and the core's short block
        // position.
        for (UUID mind : new UUID[] { alpha, beta }) {
            Entity core = core(mind);
            assertTrue(list.contains(HiveWorldData.get(game.level()).getMindName(mind) + " §8#" + MindIdentityManager.shortId(mind)
                    + " §7[minecraft:overworld " + core.blockPosition().toShortString() + "]"), list);
        }
        // Two mind lines plus one more line, so no other mind is listed.
        assertEquals(3, list.split("\n").length, list);
    }

    @Test
    void bindSwitchesTheMindThatAnswersTheChat() {
        // The lower-case name still binds Alpha.
        String reply = game.command("/sporemind bind alpha");
        assertTrue(reply.contains("已连接到 Alpha（#" + MindIdentityManager.shortId(alpha) + "）"), reply);
        assertEquals(alpha, HiveWorldData.get(game.level()).getActiveMind(game.player().getUUID()));

        // An unknown name is refused and leaves Alpha bound.
        reply = game.command("/sporemind bind Gamma");
        assertTrue(reply.contains("找不到心智“Gamma”"), reply);
        assertEquals(alpha, active());

        game.command("/sporemind bind " + MindIdentityManager.shortId(beta));
        assertEquals(beta, active());

        // Alpha's core is moved one block from Dev and Beta's thirty, so bind nearest must pick
        // Alpha.
        Entity nearAlpha = core(alpha);
        nearAlpha.m_6021_(game.player().m_20185_() + 1, game.player().m_20186_(), game.player().m_20189_());
        core(beta).m_6021_(game.player().m_20185_() + 30, game.player().m_20186_(), game.player().m_20189_());
        reply = game.command("/sporemind bind nearest");
        assertTrue(reply.contains("已连接到 Alpha"), reply);
        assertEquals(alpha, active());
    }

    @Test
    void renameNeedsAnOperatorAndOneToThirtyTwoCharacters() {
        game.command("/sporemind bind Beta");
        // 32 characters is the limit, so 32 B plus a C (33) must be refused.
        String longest = "B".repeat(32);
        String reply = game.command("/sporemind rename " + longest + "C");
        assertTrue(reply.contains("长度必须为 1–32 个字符"), reply);
        assertEquals("Beta", HiveWorldData.get(game.level()).getMindName(beta));
        try {
            // At level 0, a rename must leave the name unchanged; the finally block restores level
            // 4.
            game.player().setPermissionLevel(0);
            game.command("/sporemind rename Nope");
            assertEquals("Beta", HiveWorldData.get(game.level()).getMindName(beta));
        } finally {
            game.player().setPermissionLevel(4);
        }
        // Spaces around the name are trimmed, leaving exactly 32 characters, which are accepted.
        reply = game.command("/sporemind rename   " + longest + "  ");
        assertTrue(reply.contains("当前心智已命名为“" + longest + "”"), reply);
        assertEquals(longest, HiveWorldData.get(game.level()).getMindName(beta));
        // Disconnected, as when the bound mind is lost for good: nothing to rename.
        MultiMindWorldData.get(game.level()).markPlayerDisconnected(game.player().getUUID());
        assertTrue(game.command("/sporemind rename Nope").contains("当前没有可连接的心智"));
        // Rebinds by short id and renames back to Beta, so other tests find the name they expect.
        game.command("/sporemind bind " + MindIdentityManager.shortId(beta));
        game.command("/sporemind rename Beta");
    }

    @Test
    void unitInspectTellsWhoseUnitAnEntityIs() {
        // With Alpha bound, Beta's core reports FOREIGN_MIND and Alpha's SAME_MIND.
        game.command("/sporemind bind Alpha");
        String reply = game.command("/sporemind unit inspect " + core(beta).getUUID());
        assertTrue(reply.contains("[所属心智] Beta (#" + MindIdentityManager.shortId(beta) + ")；关系=FOREIGN_MIND"), reply);
        reply = game.command("/sporemind unit inspect " + core(alpha).getUUID());
        assertTrue(reply.contains("Alpha (#" + MindIdentityManager.shortId(alpha) + ")；关系=SAME_MIND"), reply);
        reply = game.command("/sporemind unit inspect @s");
        assertTrue(reply.contains("无归属；关系=UNAFFILIATED"), reply);

        game.command("/sporeai summon_sacrificer");
        // The summoned unit is owned by Dev, and the reply shows the first 8 characters of the
        // owner's UUID.
        reply = game.command("/sporemind unit inspect @e[type=spore:delusioner,sort=nearest,limit=1]");
        assertTrue(reply.contains("关系=OWNED_BY_YOU") && reply.contains("Owner=" + game.player().getUUID().toString().substring(0, 8)),
                reply);
        try {
            // A player below operator level gets no mind information from inspect.
            game.player().setPermissionLevel(0);
            assertFalse(game.command("/sporemind unit inspect @s").contains("所属心智"));
        } finally {
            game.player().setPermissionLevel(4);
        }
    }
}
