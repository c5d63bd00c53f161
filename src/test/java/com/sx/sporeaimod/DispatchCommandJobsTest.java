/*
 * Tests /sporeai dispatch and its "!spore dispatch" chat form in one shared game with two minds,
 * Alpha and Beta. Setup renames the first mind Alpha, summons and renames Beta, binds Dev back to
 * Alpha and funds the hive. The order test goes through the refusals in sequence, each later
 * command getting past the earlier reason. It then declares war by chat so a paid landing succeeds
 * and can be cancelled. The last test calls ManualDispatchChatRules.parse directly.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * /sporeai dispatch help, orders (a paid landing in a declared war) and cancel,
 * with the denials ManualDispatchService gives in order, and the chat form parsed by ManualDispatchChatRules.
 */
class DispatchCommandJobsTest {
    private static TestGame game;
    private static UUID alpha;
    private static UUID beta;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
        game.command("/sporemind rename Alpha");
        alpha = MindIdentityManager.resolveActiveMind(game.player());
        game.command("/sporeai summon_proto");
        game.command("/sporemind rename Beta");
        beta = MindIdentityManager.resolveActiveMind(game.player());
        game.command("/sporemind bind Alpha");
        // Hive points for the paid landing later.
        game.command("/sporeai hivepts 5000");
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /**
     * The target core's block position as "x y z", with x shifted by dx; dx=100 puts the drop
     * point 100 blocks from the target.
     */
    private static String at(UUID mind, int dx) {
        BlockPos pos = MindIdentityManager.findMindEntity(game.level().m_7654_(), mind).blockPosition();
        return (pos.getX() + dx) + " " + pos.getY() + " " + pos.getZ();
    }

    /**
     * Counts living entities tagged as core raid members and affiliated with Alpha, that is,
     * Alpha's landed units.
     */
    private static long members() {
        long count = 0;
        for (Entity entity : game.level().m_8583_()) {
            if (entity.m_6084_() && entity.getPersistentData().m_128403_("spore_ai_core_raid_member")
                    && alpha.equals(MindAffiliationManager.getAffiliatedMindId(entity))) count++;
        }
        return count;
    }

    @Test
    void dispatchHelpAndCancel() {
        assertTrue(game.command("/sporeai dispatch").contains("用法：/sporeai dispatch new|existing"));
        assertTrue(game.command("/sporeai dispatch cancel").contains("已取消 0 个派遣任务"));
    }

