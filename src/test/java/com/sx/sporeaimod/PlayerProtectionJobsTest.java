/*
 * Runs scenarios on one shared test game in which spore mobs and minds either spare or attack the
 * player Dev: helpers near a declared home, owned or bonded mobs cancelling their hits,
 * provocation guards, Proto pursuit hunts, death-drop recovery, Verfall retargeting and
 * spore-effect immunity. Mind state is set directly through HiveWorldData and the mind identity
 * helpers. Ticks then let the mod's jobs act before the assertions read the world. Because the
 * world and config outlive each test, tests move Dev to their own far corner and put back his
 * position, health and any changed config afterwards.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.Harbinger.Spore.Sentities.Projectile.BileBall;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Homes, targeting, provocation, pursuit and death drops around the player Dev. */
class PlayerProtectionJobsTest {
    /**
     * Created once before all tests and closed after them, so whatever one test leaves in the
     * world is still there for the next.
     */
    private static TestGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        // Three ticks run before any test so the started server has advanced past its first tick.
        game.tick(3);
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /**
     * Spawns the mob through the lifecycle test helper and marks it as a helper of the given mind,
     * owned by Dev's UUID.
     */
    private static Mob helper(String id, UUID mind, double x, double z) {
        Mob mob = MindLifecycleJobsTest.spawn(game, id, x, z);
        MindIdentityManager.markHelperForMind(mob, mind, game.player().m_20148_());
        return mob;
    }

    private static List<Mob> tagged(String tag, UUID mind) {
        // Searches a box 600 blocks wide on x and z around the origin, spanning y −64 to 320. The
        // mind goes first in equals, so a mob with no affiliated mind gives null there and simply
        // fails the match.
        return game.level().m_6443_(Mob.class, new AABB(-300, -64, -300, 300, 320, 300),
                mob -> mob.m_19880_().contains(tag) && mind.equals(MindAffiliationManager.getAffiliatedMindId(mob)));
    }

    /** Spore mobs break the blocks in their way to Dev, but no helper breaks into a declared home. */
    @Test
    void declaredHomeIsSparedFromHelperGriefing() {
        // Dev stands at x 200 and declares his home by chat; the reply must contain the base
        // confirmation text.
        game.player().m_6021_(200, 64, 0);
        assertTrue(game.chat("这是我的家", 1).contains("主基地"));
        UUID mind = UUID.randomUUID();
        // Each case puts the wall on the mob's line to Dev. Here the helper itself stands at home
        // (206.5), so its wall at 208 must survive; in the next case the helper starts outside,
        // but the wall at 231 lies at home.
        assertFalse(breaksWall(helper("spore:sieger", mind, 206.5, 0.5), 218.5, 208), "a helper at home");
        assertFalse(breaksWall(helper("spore:sieger", mind, 233.5, 0.5), 221.5, 231), "the block is at home");
        // Far from home, with the mob at 283.5, Dev at 295.5 and the wall at 285, the same siege
        // helper does break through.
        assertTrue(breaksWall(helper("spore:sieger", mind, 283.5, 0.5), 295.5, 285));
        assertFalse(breaksWall(helper("spore:knight", mind, 283.5, 0.5), 295.5, 284), "only siege helpers grief");
        // A sieger with no helper mark breaks the wall even at home, so the sparing depends on the
        // mark and not on the place alone.
        assertTrue(breaksWall(MindLifecycleJobsTest.spawn(game, "spore:sieger", 206.5, 0.5), 218.5, 208), "a wild one at home");
        game.player().m_6021_(0, 64, 0);
    }

    /** Dev stands at devX; a stone column at wallX stands between him and the mob (z 0): whether it broke it. */
    private static boolean breaksWall(Mob mob, double devX, int wallX) {
        game.player().m_6021_(devX, 64, 0.5);
        // Builds a four-block stone column at wallX on z 0, from y 64 to 67, straight across the
        // mob's way to Dev.
        for (int y = 64; y < 68; y++) {
            game.command("/setblock " + wallX + " " + y + " 0 minecraft:stone");
        }
        // Twenty ticks, one second, give the mob time to move toward Dev and break what blocks it.
        game.tick(20);
        // The mob is removed before the check so it cannot act in later cases, and Dev is healed
        // in case it reached him.
        mob.m_146870_();
        game.player().m_21153_(game.player().m_21233_());
        // Only the bottom block is checked: the wall counts as broken once y 64 is air.
        return game.level().m_8055_(new BlockPos(wallX, 64, 0)).m_60795_();
    }

