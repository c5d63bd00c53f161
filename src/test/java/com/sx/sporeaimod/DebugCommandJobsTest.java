/*
 * Runs the /sporeai debug and maintenance subcommands and the "!spore totem" chat line as player
 * Dev in one shared game. Each test checks the reply text and the resulting state in
 * HiveWorldData, HivemindAIController and the world. Helpers resolve Dev's active mind, summon
 * protos that become the active mind, and scan Dev's inventory for hive totems tagged with a mind
 * id. Several tests summon minds of their own, so the active mind changes from test to test. The
 * mind cap a test lowers is restored in finally.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /sporeai debug and maintenance, and the chat line "!spore totem". */
class DebugCommandJobsTest {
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

    private static HiveWorldData hive() {
        return HiveWorldData.get(game.level());
    }

    /**
     * The mind Dev is currently bound to, resolved anew on each call.
     */
    private static UUID active() {
        return MindIdentityManager.resolveActiveMind(game.player());
    }

    /** A new mind through /sporeai summon_proto; Dev is bound to it. */
    private static UUID summon() {
        // summon_proto binds Dev to the new mind, so active() afterwards returns it.
        String reply = game.command("/sporeai summon_proto");
        assertTrue(reply.contains("初始心智已在"), reply);
        return active();
    }

