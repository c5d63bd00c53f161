/*
 * Drives a running game through the life of a mind's core and checks the world data it leaves
 * behind. The cases are legacy helper tags migrating when an entity loads, a tracked core dying
 * and respawning, a new world mind being born after the last life, respawn and emergency recovery
 * at the summon spot, the offering-and-rescue ritual that turns a core into a mind girl, dormant
 * totem naming, and native recovery through brain remnants and hive tumours. Most tests share the
 * game made in start() and closed in stop(), so minds, deaths and bindings from one test stay
 * visible to the next. Tests that need a clean lineage, or a controller that reacts only in the
 * game started last, start and close their own TestGame. Config values a test changes are set back
 * in finally blocks.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import com.Harbinger.Spore.Core.SConfig;
import com.Harbinger.Spore.Sentities.Organoids.Proto;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.AiProviderServer;

/** Mind identity and the core's life: legacy ownership, respawn, rebirth, the metamorphosis, totems. */
class MindLifecycleJobsTest {
    private static TestGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        // Lets the new game run three ticks before any test reads its state.
        game.tick(3);
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    /**
     * Looks up the entity type by its id in the registry, creates it in the game's level, gives it
     * x, height 64 and z, and adds it to the level. The cast throws ClassCastException if the id
     * names a type whose entity is not a Mob.
     */
    static Mob spawn(TestGame game, String id, double x, double z) {
        Mob mob = (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(id)).m_20615_(game.level());
        mob.m_7678_(x, 64, z, 0, 0);
        game.level().m_7967_(mob);
        return mob;
    }

    /**
     * Overload for the shared game, used by tests that do not start their own.
     */
    private static List<Mob> protos() {
        return protos(game);
    }

    /**
     * Searches only a fixed box, from -400 to 400 on x and z and from -64 to 320 on y, for mobs
     * that MindIdentityManager counts as mind entities and that pass m_6084_. Every position used
     * in this file lies within 90 blocks of the origin, so it falls inside the box.
     */
    private static List<Mob> protos(TestGame game) {
        return game.level().m_6443_(Mob.class, new AABB(-400, -64, -400, 400, 320, 400),
                mob -> MindIdentityManager.isMindEntity(mob) && mob.m_6084_());
    }