    @Test
    void ownedVerfallAndBondedSporesSpareThePlayer() {
        UUID mind = UUID.randomUUID();
        HiveWorldData hive = HiveWorldData.get(game.level());
        Mob verfall = MindLifecycleJobsTest.spawn(game, "spore:verfall", 10, 10);
        // Its AI stays off: only its protection is tried here, not its attacks.
        verfall.m_21557_(true);
        MindIdentityManager.markHelper(verfall, game.player());
        // As Dev's own helper, the Verfall refuses him as a target, so this call leaves its target
        // null.
        verfall.m_6710_(game.player());
        assertNull(verfall.m_5448_());
        float health = game.player().m_21223_();
        // A mob damage source from the owned Verfall is cancelled outright, leaving Dev's health
        // exactly as it was.
        game.player().m_6469_(new DamageSource("mob", verfall), 4.0F);
        assertEquals(health, game.player().m_21223_(), "the owned Verfall's hit is cancelled");

        Mob knight = MindLifecycleJobsTest.spawn(game, "spore:knight", 12, 10);
        // The knight serves a fresh mind and is owned by a random other UUID, so Dev has no bond
        // with that mind yet.
        MindIdentityManager.markHelperForMind(knight, mind, UUID.randomUUID());
        knight.m_6710_(game.player());
        assertEquals(game.player(), knight.m_5448_(), "no bond: another player's helper may target Dev");
        // The target is cleared so the next set call is judged again from scratch.
        knight.m_6710_(null);
        // Storing affection 160 for Dev on the knight's mind is enough for the knight to refuse
        // him as a target.
        hive.setStoredAffection(mind, game.player().m_20148_(), 160.0D);
        knight.m_6710_(game.player());
        assertNull(knight.m_5448_());
    }

    @Test
    void hittingAnUnbondedMindGirlCallsTwoPaidGuards() {
        HumanoidMindEntity girl = MindLifecycleJobsTest.girl(game, -40, 0);
        UUID mind = MindIdentityManager.peekMindId(girl);
        HiveWorldData hive = HiveWorldData.get(game.level());
        // Affection is set to 20 by command before the hit, a level the test expects to leave the
        // girl's mind unbonded with Dev.
        game.command("/sporeai affection 20");
        // The mind gets 1000 infection points, and summoning the guards must spend part of them.
        hive.setMindInfectionPoints(mind, 1000);
        // Earlier messages are cleared so the received text reflects only this hit.
        game.player().receivedMessages().clear();
        game.attack(girl, 1.0);
        List<Mob> guards = tagged("spore_provocation_guard", mind);
        // Exactly two guards are tagged and affiliated with her mind, and each of them targets
        // Dev.
        assertEquals(2, guards.size());
        assertTrue(guards.stream().allMatch(guard -> guard.m_5448_() == game.player()));
        assertTrue(hive.getMindInfectionPoints(mind) < 1000);
        assertTrue(game.received().contains("你竟敢主动伤害我"), game.received());
        // 25 ticks fall short of the two-second cooldown (40 ticks at 20 per second), so the
        // second hit calls no more guards.
        game.tick(25);
        game.attack(girl, 1.0);
        assertEquals(2, tagged("spore_provocation_guard", mind).size(), "two seconds of cooldown");
    }