    private static List<ItemStack> totems(UUID mindId) {
        List<ItemStack> found = new ArrayList<>();
        var inventory = game.player().getInventory();
        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            // A match is a non-empty hive totem whose "mind_id" tag string equals the mind's UUID
            // string.
            if (!stack.m_41619_() && stack.m_150930_(Sporeai.HIVE_TOTEM.get())
                    && mindId.toString().equals(stack.m_41784_().m_128461_("mind_id"))) {
                found.add(stack);
            }
        }
        return found;
    }

    @Test
    void affectionIsForcedIntoTheLiveAndStoredMindAndResetWipesIt() {
        UUID mind = summon();
        UUID dev = game.player().getUUID();
        String reply = game.command("/sporeai affection 150");
        assertTrue(reply.contains("成功将你的心智好感度设为: 150.0"), reply);
        // The value is checked both in the live controller and in the stored per-mind, per-player
        // record; -1 is the default when no record exists.
        assertEquals(150.0, HivemindAIController.getAffection(game.player(), mind), 1e-9);
        assertEquals(150.0, hive().getStoredAffection(mind, dev, -1), 1e-9);

        reply = game.command("/sporeai reset");
        assertTrue(reply.contains("已独立清零重置"), reply);
        // Reset puts both values back to 50 and clears the favoured player.
        assertEquals(50.0, hive().getStoredAffection(mind, dev, -1), 1e-9);
        assertEquals(50.0, HivemindAIController.getAffection(game.player(), mind), 1e-9);
        assertNull(hive().getFavoredPlayer(mind));
    }

    @Test
    void nutrientCommandsOverwriteThePrivateAndTheMindBalance() {
        UUID dev = game.player().getUUID();
        // Setting 77 and then 5 shows the command overwrites: the result is 5, not 82.
        game.command("/sporeai nutrients 77");
        String reply = game.command("/sporeai nutrients 5");
        assertTrue(reply.contains("个人储备养分已被设为: 5"), reply);
        assertEquals(5, hive().getPlayerPoints(dev));

        game.command("/sporeai hivepts 300");
        reply = game.command("/sporeai hivepts 120");
        assertTrue(reply.contains("蜂巢全局可用养分已被设为: 120"), reply);
        // hivepts writes the active mind's balance, so the brain's reading for Dev and the mind's
        // own points both show 120.
        assertEquals(120, HiveBrain.INSTANCE.infectionPoints(game.player()));
        assertEquals(120, hive().getMindInfectionPoints(active()));
    }

    @Test
    void summonInitialMindSpawnsABoundProtoUpToTheCap() {
        UUID before = active();
        int count = HiveBrain.INSTANCE.countMindEntities(game.level().m_7654_());
        String reply = game.command("/sporeai summon_initial_mind");
        UUID mind = active();
        assertNotEquals(before, mind);
        Entity proto = MindIdentityManager.findMindEntity(game.level().m_7654_(), mind);
        assertNotNull(proto, reply);
        assertEquals("spore:proto", BuiltInRegistries.f_256780_.m_7981_(proto.m_6095_()).toString());
        assertEquals(count + 1, HiveBrain.INSTANCE.countMindEntities(game.level().m_7654_()));
        assertTrue(reply.contains("X:" + proto.blockPosition().getX() + " Y:" + proto.blockPosition().getY())
                && reply.contains("当前 " + (count + 1) + "/") && reply.contains("#" + MindIdentityManager.shortId(mind)),
                reply);

        int maximum = HiveConfig.MAX_MIND_COUNT.get();
        // The cap equals the current count, so the next summon is refused, spawns nothing and
        // leaves the active mind as it was.
        HiveConfig.MAX_MIND_COUNT.set(count + 1);
        try {
            reply = game.command("/sporeai summon_proto");
            assertTrue(reply.contains("已达到配置上限 " + (count + 1)), reply);
            assertEquals(count + 1, HiveBrain.INSTANCE.countMindEntities(game.level().m_7654_()));
            assertEquals(mind, active());
        } finally {
            HiveConfig.MAX_MIND_COUNT.set(maximum);
        }
    }

    @Test
    void recoverRebuildsTheCoreOnlyForAMindWhoseCoreDied() {
        UUID mind = UUID.randomUUID();
        // A core with a fresh random mind id, spread far from the other tests' entities.
        Mob proto = MindLifecycleJobsTest.spreadCore(game, mind, new BlockPos(-80, 64, -80));
        String shortId = MindIdentityManager.shortId(mind);
        // A living core blocks recovery, and an unknown name finds no mind.
        assertTrue(game.command("/sporeai recover #" + shortId).contains("已有存活核心"));
        assertTrue(game.command("/sporeai recover nobody-here").contains("未找到指定心智"));

        // Dev kills the core; its brain remnants keep the recovery open for the command.
        game.attack(proto, 1000.0);
        game.tick(30);
        assertTrue(proto.m_213877_());
        // Recorded to show that recovery does not spend a life.
        int lives = hive().getRemainingLives(mind);
        assertTrue(hive().isNativeRecoveryActive(mind));

        // The mind can be named by its name as well as by #short id.
        String reply = game.command("/sporeai recover " + hive().getMindName(mind));
        assertTrue(reply.contains("已应急恢复心智「" + hive().getMindName(mind) + "」"), reply);
        Entity rebuilt = MindIdentityManager.findMindEntity(game.level().m_7654_(), mind);
        assertNotNull(rebuilt);
        // The rebuilt core is a new entity, and the native recovery is closed.
        assertNotEquals(proto.getUUID(), rebuilt.getUUID());
        assertTrue(rebuilt.m_6084_());
        assertEquals(lives, hive().getRemainingLives(mind));
        assertFalse(hive().isNativeRecoveryActive(mind));
        assertTrue(game.command("/sporeai recover #" + shortId).contains("已有存活核心"));
    }

    @Test
    void dormantTotemsComeFromRecoverTotemAndTheDeveloperChatLine() {
        UUID mind = summon();
        // A proto not yet raised to a humanoid form gets no totem.
        String reply = game.command("/sporeai recover_totem");
        assertTrue(reply.contains("心智尚未羽化为人形"), reply);
        assertTrue(totems(mind).isEmpty());
        assertTrue(game.chat("!spore totem", 1).contains("并非休眠状态"));

        // Dev raises the mind into a girl by the ritual; her loaded, awake body blocks it.
        Mob proto = (Mob) MindIdentityManager.findMindEntity(game.host.server(), mind);
        // Away from the initial mind's Proto, so the golem of the rescue goes for this one.
        game.command("/tp " + proto.m_20148_() + " 8 64 0");
        // The girl is raised three blocks east of Dev.
        Entity girl = MindGirls.raise(game, proto, game.player().m_20185_() + 3, game.player().m_20189_());
        assertTrue(game.command("/sporeai recover_totem").contains("心智娘正好好地活在世界的某个角落"));
        assertTrue(totems(mind).isEmpty());
        // Once her body is discarded, nothing blocks recovery, and the command gives exactly one
        // dormant totem.
        girl.m_146870_();
        reply = game.command("/sporeai recover_totem");
        assertTrue(reply.contains("已强行凝聚休眠的心智核心"), reply);
        assertTrue(hive().isMindGirlDormant(mind));
        List<ItemStack> given = totems(mind);
        assertEquals(1, given.size());
        assertTrue(given.get(0).m_41784_().m_128471_("mind_girl_dormant"));
        assertTrue(given.get(0).m_41786_().getString().contains("休眠的心智核心"));

        // The chat line refuses a second totem of the same mind in the inventory.
        String name = hive().getMindName(mind);
        // The prefix is matched regardless of case, and the line is handled without appearing as
        // Dev's chat message.
        reply = game.chat("!SPORE totem " + name, 1);
        assertTrue(reply.contains("已经存在该心智的休眠核心"), reply);
        assertFalse(reply.contains("<Dev>"), reply);
        // Clearing the inventory removes the earlier totem, so the chat line now gives one, found
        // by short id.
        game.player().getInventory().m_6211_();
        reply = game.chat("!spore totem " + MindIdentityManager.shortId(mind), 1);
        assertTrue(reply.contains("已发放绑定心智 " + name), reply);
        given = totems(mind);
        assertEquals(1, given.size());
        assertTrue(given.get(0).m_41786_().getString().contains("休眠的心智核心 · "), given.get(0).m_41786_().getString());
        assertTrue(game.chat("!spore totem no-such-mind", 1).contains("找不到唯一对应的心智：no-such-mind"));
    }

    @Test
    void summonSacrificerPlacesAHarmlessHelperInFrontOfThePlayer() {
        String reply = game.command("/sporeai summon_sacrificer");
        assertTrue(reply.contains("已在前方强制召唤祭祀体"), reply);
        Mob sacrificer = null;
        // The sacrificer is found by its tag among all entities; if several carry it, the last one
        // wins.
        for (Entity entity : game.level().m_8583_()) {
            if (entity.m_19880_().contains("spore_sacrificer") && entity instanceof Mob mob) sacrificer = mob;
        }
        assertNotNull(sacrificer);
        assertEquals("spore:delusioner", BuiltInRegistries.f_256780_.m_7981_(sacrificer.m_6095_()).toString());
        assertTrue(sacrificer.m_19880_().contains("spore_peaceful_helper"));
        assertTrue(MindIdentityManager.isOwnedHelper(sacrificer, game.player()));
        double dx = sacrificer.m_20185_() - game.player().m_20185_();
        double dz = sacrificer.m_20189_() - game.player().m_20189_();
        // It stands 2 blocks from the player, measured horizontally.
        assertEquals(2.0, Math.sqrt(dx * dx + dz * dz), 0.01);
    }
}
