/*
 * Drives /sporemind conflict commands, and chat lines that reach the same relation engine, and
 * checks the replies against the pair records in MultiMindWorldData. Setup makes four minds: Alpha
 * from the first active mind, then Beta, Gamma and Omega each from a summoned proto core. Omega is
 * then killed for good so it counts as archived, and Alpha is bound. Relation records live on in
 * the shared game, so several tests begin with reset all. Minds are named by name, short id or
 * UUID.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /sporemind conflict status, inspect, history, set, event, war, truce, reset and debug. */
class MindConflictCommandJobsTest {
    private static TestGame game;
    private static UUID alpha;
    private static UUID beta;
    private static UUID gamma;
    private static UUID omega;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(2);
        alpha = named("Alpha", false);
        beta = named("Beta", true);
        gamma = named("Gamma", true);
        omega = named("Omega", true);
        game.killForGood(omega);
        game.command("/sporemind bind Alpha");
    }

    /**
     * Optionally summons a proto core, which becomes the active mind, then renames and returns
     * whatever mind is active.
     */
    private static UUID named(String name, boolean summon) {
        if (summon) game.command("/sporeai summon_proto");
        game.command("/sporemind rename " + name);
        return MindIdentityManager.resolveActiveMind(game.player());
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static MultiMindWorldData multi() {
        return MultiMindWorldData.get(game.level());
    }

    /**
     * Formats a mind the way the replies print it, with a leading #.
     */
    private static String id(UUID mind) {
        return "#" + MindIdentityManager.shortId(mind);
    }

    @Test
    void setValuesShowInInspectAndStatusReasons() {
        game.command("/sporemind conflict reset all");
        assertTrue(game.command("/sporemind conflict status").contains("Alpha（" + id(alpha) + "）：§7中立；暂无已记录的主要矛盾"));
        assertTrue(game.command("/sporemind conflict inspect Alpha Beta").contains("未保存该 Pair"));
        assertTrue(game.command("/sporemind conflict history Alpha Beta").contains("没有重大关系历史"));

        assertTrue(game.command("/sporemind conflict set Alpha Beta tension 40").contains("已设置 tension=40"));
        game.command("/sporemind conflict set Alpha Beta territory 36.25");
        game.command("/sporemind conflict set Alpha Beta attitude -25");
        // Beta's short id works in place of its name.
        game.command("/sporemind conflict set Alpha " + MindIdentityManager.shortId(beta) + " jealousy 50");
        MindRelationRecord relation = multi().getRelation(alpha, beta);
        // Attitude is directional: the value set is Alpha toward Beta (-25), while Beta toward
        // Alpha stays 0.
        assertEquals(-25, relation.attitudeToward(alpha, beta), 1e-9);
        assertEquals(0, relation.attitudeToward(beta, alpha), 1e-9);
        String inspect = game.command("/sporemind conflict inspect Alpha Beta");
        // Territory 36.25 is printed with one decimal as 36.3.
        assertTrue(inspect.contains("tension=40, territory=36.3") && inspect.contains("A→B attitude=-25, jealousy=50")
                && inspect.contains("B→A attitude=0, jealousy=0"), inspect);

        String status = game.command("/sporemind conflict status Alpha");
        assertTrue(status.contains("Alpha（" + id(alpha) + "） ↔ Beta（" + id(beta) + "）"), status);
        // Alpha's status lists its reasons in order, jealousy first, with no worsening line.
        assertTrue(status.contains("1. 玩家关注分配正在引发争宠") && status.contains("2. 双方领地压力持续存在")
                && status.contains("3. 近期摩擦使双方持续处于紧张状态") && !status.contains("明显恶化"), status);
        status = game.command("/sporemind conflict status Beta");
        // Seen from Beta there is no jealousy reason, since jealousy was set on Alpha's side only,
        // so just two reasons are listed.
        assertTrue(status.contains("1. 双方领地压力持续存在") && status.contains("2. 近期摩擦") && !status.contains("3."), status);

        // A pair made of one mind twice is refused.
        assertTrue(game.command("/sporemind conflict set Alpha " + MindIdentityManager.shortId(alpha) + " tension 5")
                .contains("必须由两个不同 MindId 组成"));
        // Relations of the archived Omega are read-only, and the refused set must create no
        // record.
        assertTrue(game.command("/sporemind conflict set Alpha Omega tension 5").contains("ARCHIVED 心智的历史关系只读"));
        assertNull(multi().getRelation(alpha, omega));
        try {
            game.player().setPermissionLevel(0);
            // A non-operator may still read status, but the set command must leave tension at 40.
            assertTrue(game.command("/sporemind conflict status Beta").contains("Beta（"));
            game.command("/sporemind conflict set Alpha Beta tension 90");
            assertEquals(40, multi().getRelation(alpha, beta).tension(), 1e-9);
        } finally {
            game.player().setPermissionLevel(4);
        }
    }

    @Test
    void injectedEventsGoThroughTheRelationEngineOnlyWhileTheSystemIsOn() {
        game.command("/sporemind conflict reset all");
        // The event type is matched without regard to case: UNIT_attack is taken as UNIT_ATTACK.
        String reply = game.command("/sporemind conflict event Gamma Alpha UNIT_attack");
        assertTrue(reply.contains("已将 UNIT_ATTACK 送入关系引擎"), reply);
        MindRelationRecord relation = multi().getRelation(alpha, gamma);
        double tension = relation.tension();
        assertTrue(tension > 0, "tension " + tension);
        String status = game.command("/sporemind conflict status Alpha");
        // The same attack is worded from each side: Alpha hears Gamma attacked it, and Gamma hears
        // it attacked.
        assertTrue(status.contains("1. Gamma（" + id(gamma) + "） 最近攻击了你的子体"), status);
        assertTrue(game.command("/sporemind conflict status Gamma").contains("1. 你最近攻击了对方子体"));

        // Both names are outside the accepted event types and get the same rejection.
        for (String bad : new String[] { "mutual_ceasefire", "hug" }) {
            reply = game.command("/sporemind conflict event Gamma Alpha " + bad);
            assertTrue(reply.contains("eventType 必须是 intrusion"), reply);
        }
        assertTrue(game.command("/sporemind conflict event Omega Alpha core_attack").contains("ARCHIVED"));
        // With the conflict system off, an event is refused and tension is unchanged. The finally
        // block switches it back on.
        MultiMindConfig.ENABLE_MIND_CONFLICT_SYSTEM.set(false);
        try {
            reply = game.command("/sporemind conflict event Gamma Alpha core_attack");
            assertTrue(reply.contains("主冲突系统当前关闭"), reply);
            assertEquals(tension, multi().getRelation(alpha, gamma).tension(), 1e-9);
        } finally {
            MultiMindConfig.ENABLE_MIND_CONFLICT_SYSTEM.set(true);
        }
    }

    /** Each side's player asks in chat to stop fighting; the second agreement starts the truce. */
    @Test
    void bothSidesAskingInChatToStopFightingStartATruce() {
        game.command("/sporemind conflict reset all");
        // Forcing war first puts the pair in CONFLICT before any chat.
        game.command("/sporemind conflict war Gamma Alpha");
        game.console("login Alex");
        try {
            // Alex binds Gamma, so each side of the pair has its own player.
            game.as("Alex", "/sporemind bind Gamma");
            // Dev's request alone must leave the pair in CONFLICT.
            String first = game.chat("别打了，和 Gamma 停战吧", 1);
            assertEquals(MindRelationState.CONFLICT, multi().getRelation(alpha, gamma).state(), first);
            // Alex's agreement is the second side, and the pair must move to TRUCE.
            String second = game.as("Alex", "Alpha，我们停战吧");
            assertEquals(MindRelationState.TRUCE, multi().getRelation(alpha, gamma).state(), first + second);
        } finally {
            game.console("logout Alex");
            game.command("/sporemind conflict reset all");
        }
    }

    @Test
    void warAndTruceOverridesAreRecordedAndSentToDebugAdmins() {
        game.command("/sporemind conflict reset all");
        assertTrue(game.command("/sporemind conflict debug on").contains("调试提示已开启"));
        assertTrue(MindConflictCommands.isDebugEnabled(game.player().getUUID()));
        // The tick is read before the war command to predict its expiry: at tick 1000,
        // warQualifiedUntil must be 2800.
        long now = game.level().m_46467_();
        String reply = game.command("/sporemind conflict war Gamma Alpha");
        assertTrue(reply.contains("强制设为 CONFLICT") && reply.contains("[关系调试] ADMIN_OVERRIDE -> CONFLICT " + id(gamma) + "/" + id(alpha)),
                reply);
        MindRelationRecord relation = multi().getRelation(alpha, gamma);
        assertEquals(MindRelationState.CONFLICT, relation.state());
        assertTrue(relation.tension() >= MindConflictTuning.fromConfig().warThreshold());
        assertEquals(now + 1800, relation.warQualifiedUntil());
        assertEquals(0, relation.truceUntil());
        // Remaining qualification in seconds is ticks over 20 with one decimal: 1800 ticks left
        // prints 90.0s.
        String left = String.format(java.util.Locale.ROOT, "%.1fs", (now + 1800 - game.level().m_46467_()) / 20.0);
        reply = game.command("/sporemind conflict inspect Gamma Alpha");
        assertTrue(reply.contains("warQualification=" + left + ", truceRemaining=0s"), reply);

        // With debug off, the truce reply must carry no debug line.
        assertTrue(game.command("/sporemind conflict debug off").contains("调试提示已关闭"));
        long truceAt = game.level().m_46467_();
        reply = game.command("/sporemind conflict truce Alpha Gamma");
        assertTrue(reply.contains("强制设为 TRUCE") && !reply.contains("[关系调试]"), reply);
        relation = multi().getRelation(alpha, gamma);
        assertEquals(MindRelationState.TRUCE, relation.state());
        assertEquals(0, relation.warQualifiedUntil());
        // The truce ends truceMinimumTicks after the tick it was forced, and the war qualification
        // is cleared to 0.
        assertEquals(truceAt + MindConflictTuning.fromConfig().truceMinimumTicks(), relation.truceUntil());
        String history = game.command("/sporemind conflict history Alpha Gamma");
        // A forced change is recorded in history in both directions.
        assertTrue(history.contains("ADMIN_OVERRIDE | Alpha（" + id(alpha) + "） → Gamma")
                && history.contains("ADMIN_OVERRIDE | Gamma（" + id(gamma) + "） → Alpha"), history);
        assertTrue(game.command("/sporemind conflict status Gamma").contains("停战"));

        // War and truce overrides are allowed on archived minds.
        assertTrue(game.command("/sporemind conflict truce Alpha Omega").contains("强制设为 TRUCE"));
        assertTrue(game.command("/sporemind conflict status Omega").contains("↔ Alpha（" + id(alpha) + "）：§f停战 §8[已归档历史]"));
    }

    @Test
    void resetClearsOnePairOrEveryRelationAndPendingDeclaration() {
        // Two pairs get records so the single reset below can be seen to spare the other one.
        game.command("/sporemind conflict set Alpha Beta tension 20");
        game.command("/sporemind conflict set Alpha Gamma tension 20");
        assertTrue(game.command("/sporemind conflict reset Beta Alpha").contains("已清除该 Pair"));
        assertNull(multi().getRelation(alpha, beta));
        assertFalse(multi().getRelation(alpha, gamma) == null);

        // A war declaration left pending before reset all must not start a war when confirmed
        // afterwards.
        game.chat("declare war on Beta", 2);
        assertTrue(game.command("/sporemind conflict reset all").contains("已清除全部关系记录"));
        assertTrue(multi().getRelationsFor(alpha).isEmpty() && multi().getRelationsFor(gamma).isEmpty());
        game.chat("confirm war", 2);
        MindRelationRecord relation = multi().getRelation(alpha, beta);
        assertTrue(relation == null || relation.state() != MindRelationState.CONFLICT);
        assertNull(multi().getWarCampaign(alpha, beta));
    }

    @Test
    void resolverFindsMindsByUuidShortIdOrNameAndReportsAmbiguity() {
        var server = game.level().m_7654_();
        // A full UUID, a lower-case short id with #, a bare short id and a name padded with spaces
        // must all resolve to Alpha.
        for (String query : new String[] { alpha.toString(), "#" + MindIdentityManager.shortId(alpha).toLowerCase(),
                MindIdentityManager.shortId(alpha), " alpha " }) {
            MindCommandResolver.Resolution found = MindCommandResolver.resolve(server, query);
            assertTrue(found.found() && alpha.equals(found.mindId()), query);
        }
        // An archived mind can still be found by name.
        assertEquals(omega, MindCommandResolver.resolve(server, "Omega").mindId());
        // An unknown UUID, an unknown name, a blank query and null all give NOT_FOUND.
        for (String query : new String[] { UUID.randomUUID().toString(), "Nobody", " ", null }) {
            assertEquals(MindCommandResolver.Status.NOT_FOUND, MindCommandResolver.resolve(server, query).status());
        }
        // Naming Gamma after Beta's short id makes that query match two minds. The candidates must
        // come back sorted by UUID string.
        HiveWorldData.get(game.level()).setMindName(gamma, MindIdentityManager.shortId(beta));
        try {
            MindCommandResolver.Resolution both = MindCommandResolver.resolve(server, MindIdentityManager.shortId(beta));
            assertEquals(MindCommandResolver.Status.AMBIGUOUS, both.status());
            assertEquals(List.of(beta, gamma).stream().sorted((a, b) -> a.toString().compareTo(b.toString())).toList(),
                    both.candidates());
            String reply = game.command("/sporemind conflict status " + MindIdentityManager.shortId(beta));
            assertTrue(reply.contains("存在歧义") && reply.contains(id(beta)) && reply.contains(id(gamma)), reply);
        } finally {
            // Gamma's name is put back even if an assertion fails.
            HiveWorldData.get(game.level()).setMindName(gamma, "Gamma");
        }
    }
}