    @Test
    void unhatchedProtoHuntsItsUnlovedFavouredPlayer() {
        UUID mind = UUID.randomUUID();
        HiveWorldData hive = HiveWorldData.get(game.level());
        // Summons the mind's Proto at z 60 under the given mind id.
        HiveBrain.INSTANCE.summonMindWithId(game.level(), new BlockPos(0, 64, 60), mind);
        // Dev becomes its favoured player with affection 0, the unloved case.
        hive.setFavoredPlayer(mind, game.player().m_20148_());
        hive.setStoredAffection(mind, game.player().m_20148_(), 0.0D);
        // A budget of 100000 points keeps cost out of the way of the hunter count, which must
        // still drop once they are paid.
        hive.setMindInfectionPoints(mind, 100000);
        game.player().receivedMessages().clear();
        // The pursuit units are chosen in the unit economy editor; two are chosen here.
        List<? extends String> units = HiveConfig.PROTO_PURSUIT_UNITS.get();
        HiveConfig.PROTO_PURSUIT_UNITS.set(List.of("spore:knight", "spore:scamper"));
        // The finally block restores the shared unit list even when ticking throws, since later
        // tests read the same config.
        try {
            game.tick(40);
        } finally {
            HiveConfig.PROTO_PURSUIT_UNITS.set(units);
        }
        List<Mob> hunters = tagged(ProtoHostilePursuitService.PURSUIT_TAG, mind);
        // At affection 0 the hunt is a frenzy: the full configured maximum of hunters is sent.
        assertEquals(HiveConfig.PROTO_PURSUIT_MAX_UNITS.get(), hunters.size(), "affection 0 is a frenzy");
        assertTrue(hunters.stream().allMatch(hunter -> hunter.m_5448_() == game.player()));
        // A pursuit cooldown is recorded that ends after the current game time.
        assertTrue(hive.getProtoPursuitCooldownUntil(mind) > game.level().m_46467_());
        assertTrue(hive.getMindInfectionPoints(mind) < 100000, "the hunters are paid");
        assertFalse(game.received().isBlank());
    }

    /** The favoured player hits the mind's Proto, which is not hostile to him otherwise: it sends hunters at once. */
    @Test
    void hittingTheProtoProvokesACounterHunt() {
        UUID mind = UUID.randomUUID();
        Mob proto = HiveBrain.INSTANCE.summonMindWithId(game.level(), new BlockPos(-60, 64, -60), mind);
        HiveWorldData.get(game.level()).setMindInfectionPoints(mind, 100000);
        // Dev thanks the mind through the achievement test helper before any hunt is checked.
        AchievementJobsTest.thank(game, game.player(), mind);
        List<? extends String> units = HiveConfig.PROTO_PURSUIT_UNITS.get();
        // With below-threshold hostility off, provocation is left as the only trigger; both config
        // changes are undone in finally.
        HiveConfig.PROTO_HOSTILE_BELOW_THRESHOLD.set(false);
        HiveConfig.PROTO_PURSUIT_UNITS.set(List.of("spore:scamper"));
        try {
            game.tick(40);
            // Forty quiet ticks with no hunters show that nothing but the hit starts a hunt.
            assertTrue(tagged(ProtoHostilePursuitService.PURSUIT_TAG, mind).isEmpty(), "no hunt unprovoked");
            game.attack(proto, 1.0);
            game.tick(20);
        } finally {
            HiveConfig.PROTO_PURSUIT_UNITS.set(units);
            HiveConfig.PROTO_HOSTILE_BELOW_THRESHOLD.set(true);
        }
        List<Mob> hunters = tagged(ProtoHostilePursuitService.PURSUIT_TAG, mind);
        assertEquals(HiveConfig.PROTO_PURSUIT_MAX_UNITS.get(), hunters.size(), "a provocation is a frenzy");
        assertTrue(hunters.stream().allMatch(hunter -> hunter.m_5448_() == game.player()
                && "PROVOCATION".equals(hunter.getPersistentData().m_128461_("spore_ai_proto_pursuit_trigger"))));
        // Hunters and Proto are removed so they cannot chase Dev in later tests.
        hunters.forEach(Mob::m_146870_);
        proto.m_146870_();
    }