    @Test
    void legacyHelperTagsMigrateWhenLoadedFromDisk() {
        UUID mind = UUID.randomUUID();
        // The helper carries only legacy helper tags naming the mind. The stale one already has an
        // affiliation to the mind, but its helper pair names a second, random mind.
        Mob helper = spawn(game, "spore:knight", 30, 30);
        helper.m_20049_("spore_helper");
        helper.getPersistentData().m_128359_("spore_ai_helper_mind_id", mind.toString());
        helper.getPersistentData().m_128359_("spore_ai_helper_player_id", UUID.randomUUID().toString());
        Mob stale = spawn(game, "spore:knight", 32, 30);
        stale.m_20049_("spore_helper");
        stale.getPersistentData().m_128359_("spore_ai_affiliated_mind_id", mind.toString());
        stale.getPersistentData().m_128359_("spore_ai_helper_mind_id", UUID.randomUUID().toString());
        // The third argument marks each join as a load from disk, which is the case the migration
        // runs on.
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(helper, game.level(), true));
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(stale, game.level(), true));

        // The legacy mind id becomes the affiliation and is recorded as LEGACY, and the helper tag
        // is kept.
        assertEquals(mind, MindAffiliationManager.getAffiliatedMindId(helper));
        assertEquals(MindAffiliationManager.AffiliationSource.LEGACY, MindAffiliationManager.getAffiliationSource(helper));
        assertTrue(helper.m_19880_().contains("spore_helper"));
        // A helper pair naming another mind is dropped, and the legacy tag with it.
        assertEquals("", stale.getPersistentData().m_128461_("spore_ai_helper_mind_id"));
        assertFalse(stale.m_19880_().contains("spore_helper"));
        assertEquals(mind, MindAffiliationManager.getAffiliatedMindId(stale));
    }

    /** The core dies (the mixin at Proto.die reports the tracked core's destruction); the ticks do the rest. */
    private static void destroyCore(UUID mind) {
        // orElseThrow fails the test if no live core in the search box carries this mind id. The
        // 60 ticks afterwards give the server time to handle the death before the caller checks
        // counts.
        Mob core = protos().stream().filter(m -> mind.equals(MindIdentityManager.peekMindId(m))).findFirst().orElseThrow();
        core.m_6074_();
        game.tick(60);
    }

    @Test
    void coreIsKeptRespawnedAndAWorldMindIsBornAfterPermanentDeath() {
        HiveWorldData hive = HiveWorldData.get(game.level());
        // The primary mind is created on demand, and its core must already stand in the world from
        // the game's start.
        UUID primary = hive.getOrCreatePrimaryMindId();
        Mob first = protos().stream().filter(m -> primary.equals(MindIdentityManager.peekMindId(m))).findFirst().orElseThrow();
        assertTrue(hive.isTrackedProto(primary, first));

        destroyCore(primary);
        // No brain remnants were left, so the native recovery fell back to an ordinary death.
        assertFalse(hive.isNativeRecoveryActive(primary));
        // The mind has three lives (compare the rules test): after the first death the count is 1
        // with 2 left, and a respawn time lies in the future.
        assertEquals(1, hive.getDeathCount(primary));
        assertEquals(2, hive.getRemainingLives(primary));
        assertTrue(hive.getRespawnAt(primary) > game.level().m_46467_());
        // 300 ticks, on top of the 60 in destroyCore, covers the 300-tick respawn delay the rules
        // test shows.
        game.tick(300);
        Mob second = protos().stream().filter(m -> primary.equals(MindIdentityManager.peekMindId(m))).findFirst().orElseThrow();
        // A different entity UUID proves that the respawn made a new entity rather than reviving
        // the old one.
        assertNotEquals(first.m_20148_(), second.m_20148_());
        assertTrue(hive.isTrackedProto(primary, second));

        // 0.05 minutes is 3 seconds, or 60 ticks at 20 ticks per second, so the 400 ticks below
        // leave ample time for a rebirth.
        HiveConfig.WORLD_MIND_REBIRTH_MINUTES.set(0.05D);
        try {
            // Second death, a wait for the respawn, then the third death spends the last of the
            // three lives, so the mind is permanently dead and archived.
            destroyCore(primary);
            game.tick(300);
            destroyCore(primary);
            assertTrue(hive.isPermanentlyDead(primary));
            assertTrue(MultiMindWorldData.get(game.level()).isArchived(primary));
            game.player().receivedMessages().clear();
            // Known ids are copied before ticking, so the born core is the only live one whose id
            // is not in this set.
            java.util.Set<UUID> known = new java.util.HashSet<>(hive.getKnownMindIds());
            game.tick(400);
            List<Mob> born = protos().stream().filter(m -> !known.contains(MindIdentityManager.peekMindId(m))).toList();
            assertEquals(1, born.size(), born.toString());
            UUID reborn = MindIdentityManager.peekMindId(born.get(0));
            assertTrue(hive.isTrackedProto(reborn, born.get(0)));
            // The player must be told the new mind's short id.
            assertTrue(game.received().contains(MindIdentityManager.shortId(reborn)), game.received());
        } finally {
            // Set back to 20 rather than to a value saved earlier.
            HiveConfig.WORLD_MIND_REBIRTH_MINUTES.set(20.0D);
        }
    }

    /** A new mind Dev summons standing at x, z (bound to him; the name given), its core killed at once. */
    private static UUID summonedAndKilled(int x, int z, String name) {
        // The order matters: the teleport places the summon, and the kill selector then picks the
        // proto nearest the player, which is the one just summoned as long as no other core stands
        // closer. The return value is the player's active mind after the summon.
        game.command("/tp Dev " + x + " 64 " + z);
        game.command("/sporeai summon_proto");
        game.command("/sporemind rename " + name);
        game.command("/kill @e[type=spore:proto,sort=nearest,limit=1]");
        return MindIdentityManager.resolveActiveMind(game.player());
    }

    /** A core killed before anyone looked at it (no remnants, so the recovery falls back) respawns where it stood. */
    @Test
    void aKilledCoreRespawnsAtItsOwnPlace() {
        UUID mind = summonedAndKilled(40, -40, "Ada");
        // 320 ticks exceeds the 300-tick respawn delay.
        game.tick(320);
        assertEquals(new BlockPos(40, 64, -40), MindIdentityManager.findMindEntity(game.host.server(), mind).m_20183_());
    }

    /** The core of a mind killed right after its summon is recovered by name where it stood. */
    @Test
    void anEmergencyRecoveredCoreStandsAtItsOwnPlace() {
        UUID mind = summonedAndKilled(-40, 40, "Rex");
        // The recovery runs inside the command, so no tick is needed before the position check;
        // the reply must carry the confirmation text.
        String reply = game.command("/sporeai recover Rex");
        assertTrue(reply.contains("已应急恢复心智「Rex」"), reply);
        assertEquals(new BlockPos(-40, 64, 40), MindIdentityManager.findMindEntity(game.host.server(), mind).m_20183_());
    }

    /** A mind girl of a new mind raised by the ritual (MindGirls.raise): Dev's favoured, bonded active mind. */
    static HumanoidMindEntity girl(TestGame game, double x, double z) {
        return MindGirls.raise(game, x, z);
    }

    /** The client's live particles of that type (the particle engine keeps them privately). */
    private static long clientParticles(Class<?> type) throws ReflectiveOperationException {
        // Reads the engine's private "particles" field by reflection; getDeclaredField throws
        // NoSuchFieldException if no field has that name. Only elements that are instances of the
        // given class are counted.
        Field particles = ParticleEngine.class.getDeclaredField("particles");
        particles.setAccessible(true);
        return ((List<?>) particles.get(Minecraft.m_91087_().f_91061_)).stream().filter(type::isInstance).count();
    }

    /**
     * Offerings to the active core, the question, the model's decision of Dev's
     * answer, Dev's sword through the Proto, the cocoon (magic circles, Dev's hit kept off) and the
     * hatched mind girl. In a game of its own: the mind's controller answers chat and hatches cocoons
     * only in the game started last.
     */
    @Test
    void ritualTurnsTheCoreIntoAMindGirl() throws Exception {
        // A local AI provider server; its URL and the model name go into the config so the mind's
        // decision requests reach it.
        AiProviderServer ai = AiProviderServer.start();
        TestGame game = TestGame.start();
        HiveConfig.AI_API_URL.set(ai.url());
        HiveConfig.AI_MODEL.set("standin-global");
        // The saved value is restored in finally. 0.1 minutes is 6 seconds, or 120 ticks at 20 per
        // second.
        double minutes = HiveConfig.METAMORPHOSIS_COCOON_MINUTES.get();
        HiveConfig.METAMORPHOSIS_COCOON_MINUTES.set(0.1D);
        try {
            UUID mind = UUID.randomUUID();
            HiveWorldData hive = HiveWorldData.get(game.level());
            // The core is summoned with a chosen mind id, and the player is bound to that mind so
            // the offerings and answers count as his.
            Mob core = HiveBrain.INSTANCE.summonMindWithId(game.level(), new BlockPos(-20, 64, 0), mind);
            assertTrue(MindIdentityManager.bind(game.player(), mind));
            // The totem is accepted, recorded against the mind, and removed from the player's
            // hand.
            assertTrue(MindGirls.offer(game, core, "minecraft:totem_of_undying").contains("不死的图腾"));
            assertTrue(hive.hasSacrificedTotem(mind));
            assertTrue(game.player().m_21205_().m_41619_(), "the accepted offering is used up");
            MindGirls.offer(game, core, "minecraft:nether_star");
            // Even after a nether star, the dragon egg is refused while affection is low, and the
            // state stays NONE.
            String lowAffection = MindGirls.offer(game, core, "minecraft:dragon_egg");
            assertTrue(lowAffection.contains("羁绊还不够深"), lowAffection);
            assertEquals(MetamorphosisManager.STATE_NONE, hive.getMetaState(mind));

            // Raised affection alone starts nothing: without a rescue the empty hand gets an empty
            // reply.
            game.command("/sporeai affection 180");
            assertEquals("", MindGirls.askWithEmptyHand(game, core), "no rescue yet: the empty hand does nothing");
            // Dev kills what was attacking his core: the rescue.
            Mob attacker = spawn(game, "spore:knight", -22, 0);
            // The knight targets the core before the player's 1000-damage blow, which makes the
            // kill count as a rescue.
            attacker.m_6710_(core);
            game.attack(attacker, 1000.0);
            assertTrue(hive.hasRescued(mind));
            // Only after the rescue does the empty hand bring the question and move the state to
            // AWAITING.
            String question = MindGirls.askWithEmptyHand(game, core);
            assertTrue(question.contains("亲手用剑刺穿我的核心"), question);
            assertEquals(MetamorphosisManager.STATE_AWAITING, hive.getMetaState(mind));

            // The answer goes through the AI provider. The state must reach READY, and the usage
            // ledger must hold a META-route entry for this mind.
            String decided = MindGirls.answer(game, mind, MindGirls.PROMISE);
            assertEquals(MetamorphosisManager.STATE_READY, hive.getMetaState(mind), decided);
            assertTrue(TokenUsageLedger.SERVER.snapshot().stream()
                    .anyMatch(entry -> entry.route() == AIRequestRoute.META && mind.equals(entry.mindId())));
            // The second entry in the request's messages array must carry both the decision key
            // and the promise text.
            assertTrue(ai.requests().stream().map(request -> request.body().getAsJsonArray("messages").get(1)
                    .getAsJsonObject().get("content").getAsString())
                    .anyMatch(prompt -> prompt.contains("meta_decision") && prompt.contains(MindGirls.PROMISE)));
            assertTrue(AchievementJobsTest.earned(game.player(), "promise_of_future"));

            // The player's blow through the core ends it and starts HATCHING; the cocoon is then
            // found through the entity id the world data stores.
            game.attack(core, 100000.0);
            assertFalse(core.m_6084_());
            assertEquals(MetamorphosisManager.STATE_HATCHING, hive.getMetaState(mind));
            assertTrue(AchievementJobsTest.earned(game.player(), "metamorphosis"));
            IronGolem cocoon = (IronGolem) game.level().m_8791_(hive.getCocoonEntityId(mind));
            assertEquals("猩红血茧", cocoon.m_7755_().getString());
            // The cocoon's health is read before the 50-damage hit and must be the same after it.
            float health = cocoon.m_21223_();
            game.attack(cocoon, 50.0);
            assertEquals(health, cocoon.m_21223_(), "Dev cannot hurt the cocoon");
            boolean circles = false;
            // Draws client frames until hatching ends or 130 draws have passed. The |= keeps
            // circles true once any frame has drawn a magic circle.
            for (int i = 0; i < 130 && hive.getMetaState(mind) == MetamorphosisManager.STATE_HATCHING; i++) {
                circles |= game.client("draw").contains("particle spore_ai:magic_circle at ");
            }
            assertTrue(circles, "the cocoon's magic circles");
            // HUMAN must hold here, which shows the loop ended by hatching and not by reaching its
            // limit.
            assertEquals(MetamorphosisManager.STATE_HUMAN, hive.getMetaState(mind));
            HumanoidMindEntity girl = MindGirls.body(game, mind);
            assertTrue(girl != null && girl.m_6084_());
            assertFalse(cocoon.m_6084_());
            assertEquals(MindBodyStage.INITIAL_FORM, hive.getBodyStage(mind));
            assertEquals(game.player().m_20148_(), hive.getFavoredPlayer(mind));
            assertTrue(AchievementJobsTest.earned(game.player(), "mind_girl_born"));
            // 100 ticks later the client must hold no magic circle particles.
            game.tick(100);
            assertEquals(0, clientParticles(MagicCircleParticle.class), "a circle lasts 100 ticks");
        } finally {
            // Restores the config and stops both the provider and this test's own game, whatever
            // the outcome.
            HiveConfig.METAMORPHOSIS_COCOON_MINUTES.set(minutes);
            HiveConfig.AI_API_URL.set("");
            HiveConfig.AI_MODEL.set("");
            ai.stop();
            game.close();
        }
    }

    @Test
    void dormantTotemInTheInventoryShowsItsMindsName() {
        UUID mind = UUID.randomUUID();
        // The mind is registered under a name the totem's title must later show.
        HiveWorldData.get(game.level()).registerMind(mind, "Ria");
        ItemStack totem = new ItemStack(Sporeai.HIVE_TOTEM.get());
        // The totem's tag marks it dormant and names the mind by its id string.
        totem.m_41784_().m_128379_("mind_girl_dormant", true);
        totem.m_41784_().m_128359_("mind_id", mind.toString());
        // The stack goes into inventory slot 9, and after 20 ticks its display name and lore have
        // been rewritten in place.
        game.player().m_150109_().m_6836_(9, totem);
        game.tick(20);
        assertTrue(totem.m_41786_().getString().contains("休眠的心智核心 · Ria"), totem.m_41786_().getString());
        // Type 8 selects the string entries of the Lore list, 8 being the NBT type id for strings.
        String lore = totem.m_41698_("display").m_128437_("Lore", 8).toString();
        assertTrue(lore.contains(MindIdentityManager.shortId(mind)), lore);
    }

    /** A Proto of a new mind that has spread three brain remnants (trySpreadBlockAt, recorded by the lineage mixin). */
    static Mob spreadCore(TestGame game, UUID mind, BlockPos at) {
        Mob core = HiveBrain.INSTANCE.summonMindWithId(game.level(), at, mind);
        MultiMindWorldData lineage = MultiMindWorldData.get(game.level());
        // Ticks one spread interval at a time, at most 40 times, until at least three generation-0
        // lineage records are active for the mind. The assertion after the loop fails the test if
        // the spread never got that far.
        for (int i = 0; i < 40 && lineage.countActiveLineageForMindGeneration(mind, 0) < 3; i++) {
            game.tick(Proto.SPREAD_INTERVAL);
        }
        assertTrue(lineage.countActiveLineageForMindGeneration(mind, 0) >= 3, "the Proto spreads brain remnants");
        return core;
    }

    /** A killed Proto recovers through its remnants: a tumour there takes up the mind and hatches its Proto. */
    @Test
    void killedProtoIsRebuiltByAHiveTumorOnItsRemnants() {
        // Own game, so lineage records left by other tests cannot add to the remnant count.
        try (TestGame game = TestGame.start()) {
            game.tick(3);
            UUID mind = UUID.randomUUID();
            HiveWorldData hive = HiveWorldData.get(game.level());
            Mob core = spreadCore(game, mind, new BlockPos(90, 64, -90));
            game.attack(core, 1000.0);
            // The 1000-damage hit ends the core, and the three remnants start a native recovery
            // instead of an ordinary respawn.
            assertTrue(hive.isNativeRecoveryActive(mind), "the remnants anchor a native recovery");
            int timer = SConfig.SERVER.htumor_timer.get();
            // The saved timer is restored in finally; shortening it to 3 lets the tumour hatch
            // within the 80 ticks below.
            SConfig.SERVER.htumor_timer.set(3);
            try {
                Mob tumor = spawn(game, "spore:hivetumor", 90, -90);
                // One tick is enough for the tumour standing on the remnant spot to take up the
                // mind.
                game.tick(1);
                assertTrue(hive.isNativeTumorRecovery(mind), "the tumour took up the mind from the remnants");
                game.tick(80);
                assertTrue(tumor.m_213877_(), "the tumour hatched");
                Mob reborn = protos(game).stream().filter(m -> mind.equals(MindIdentityManager.peekMindId(m))).findFirst().orElseThrow();
                assertTrue(hive.isTrackedProto(mind, reborn));
                // Once the core has hatched and is tracked again, the native recovery is over.
                assertFalse(hive.isNativeRecoveryActive(mind));
            } finally {
                SConfig.SERVER.htumor_timer.set(timer);
            }
        }
    }

    @Test
    void hiveTumorKilledDuringTumorRecoveryFallsBackToARespawn() {
        try (TestGame game = TestGame.start()) {
            game.tick(3);
            UUID mind = UUID.randomUUID();
            HiveWorldData hive = HiveWorldData.get(game.level());
            Mob core = spreadCore(game, mind, new BlockPos(60, 64, -60));
            core.m_6074_();
            // A tumour spawned on the remnant spot, with 60 ticks to grow, keeps the recovery in
            // its tumour stage.
            Mob tumor = spawn(game, "spore:hivetumor", 60, -60);
            game.tick(60);
            assertTrue(hive.isNativeTumorRecovery(mind), "a growing tumor keeps the recovery");

            // Killing the tumour ends the recovery as an ordinary death: exactly one death is
            // counted, and a respawn is scheduled.
            game.attack(tumor, 1000.0);
            assertFalse(hive.isNativeRecoveryActive(mind));
            assertEquals(1, hive.getDeathCount(mind));
            assertTrue(hive.getRespawnAt(mind) > game.level().m_46467_());
        }
    }

    @Test
    void breakingABrainRemnantDuringNativeRecoveryConsumesItsLineageAtTheEndOfTheTick() {
        try (TestGame game = TestGame.start()) {
            game.tick(3);
            UUID mind = UUID.randomUUID();
            HiveWorldData hive = HiveWorldData.get(game.level());
            MultiMindWorldData lineage = MultiMindWorldData.get(game.level());
            Mob core = spreadCore(game, mind, new BlockPos(-60, 64, 60));
            core.m_6074_();
            // Two ticks after the core's death, the three remnants must have started a native
            // recovery.
            game.tick(2);
            assertTrue(hive.isNativeRecoveryActive(mind), "three remnants anchor the recovery");

            // Dev breaks one.
            List<BlockPos> remnants = lineage.findLineageNear("minecraft:overworld", core.m_20183_(), 8).stream()
                    .filter(record -> mind.equals(record.mindId())).map(MultiMindWorldData.LineageRecord::pos).toList();
            BlockPos broken = remnants.get(0);
            assertTrue(game.console("break " + broken.m_123341_() + " " + broken.m_123342_() + " " + broken.m_123343_())
                    .contains("broke spore:brain_remnants"));
            // One tick lets the end-of-tick handling drop the broken block's lineage record.
            game.tick(1);
            assertNull(lineage.getLineage("minecraft:overworld", broken));
            assertFalse(hive.isNativeRecoveryActive(mind), "two remnants are too few: the recovery falls back");
            assertEquals(1, hive.getDeathCount(mind));
            // The remaining remnant keeps its record, but the fallback has made it inactive.
            assertFalse(lineage.getLineage("minecraft:overworld", remnants.get(1)).active());
        }
    }
}