    @Test
    void dispatchOrdersAreDeniedInTheServiceOrder() {
        String betaCore = MindIdentityManager.findMindEntity(game.level().m_7654_(), beta).getUUID().toString();
        String alphaCore = MindIdentityManager.findMindEntity(game.level().m_7654_(), alpha).getUUID().toString();
        // Alex, no operator, binds Beta but is no favoured player of it.
        game.console("login Alex");
        game.as("Alex", "/sporemind bind Beta");
        String refused = game.as("Alex", "/sporeai dispatch new 2 " + at(alpha, 0) + " Alpha");
        assertTrue(refused.contains("只有该心智的亲密玩家或管理员可以下令"), refused);
        game.console("logout Alex");
        // 5 falls outside the allowed 1..4.
        assertTrue(game.command("/sporeai dispatch new 5 " + at(beta, 0) + " Beta").contains("数量必须在 1 到 4 之间（当前 5）"));
        // Naming Alpha's own core by its entity UUID is refused.
        assertTrue(game.command("/sporeai dispatch new 2 " + at(beta, 0) + " " + alphaCore).contains("不能攻击自己的心智"));
        // By entity UUID the target is found and measured: 100 blocks exceeds the 64 limit.
        assertTrue(game.command("/sporeai dispatch new 2 " + at(beta, 100) + " " + betaCore).contains("目标离落点太远（100 格，最多 64 格）"));
        // By name, the lookup only searches near the drop point and finds nothing 100 blocks away.
        assertTrue(game.command("/sporeai dispatch new 2 " + at(beta, 100) + " Beta").contains("落点附近找不到该目标"));
        assertTrue(game.command("/sporeai dispatch new 2 " + at(beta, 0) + " Beta").contains("双方并未处于战争状态"));

        game.command("/sporemind conflict war Alpha Beta");
        // The conflict command alone gives no ongoing war for an existing-unit order; the chat
        // declaration below does.
        assertTrue(game.command("/sporeai dispatch existing 2 " + at(beta, 0) + " Beta").contains("双方之间没有进行中的战争"));

        // A declared war opens the campaign: no idle own units to call, but a paid landing starts:
        // the Vigil scout emerges, then the units land beside Beta's core and the order is
        // cancelled.
        game.chat("declare war on Beta", 2);
        game.chat("confirm war", 2);
        String reply = game.command("/sporeai dispatch existing 2 " + at(beta, 0) + " Beta");
        assertTrue(reply.contains("派遣失败：附近没有可以调用的空闲己方单位"), reply);
        reply = game.command("/sporeai dispatch new 2 " + at(beta, 0) + " Beta");
        assertTrue(reply.contains("已派遣 2 个单位前往"), reply);
        // Polls up to 200 ticks and stops as soon as both units have landed.
        for (int i = 0; i < 200 && members() < 2; i++) game.tick(1);
        assertEquals(2, members(), "both units landed");
        reply = game.command("/sporeai dispatch cancel");
        assertTrue(reply.contains("已取消 1 个派遣任务"), reply);

        // The chat form reaches the same order path.
        reply = game.chat("!spore dispatch new 5 " + at(beta, 0) + " Beta", 1);
        assertTrue(reply.contains("数量必须在 1 到 4 之间"), reply);
        assertTrue(game.chat("!Spore Dispatch cancel", 1).contains("已取消 0 个派遣任务"));
        assertTrue(game.chat("!spore dispatch new 2", 1).contains("请说明数量、坐标和目标"));
    }

    @Test
    void chatRulesParseOnlyCompleteOrders() {
        // Leading and trailing spaces are trimmed, the keywords match regardless of case, the mode
        // comes back lowercase, and the target keeps its inner space and case.
        ManualDispatchChatRules.Result order = ManualDispatchChatRules.parse("  !SPORE dispatch EXISTING 256 -10 64 7 Big Mind ");
        assertEquals(new ManualDispatchChatRules.Result(ManualDispatchChatRules.Kind.ORDER, "existing", 256, -10, 64, 7,
                "Big Mind"), order);
        assertEquals(ManualDispatchChatRules.Kind.CANCEL, ManualDispatchChatRules.parse("!spore dispatch CANCEL").kind());
        // Null, plain text, a near-miss keyword and other !spore commands are not dispatch lines
        // at all.
        for (String none : new String[] { null, "hello", "!spore dispatcher new 1 0 0 0 x", "!spore totem" }) {
            assertEquals(ManualDispatchChatRules.Kind.NONE, ManualDispatchChatRules.parse(none).kind(), none);
        }
        // Incomplete or malformed orders give HELP: missing target, unknown mode, count 0 or 257,
        // a word for a count, or a fractional coordinate. Even then, mode and target are non-null.
        for (String help : new String[] { "!spore dispatch", "!spore dispatch new 2 0 64 0",
                "!spore dispatch old 2 0 64 0 x", "!spore dispatch new 0 0 64 0 x", "!spore dispatch new 257 0 64 0 x",
                "!spore dispatch new two 0 64 0 x", "!spore dispatch new 2 0 6.5 0 x" }) {
            ManualDispatchChatRules.Result result = ManualDispatchChatRules.parse(help);
            assertEquals(ManualDispatchChatRules.Kind.HELP, result.kind(), help);
            assertFalse(result.target() == null || result.mode() == null);
        }
    }
}