    @Test
    void bondedPlayersDeathDropsComeBackOnRespawn() {
        HumanoidMindEntity girl = MindLifecycleJobsTest.girl(game, 40, -40);
        // One star goes in slot 3 and sixteen arrows in slot 4, so the two drops can be told apart
        // afterwards.
        game.player().m_150109_().m_6836_(3, new ItemStack(Items.f_42686_));
        game.player().m_150109_().m_6836_(4, new ItemStack(Items.f_42412_, 16));
        game.console("/kill");
        // Drops are looked up within 4 blocks of the spot where Dev died.
        List<ItemEntity> drops = game.level().m_6443_(ItemEntity.class, game.player().m_20191_().m_82400_(4.0D), null);
        ItemEntity star = drops.stream().filter(item -> item.m_32055_().m_150930_(Items.f_42686_)).findFirst().orElseThrow();
        // The dropped star carries a recovery tag whose owner is Dev's UUID.
        assertEquals(game.player().m_20148_(), star.m_32055_().m_41783_().m_128469_("spore_ai:death_drop_recovery").m_128342_("owner"));
        // Someone else takes the arrows meanwhile.
        drops.stream().filter(item -> item.m_32055_().m_150930_(Items.f_42412_)).findFirst().orElseThrow().m_146870_();
        // On respawn, drops still in the world are taken back; the arrows are gone, so only part
        // returns, and the chat must report that partial return.
        game.console("respawn");
        assertTrue(star.m_213877_(), "the star went back into the inventory");
        // Searches the 36 main inventory slots for the returned star.
        ItemStack back = java.util.stream.IntStream.range(0, 36).mapToObj(game.player().m_150109_()::m_8020_)
                .filter(stack -> stack.m_150930_(Items.f_42686_)).findFirst().orElseThrow();
        assertNull(back.m_41783_(), "the recovery marker is stripped");
        assertTrue(game.received().contains("捡回来了一部分"), game.received());
        // The girl is removed so she does not affect the other tests.
        girl.m_146870_();
    }

    @Test
    void verfallProtectionFollowsOwnershipProjectilesAndItsMind() {
        Mob owned = MindLifecycleJobsTest.spawn(game, "spore:verfall", -10, -10);
        MindIdentityManager.markHelper(owned, game.player());
        // The wild Verfall is placed about 214 blocks from the owned one, by the far corner where
        // Dev is moved later.
        Mob wild = MindLifecycleJobsTest.spawn(game, "spore:verfall", -152, 150);
        // Their AI stays off: only their protection is tried here, not their attacks.
        owned.m_21557_(true);
        wild.m_21557_(true);
        // An anonymous Projectile with its own freshly built entity type is owned by the owned
        // Verfall and serves as the direct source of the damage.
        net.minecraft.world.entity.projectile.Projectile tarball = new net.minecraft.world.entity.projectile.Projectile(
                net.minecraft.world.entity.EntityType.Builder.<net.minecraft.world.entity.projectile.Projectile>m_20704_(null,
                        net.minecraft.world.entity.MobCategory.MISC).m_20712_("tarball"), game.level()) {
        };
        tarball.m_5602_(owned);
        float health = game.player().m_21223_();
        // The projectile's damage is traced back to its owning Verfall, so it is cancelled like a
        // direct hit.
        game.player().m_6469_(new DamageSource("arrow", tarball, null), 3.0F);
        assertEquals(health, game.player().m_21223_(), "the projectile resolves to its owning Verfall");
        // Ticks between hits let the damage cooldown pass, so a following hit would really land if
        // it were not cancelled.
        game.tick(20);
        // A sonic boom with neither a direct entity nor an attacker is still cancelled while Dev's
        // own Verfall is near.
        game.player().m_6469_(new DamageSource("sonic_boom", null, null), 3.0F);
        assertEquals(health, game.player().m_21223_(), "a Verfall-like attack with a protecting Verfall near");
        game.tick(20);
        // Away from any protecting Verfall (within 128 blocks it would take for one of Dev's).
        game.player().m_6021_(-150, 64, 150);
        // The wild Verfall carries no helper mark, so its hit lands.
        game.player().m_6469_(new DamageSource("mob", wild), 3.0F);
        assertTrue(game.player().m_21223_() < health, "an untagged Verfall spares no one");
        game.player().m_21153_(20.0F);
        game.player().m_6021_(0, 64, 0);

        // Two girls are created, one carrying Dev's active mind and the other a random mind, to
        // test which targets are denied to the owned Verfall.
        UUID active = MindIdentityManager.resolveActiveMind(game.player());
        HumanoidMindEntity ownGirl = Sporeai.MIND_GIRL.get().m_20615_(game.level());
        MindIdentityManager.setMindId(ownGirl, active);
        HumanoidMindEntity otherGirl = Sporeai.MIND_GIRL.get().m_20615_(game.level());
        MindIdentityManager.setMindId(otherGirl, UUID.randomUUID());
        // Dev's Verfall is denied attacks on the girl of his active mind but not on another mind's
        // girl, and the wild one is not denied Dev.
        assertTrue(SporeTargetProtection.shouldDenyVerfallAttack(owned, ownGirl));
        assertFalse(SporeTargetProtection.shouldDenyVerfallAttack(owned, otherGirl));
        assertFalse(SporeTargetProtection.shouldDenyVerfallAttack(wild, game.player()));
    }

