package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.Harbinger.Spore.Core.SConfig;
import com.Harbinger.Spore.Sentities.BaseEntities.Infected;
import com.Harbinger.Spore.Sentities.BasicInfected.InfectedPlayer;
import com.Harbinger.Spore.Sentities.Organoids.Mound;
import com.Harbinger.Spore.Sentities.Organoids.Proto;
import com.Harbinger.Spore.Sentities.Organoids.Verwa;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import org.junit.jupiter.api.Test;
import standin.AiProviderServer;

/**
 * The achievements and the lineage mixins in the running game: players make themselves a mind's favoured
 * player by thanking it in chat (the provider stand-in answers), and Dev kills Protos with his own hits.
 */
class AchievementJobsTest {
    static boolean earned(ServerPlayer player, String path) {
        Advancement advancement = player.f_8924_.m_129889_().m_136041_(new ResourceLocation("spore_ai", path));
        return advancement != null && player.m_8960_().m_135996_(advancement).m_8193_();
    }

    private static Mob proto(TestGame game, UUID mind) {
        return (Mob) MindIdentityManager.findMindEntity(game.level().m_7654_(), mind);
    }

    /** The provider stand-in, set in the AI settings; {@link #stop} puts them back. */
    private static AiProviderServer provider() {
        try {
            AiProviderServer ai = AiProviderServer.start();
            HiveConfig.AI_API_URL.set(ai.url());
            HiveConfig.AI_MODEL.set("standin-global");
            return ai;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void stop(AiProviderServer ai) {
        HiveConfig.AI_API_URL.set("");
        HiveConfig.AI_MODEL.set("");
        ai.stop();
    }

    /** The player thanks the mind named by its short id in chat; it takes the player for its favoured one. */
    static void thank(TestGame game, ServerPlayer player, UUID mind) {
        AiProviderServer ai = provider();
        try {
            game.console("as " + player.m_7755_().getString() + " 谢谢你 #" + MindIdentityManager.shortId(mind));
            MindChatJobsTest.await(game, () -> player.m_20148_().equals(HiveWorldData.get(game.level()).getFavoredPlayer(mind)));
        } finally {
            stop(ai);
        }
    }

    /**
     * Alex, offline, is the favoured player of a mind whose Proto spread its remnants; Dev
     * kills it and breaks a remnant (the recovery falls back); Alex gets both awards at his login.
     */
    @Test
    void recoveryAwardsReachAnOfflineRecipientAtItsNextLogin() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            ServerPlayer dev = game.player();
            UUID mind = UUID.randomUUID();
            HiveWorldData hive = HiveWorldData.get(game.level());
            Mob proto = MindLifecycleJobsTest.spreadCore(game, mind, new BlockPos(90, 64, -90));
            game.console("login Alex");
            UUID alexId = game.host.player("Alex").m_20148_();
            thank(game, game.host.player("Alex"), mind);
            game.console("logout Alex");

            game.attack(proto, 1000.0);
            assertTrue(hive.isNativeRecoveryActive(mind));
            BlockPos remnant = MultiMindWorldData.get(game.level()).findLineageNear("minecraft:overworld", proto.m_20183_(), 8).stream()
                    .filter(record -> mind.equals(record.mindId())).findFirst().orElseThrow().pos();
            game.console("break " + remnant.m_123341_() + " " + remnant.m_123342_() + " " + remnant.m_123343_());
            game.tick(1);
            assertFalse(hive.isNativeRecoveryActive(mind), "too few remnants are left: the recovery falls back");
            assertFalse(earned(dev, "native_recovery_started"));
            MindAchievementService.grantOrQueueForMind(game.level(), mind, "spore_ai:war_reversal");

            game.console("login Alex");
            ServerPlayer alex = game.host.player("Alex");
            assertEquals(alexId, alex.m_20148_());
            assertTrue(earned(alex, "native_recovery_started"), "queued for the offline recipient");
            assertTrue(earned(alex, "native_recovery_fallback"));
            assertTrue(earned(alex, "war_reversal"), "the war awards name their namespace");
            assertTrue(MindAchievementWorldData.get(game.level()).takePendingAwards(alexId).isEmpty());
            game.console("logout Alex");
        }
    }