    /**
     * A Verfall on its run at Dev breaks it off once its target turns to Alex (Dev walked out of
     * its range): it does not keep flying at the new target but circles above it.
     */
    @Test
    void verfallBreaksOffItsRunWhenItsTargetChanges() {
        ServerPlayer dev = game.player();
        // Dev stands 12 blocks east of the Verfall's spawn and Alex 15 blocks south, so Dev is the
        // nearer player.
        dev.m_6021_(-288, 64, -300);
        game.console("login Alex");
        ServerPlayer alex = game.host.player("Alex");
        alex.m_6021_(-300, 64, -285);
        Mob verfall = MindLifecycleJobsTest.spawn(game, "spore:verfall", -300, -300);
        try {
            // After three ticks the Verfall has picked Dev.
            game.tick(3);
            assertTrue(verfall.m_5448_() == dev, String.valueOf(verfall.m_5448_()));
            // Moving Dev to x −245 puts him 55 blocks away, out of its range, so its target turns
            // to Alex.
            dev.m_6021_(-245, 64, -300);
            double y = verfall.m_20186_();
            game.tick(10);
            assertTrue(verfall.m_5448_() == alex, String.valueOf(verfall.m_5448_()));
            // Rising more than one block within ten ticks shows that it circles above Alex instead
            // of flying straight at him.
            assertTrue(verfall.m_20186_() > y + 1.0, verfall.m_20186_() + " from " + y);
        } finally {
            // Cleanup runs even when an assertion fails: it removes the Verfall, logs Alex out,
            // then heals Dev and returns him.
            verfall.m_146870_();
            game.console("logout Alex");
            dev.m_21153_(dev.m_21233_());
            dev.m_6021_(0, 64, 0);
        }
    }

    /** A zombie hunts Dev whatever its entity id: two summoned one after the other, an odd and an even id. */
    @Test
    void zombieOfEitherIdHuntsDev() {
        ServerPlayer dev = game.player();
        dev.m_6021_(-300.5, 64, -300.5);
        try {
            // The two zombies stand 10 blocks east and 10 blocks south of Dev.
            game.console("/summon minecraft:zombie -290.5 64 -300.5");
            game.console("/summon minecraft:zombie -300.5 64 -290.5");
            // Zombies are collected within 12 blocks of Dev by their registered entity type.
            List<Mob> zombies = game.level().m_6443_(Mob.class, dev.m_20191_().m_82400_(12.0D),
                    mob -> mob.m_6095_() == BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("zombie")));
            game.tick(20);
            // An odd sum of the two ids means one is odd and the other even, the mix this test
            // needs.
            assertEquals(1, (zombies.get(0).m_19879_() + zombies.get(1).m_19879_()) % 2, "an odd and an even id");
            for (Mob zombie : zombies) {
                assertEquals(dev, zombie.m_5448_(), "zombie " + zombie.m_19879_());
            }
        } finally {
            // Every zombie is killed afterwards so none carries over to later tests.
            game.command("/kill @e[type=minecraft:zombie]");
            dev.m_21153_(dev.m_21233_());
            dev.m_6021_(0, 64, 0);
        }
    }

    /** An infected pillager with an empty hand shoots Dev with a real arrow, one that flies and hits. */
    @Test
    void emptyHandedInfectedPillagerShootsARealArrow() {
        ServerPlayer dev = game.player();
        dev.m_6021_(-300.5, 64, 300.5);
        try {
            // The pillager spawns 8 blocks east of Dev.
            game.command("/summon spore:inf_pillager -292.5 64 300.5");
            boolean flew = false;
            // Polls one tick at a time, for up to 10 ticks, for an arrow within 12 blocks of Dev,
            // stopping as soon as one is found.
            for (int i = 0; i < 10 && !flew; i++) {
                game.tick(1);
                flew = !game.level().m_6443_(Arrow.class, dev.m_20191_().m_82400_(12.0D), null).isEmpty();
            }
            assertTrue(flew, "an arrow in the air");
            // Six more ticks let the arrow reach Dev; lost health shows that it hit.
            game.tick(6);
            assertTrue(dev.m_21223_() < dev.m_21233_(), "it hit Dev");
        } finally {
            game.command("/kill @e[type=spore:inf_pillager]");
            dev.m_21153_(dev.m_21233_());
            dev.m_6021_(0, 64, 0);
        }
    }

    /** Spore mobs summoned near a player loved enough by the active mind leave neither their effect nor bile on it. */
    @Test
    void belovedPlayerIsImmuneToSporeEffectsAndBile() {
        ServerPlayer dev = game.player();
        UUID mind = MindIdentityManager.resolveActiveMind(dev);
        HiveWorldData hive = HiveWorldData.get(game.level());
        // Both spore effects are looked up by id in the spore namespace.
        MobEffect mycelium = BuiltInRegistries.f_256974_.m_7745_(new ResourceLocation("spore", "mycelium_ef"));
        MobEffect biled = BuiltInRegistries.f_256974_.m_7745_(new ResourceLocation("spore", "biled"));
        int threshold = HiveConfig.SPORE_IMMUNITY_AFFECTION_THRESHOLD.get();
        // The current affection is saved, with 50.0 as the third argument, so that finally can put
        // it back.
        double before = hive.getStoredAffection(mind, dev.m_20148_(), 50.0D);
        dev.m_6021_(300.5, 64, 300.5);
        try {
            // Affection set exactly to the threshold is already enough for immunity.
            hive.setStoredAffection(mind, dev.m_20148_(), threshold);
            // The sieger stands 11.5 blocks east of Dev.
            game.command("/summon spore:sieger 312 64 300.5");
            game.tick(18);
            assertEquals(dev.m_21233_(), dev.m_21223_(), "the sieger's bile does not hurt");
            // After 18 ticks no bile ball is left within 20 blocks of Dev.
            assertTrue(game.level().m_6443_(BileBall.class, dev.m_20191_().m_82400_(20.0D), null).isEmpty(), "it was hit");
            assertFalse(dev.m_21023_(biled));
            game.command("/kill @e[type=spore:sieger]");
            game.command("/summon spore:knight 301.5 64 300.5");
            game.tick(20);
            // Immunity only covers spore effects and bile: the knight's blows still cost health.
            assertTrue(dev.m_21223_() < dev.m_21233_(), "the knight's blows land");
            assertFalse(dev.m_21023_(mycelium));
            // An unrelated effect of 200 ticks at level 0 can still be added.
            assertTrue(dev.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 200, 0)), "other effects still land");

            // At one below the threshold immunity is gone, and the knight still nearby applies
            // mycelium within 20 ticks.
            hive.setStoredAffection(mind, dev.m_20148_(), threshold - 1);
            game.tick(20);
            assertTrue(dev.m_21023_(mycelium));
            game.command("/kill @e[type=spore:knight]");
            // Dev is healed so the sieger's damage is measured from full health.
            dev.m_21153_(dev.m_21233_());
            game.command("/summon spore:sieger 312 64 300.5");
            game.tick(18);
            assertTrue(dev.m_21023_(biled));
            assertTrue(dev.m_21223_() < dev.m_21233_());
        } finally {
            // Cleanup kills both kinds of mob and restores affection, effects, health and
            // position, whatever the outcome.
            game.command("/kill @e[type=spore:knight]");
            game.command("/kill @e[type=spore:sieger]");
            hive.setStoredAffection(mind, dev.m_20148_(), before);
            dev.m_21195_(mycelium);
            dev.m_21195_(biled);
            dev.m_21195_(MobEffects.f_19613_);
            dev.m_21153_(dev.m_21233_());
            dev.m_6021_(0, 64, 0);
        }
    }
}