    /** Dev, the favoured player, stays by his killed Proto while a hive tumour rebuilds it: the vigil. */
    @Test
    void recipientWatchingTheTumourRecoveryKeepsTheVigil() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            ServerPlayer dev = game.player();
            UUID mind = UUID.randomUUID();
            Mob proto = MindLifecycleJobsTest.spreadCore(game, mind, new BlockPos(90, 64, -90));
            game.command("/tp Dev 94 64 -90");
            thank(game, dev, mind);
            game.attack(proto, 1000.0);
            assertTrue(earned(dev, "native_recovery_started"), "the online recipient at once");
            int timer = SConfig.SERVER.htumor_timer.get();
            SConfig.SERVER.htumor_timer.set(3);
            try {
                game.command("/summon spore:hivetumor 90 64 -90");
                assertTrue(earned(dev, "tumor_recovery_started"));
                assertFalse(earned(dev, "recovery_vigil"));
                game.tick(80);
            } finally {
                SConfig.SERVER.htumor_timer.set(timer);
            }
            assertTrue(earned(dev, "native_recovery_completed"));
            assertTrue(earned(dev, "recovery_vigil"));
        }
    }

    @Test
    void killingAProtoWhileAnotherMindLivesAsAGirlSighs() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            ServerPlayer dev = game.player();
            HiveWorldData hive = HiveWorldData.get(game.level());
            UUID other = UUID.randomUUID();
            HumanoidMindEntity girl = Sporeai.MIND_GIRL.get().m_20615_(game.level());
            girl.m_6034_(6.5, 64.0, 6.5);
            MindIdentityManager.setMindId(girl, other);
            hive.setMetaState(other, 4);
            game.level().m_7967_(girl);

            Mob proto = proto(game, MindIdentityManager.resolveActiveMind(dev));
            game.attack(proto, 100000.0);
            assertTrue(earned(dev, "k2_sigh"));
        }
    }

    /** Dev chats the wish to his active mind, answered by the provider stand-in, until the calamity stands. */
    private static Mob wish(TestGame game, String words, String unitId) {
        AiProviderServer ai = provider();
        try {
            game.host.chat(words);
            MindChatJobsTest.await(game, () -> calamity(game, unitId) != null);
            return calamity(game, unitId);
        } finally {
            stop(ai);
        }
    }

    private static Mob calamity(TestGame game, String unitId) {
        return game.level().m_6443_(Mob.class, game.player().m_20191_().m_82400_(128.0),
                mob -> unitId.equals(BuiltInRegistries.f_256780_.m_7981_(mob.m_6095_()).toString())).stream().findFirst().orElse(null);
    }

    @Test
    void aCalamityWishedForInChatEarnsRequestedSupport() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            ServerPlayer dev = game.player();
            HiveWorldData.get(game.level()).setMindInfectionPoints(MindIdentityManager.resolveActiveMind(dev), 100000);
            assertFalse(earned(dev, "requested_calamity_support"));
            wish(game, "给我一只灾厄", "spore:sieger");
            assertTrue(earned(dev, "requested_calamity_support"));
        }
    }

    /**
     * A Proto under attack summons a helper (and pods) of its mind; the helper's kills
     * are infected into a construct and an infected player of the same mind, the infected player
     * evolves within the mind, and a helper that lands no hit for long starves.
     */
    @Test
    void aProtosHelpersCarryItsMindThroughInfectionAndStarvation() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            ServerPlayer dev = game.player();
            UUID mind = MindIdentityManager.resolveActiveMind(dev);
            HiveWorldData hive = HiveWorldData.get(game.level());
            thank(game, dev, mind);
            hive.setMindInfectionPoints(mind, 5000);
            Mob proto = proto(game, mind);
            IronGolem golem = MindConflictJobsTest.golem(game, proto.m_20185_() + 3, proto.m_20189_());
            golem.m_21153_(4.0F);
            proto.m_6469_(new DamageSource("mob", golem), 1.0F);
            game.tick(Proto.HELP_INTERVAL + 1);
            assertTrue(affiliated(game, mind, Infected.class) >= 1, "the Proto's helper carries its mind");

            game.tick(Verwa.RELEASE_TICKS + 200);
            assertTrue(hive.getMindInfectionPoints(mind) < 5000, "the Proto's pods are paid for");
            assertTrue(affiliated(game, mind, Infected.class) >= 3, "the pods released their units into the mind");
            assertFalse(golem.m_6084_());
            assertTrue(earned(dev, "infection_family"), "the golem was infected into the mind's construct");
            assertEquals(1, game.level().m_6443_(Mob.class, golem.m_20191_().m_82400_(4.0), m -> mind.equals(MindAffiliationManager.getAffiliatedMindId(m))
                    && "spore:inf_contruct".equals(BuiltInRegistries.f_256780_.m_7981_(m.m_6095_()).toString())).size());

            // A player the helper kills comes back as an infected player of the mind, which evolves.
            Mob helper = game.level().m_6443_(Mob.class, proto.m_20191_().m_82400_(8.0), m -> m instanceof Infected
                    && mind.equals(MindAffiliationManager.getAffiliatedMindId(m))).get(0);
            game.console("login Alex");
            ServerPlayer alex = game.host.player("Alex");
            alex.m_6469_(new DamageSource("mob", helper), 1000.0F);
            assertEquals(1, game.level().m_6443_(InfectedPlayer.class, alex.m_20191_().m_82400_(2.0),
                    infected -> "Alex".equals(infected.m_7755_().getString()) && mind.equals(MindAffiliationManager.getAffiliatedMindId(infected))).size());

            assertFalse(earned(dev, "owned_starvation"));
            assertFalse(earned(dev, "evolution_same_mind"));
            game.tick(Infected.STARVE_TICKS + 40);
            assertTrue(earned(dev, "owned_starvation"));
            assertTrue(earned(dev, "evolution_same_mind"), "the infected player evolved within the mind");
            game.console("logout Alex");
        }
    }

    /**
     * A unit of a mind kills Alex beside a rival mind's unit: his infected form still goes to the
     * mind (parentage resolved); it then infects a golem, a second generation (endless descendants).
     */
    @Test
    void infectedOfAMindBreedTheirOwnDescendants() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            ServerPlayer dev = game.player();
            UUID mind = UUID.randomUUID();
            HiveBrain.INSTANCE.summonMindWithId(game.level(), new BlockPos(-90, 64, 90), mind);
            thank(game, dev, mind);
            Mob knight = MindLifecycleJobsTest.spawn(game, "spore:knight", -80, 90);
            MindAffiliationManager.markLineage(knight, mind);
            Mob rival = MindLifecycleJobsTest.spawn(game, "spore:knight", -80, 94);
            MindAffiliationManager.markLineage(rival, UUID.randomUUID());
            game.console("login Alex");
            ServerPlayer alex = game.host.player("Alex");
            game.command("/tp Alex -80 64 92");
            alex.m_6469_(new DamageSource("mob", knight), 1000.0F);
            InfectedPlayer infected = game.level().m_6443_(InfectedPlayer.class, alex.m_20191_().m_82400_(2.0),
                    form -> mind.equals(MindAffiliationManager.getAffiliatedMindId(form))).get(0);
            assertTrue(earned(dev, "parentage_resolved"), "a rival's unit stood by");
            assertFalse(earned(dev, "endless_descendants"));

            rival.m_146870_();
            IronGolem golem = MindConflictJobsTest.golem(game, -76, 92);
            golem.m_6469_(new DamageSource("mob", infected), 1000.0F);
            assertTrue(earned(dev, "endless_descendants"), "the infected player infected the golem");
            game.console("logout Alex");
        }
    }

    /** Dev names his mind Ann, summons a second one, Bea (/sporeai summon_proto binds him to it), and binds back to Ann. */
    private static void summonBea(TestGame game) {
        game.command("/sporemind rename Ann");
        game.command("/sporeai summon_proto");
        game.command("/sporemind rename Bea");
        game.command("/sporemind bind Ann");
    }

    /** Dev declares war in chat on a mind his own is at truce with: he broke the truce. */
    @Test
    void breakingATruceByChatEarnsPlasticSisters() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            ServerPlayer dev = game.player();
            summonBea(game);
            game.command("/sporemind conflict truce Ann Bea");
            game.chat("向 Bea 宣战", 2);
            assertFalse(earned(dev, "plastic_sisters"));
            game.chat("确认宣战", 2);
            assertTrue(earned(dev, "plastic_sisters"), game.received());
        }
    }

    /** The mind speaks unasked of Dev's war commands three times, with no word of his to it between. */
    @Test
    void threeUnaskedWordsOfTheMindEarnTheProactiveStreak() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            ServerPlayer dev = game.player();
            summonBea(game);
            AiProviderServer ai = provider();
            try {
                for (String command : List.of("向 Bea 宣战", "确认宣战", "向 Bea 宣战")) {
                    assertFalse(earned(dev, "proactive_chat_streak"));
                    dev.receivedMessages().clear();
                    game.host.chat(command);
                    MindChatJobsTest.await(game, () -> game.received().contains("§d[Ann] 我感觉到了"));
                    game.tick(200);
                }
                assertTrue(earned(dev, "proactive_chat_streak"));
            } finally {
                stop(ai);
            }
        }
    }

    private static long affiliated(TestGame game, UUID mind, Class<? extends Entity> type) {
        long count = 0;
        for (Entity entity : game.level().m_8583_()) {
            if (type.isInstance(entity) && entity.m_6084_() && mind.equals(MindAffiliationManager.getAffiliatedMindId(entity))) count++;
        }
        return count;
    }

    /**
     * A Verfall wished for by Dev is his mind's helper; when it turns its heads on Dev they
     * are cleared before they attack, and the mind's favoured player is awarded the blocked friendly
     * fire.
     */
    @Test
    void verfallHeadsTurnedOnTheirOwnPlayerEarnTheFriendlyFireAward() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            ServerPlayer dev = game.player();
            UUID mind = MindIdentityManager.resolveActiveMind(dev);
            HiveWorldData hive = HiveWorldData.get(game.level());
            hive.setMindInfectionPoints(mind, 100000);
            assertFalse(earned(dev, "verfall_friendly_fire_blocked"));
            // Thanked, the mind takes Dev for its favoured player.
            wish(game, "谢谢你，给我一只verfall", "spore:verfall");
            assertEquals(dev.m_20148_(), hive.getFavoredPlayer(mind));
            game.tick(40);
            assertTrue(earned(dev, "verfall_friendly_fire_blocked"));
            assertTrue(dev.m_21223_() >= dev.m_21233_(), "nothing of the Verfall struck Dev");
        }
    }

    /**
     * An infected pillager, wandering trader (one mixin) and hazmat (the other, on
     * ServerLevel) of a mind evolve after their time alive into units of the same mind.
     */
    @Test
    void evolvedPillagerTraderAndHazmatStayInTheirMind() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            UUID mind = UUID.randomUUID();
            List<Mob> sources = new ArrayList<>();
            for (String id : List.of("spore:inf_pillager", "spore:inf_wanderer", "spore:inf_hazmat")) {
                Mob infected = MindLifecycleJobsTest.spawn(game, id, 500 + 10 * sources.size(), 500);
                MindAffiliationManager.markLineage(infected, mind);
                sources.add(infected);
            }
            game.tick(Infected.EVOLUTION_TICKS + 1);
            for (Mob source : sources) {
                assertTrue(source.m_213877_(), "it evolved");
                assertEquals(1, game.level().m_6443_(Infected.class, source.m_20191_().m_82400_(4.0),
                        evolved -> evolved.m_6084_() && mind.equals(MindAffiliationManager.getAffiliatedMindId(evolved))).size());
            }
        }
    }

    /**
     * A Mound near a mind's Proto links itself and the infected around it into that mind;
     * the infected of a rival mind refuse the link.
     */
    @Test
    void moundLinksTheInfectedOfItsOwnMindButNotARivals() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            UUID mind = UUID.randomUUID();
            UUID rival = UUID.randomUUID();
            HiveBrain.INSTANCE.summonMindWithId(game.level(), new BlockPos(600, 64, 600), mind);
            Mound mound = (Mound) MindLifecycleJobsTest.spawn(game, "spore:mound", 610, 600);
            Infected stray = (Infected) MindLifecycleJobsTest.spawn(game, "spore:knight", 614, 600);
            Infected own = (Infected) MindLifecycleJobsTest.spawn(game, "spore:knight", 614, 602);
            MindAffiliationManager.markLineage(own, mind);
            Infected foreign = (Infected) MindLifecycleJobsTest.spawn(game, "spore:knight", 614, 604);
            MindAffiliationManager.markLineage(foreign, rival);
            game.tick(Mound.LINK_INTERVAL + 1);
            assertTrue(mound.isLinked());
            assertEquals(mind, MindAffiliationManager.getAffiliatedMindId(mound));
            assertTrue(stray.isLinked() && own.isLinked());
            assertEquals(mind, MindAffiliationManager.getAffiliatedMindId(stray));
            assertEquals(mind, MindAffiliationManager.getAffiliatedMindId(own));
            assertFalse(foreign.isLinked(), "the rival's infected refuses the link");
            assertEquals(rival, MindAffiliationManager.getAffiliatedMindId(foreign));
        }
    }
}
