/*
 * Exercises Spore calamity mounts in a test game: riding a unit through a console interact,
 * steering it with move, sneak and jump, firing the mount skill key, and checking seat height when
 * a YSM model is drawn. The spawn helper creates a mob at a fixed spot and marks it deployed for a
 * mind when one is given. The interact helper returns what the player received in reply. The
 * bonded helper clears the player's inventory and stores affection 200 on his active mind. The
 * client rider map is read by reflection from SporeRideManager. Two tests create model folders in
 * the config directory, and one changes HIDE_MOUNT_IN_FIRST_PERSON and restores it in finally.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/**
 * Boarding a Spore mount with an empty hand, steering it and getting off, from the console;
 * its skill through the mount skill key; the head seat while its
 * YSM model is drawn, and the mount hidden in first person.
 */
class SporeMountJobsTest {
    /**
     * Creates the spore entity type named by path with the coordinates 1.5, 64, 0.5. markDeployed
     * runs only when mind is non-null, which is how the Kraken in the air test stays outside the
     * player's mind.
     */
    private static Mob spawn(TestGame game, String path, UUID mind) {
        Mob mob = (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore", path)).m_20615_(game.level());
        mob.m_6034_(1.5, 64.0, 0.5);
        if (mind != null) {
            MindAffiliationManager.markDeployed(mob, mind);
        }
        game.level().m_7967_(mob);
        return mob;
    }

    /** Dev right-clicks the mob from the console; returns what he received. */
    private static String interact(TestGame game, Mob mount) {
        // The console interact names the mob by its id. The tests search the returned text for
        // reply phrases.
        game.console("interact " + mount.m_20148_());
        return game.received();
    }

    /** Dev, bonded to his active mind and with an empty hand. */
    private static ServerPlayer bonded(TestGame game) {
        game.tick(2);
        ServerPlayer player = game.player();
        player.m_150109_().m_6211_();
        // Affection 200 stored for this player on his active mind is the bond the riding checks
        // need. The first test shows interact being refused before it is set.
        HiveWorldData.get(game.level()).setStoredAffection(MindIdentityManager.resolveActiveMind(player),
                player.m_20148_(), 200.0);
        return player;
    }

    @Test
    void onlyTheBondedPlayerOfTheMountsMindRidesItSteersAndChargesIt() throws Exception {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            ServerPlayer player = game.player();
            player.m_150109_().m_6211_();
            UUID mind = MindIdentityManager.resolveActiveMind(player);
            // The four mounts are the Stahl in this mind, the Sieger in a random other mind, the
            // Verfall in this mind but marked as a helper for another random id, and the
            // Hindenburg tagged as a mount with no rider.
            Mob stahl = spawn(game, "stahl", mind);
            Mob rival = spawn(game, "sieger", UUID.randomUUID());
            Mob lent = spawn(game, "verfall", mind);
            MindIdentityManager.markHelperForMind(lent, mind, UUID.randomUUID());
            Mob stranded = spawn(game, "hindenburg", mind);
            stranded.m_20049_("spore_ai_player_mount");
            stranded.m_21557_(true);
            game.tick(2);
            // Two ticks later the tag left without a rider must be gone and the flag cleared.
            assertFalse(stranded.m_21525_(), "a mount tag left without its rider gives the AI back");
            assertFalse(stranded.m_19880_().contains("spore_ai_player_mount"));

            // Before any affection is stored, interact gets the same refusal text as the rival and
            // lent cases below.
            assertTrue(interact(game, stahl).contains("不信任"), "no protective bond yet");
            HiveWorldData.get(game.level()).setStoredAffection(mind, player.m_20148_(), 200.0);
            assertTrue(interact(game, rival).contains("不信任"), "another mind's unit");
            assertTrue(interact(game, lent).contains("不信任"), "a unit lent to another player");
            // None of the three refused attempts may leave the player seated or switch off the
            // Stahl's AI.
            assertNull(player.m_20202_());
            assertFalse(stahl.m_21525_());

            String started = interact(game, stahl);
            assertTrue(started.contains("已开始骑乘"), started);
            assertSame(stahl, player.m_20202_());
            assertTrue(stahl.m_21525_(), "the rider steers, the AI is off");
            assertTrue(SporeRideManager.isManualRider(stahl, player));
            assertTrue(AchievementJobsTest.earned(player, "ride_calamity"));
            assertFalse(AchievementJobsTest.earned(player, "ride_verfalldrache"));
            // A second interact on an occupied mount gets a different reply from the first.
            assertTrue(interact(game, stahl).contains("已经有骑手"));
            game.tick(1);
            // One tick lets the rider sync reach the client. Its map pairs the vehicle's entity
            // number with the rider's.
            assertEquals(player.m_19879_(), clientRiders().get(stahl.m_19879_()), "Dev's client knows the rider");

            double z = stahl.m_20189_();
            game.console("move 1");
            game.tick(5);
            // Worked number: five ticks at 0.34 a tick move z by 1.70, checked within 0.01. The
            // test expects the movement along +z.
            assertEquals(z + 5 * 0.34, stahl.m_20189_(), 0.01, "forward walks the land mount 0.34 a tick the way Dev looks");
            assertTrue(player.m_20189_() < stahl.m_20189_(), "Dev sits on its back");
            game.console("move 0");
            z = stahl.m_20189_();
            game.tick(2);
            // After move 0, two ticks must leave z unchanged, so forward input does not carry on.
            assertEquals(z, stahl.m_20189_(), 0.001);

            // Cleared so that received() shows only the skill's reply.
            player.receivedMessages().clear();
            game.client("key key.spore_ai.mount_skill");
            game.tick(1);
            assertTrue(game.received().contains("已释放"), game.received());
            // The charge is measured from the stopped z: 3.5 blocks within one tick.
            assertEquals(z + 3.5, stahl.m_20189_(), 0.01, "the Stahl charged 3.5 blocks the way its rider looks");
            assertTrue(AchievementJobsTest.earned(player, "calamity_mounted_skill"));
            player.receivedMessages().clear();
            game.client("key key.spore_ai.mount_skill");
            game.tick(1);
            // A second press one tick later gets a different reply from the first.
            assertTrue(game.received().contains("还需 2 秒"), game.received());

            game.console("sneak on");
            game.tick(1);
            // Sneaking dismounts a land mount at once. The AI comes back and the tag goes in the
            // same tick, but the client map entry is gone only one tick later.
            assertNull(player.m_20202_(), "sneaking gets off a land mount");
            assertFalse(stahl.m_21525_());
            assertFalse(stahl.m_19880_().contains("spore_ai_player_mount"));
            game.tick(1);
            assertFalse(clientRiders().containsKey(stahl.m_19879_()));
        }
    }

    /** The skill of a ranged mount: the skill key fires the Sieger's native shot at the zombie Dev looks at. */
    @Test
    void riddenSiegerShootsWhatItsRiderLooksAt() {
        try (TestGame game = TestGame.start()) {
            ServerPlayer player = bonded(game);
            Mob sieger = spawn(game, "sieger", MindIdentityManager.resolveActiveMind(player));
            assertTrue(interact(game, sieger).contains("已开始骑乘"));
            game.tick(1);
            // The zombie's y comes from the player, while x 0.5 and z 20 put it ahead along z.
            game.command("/summon minecraft:zombie 0.5 " + player.m_146892_().f_82480_ + " 20");
            // Takes the first zombie within 30 of the player, which assumes the summoned one is
            // the only one there.
            Zombie zombie = game.level().m_6443_(Zombie.class, player.m_20191_().m_82400_(30.0), null).get(0);
            game.client("key key.spore_ai.mount_skill");
            game.tick(1);
            assertTrue(game.received().contains("已释放"), game.received());
            // Waits up to 40 ticks for the zombie's health to fall below its maximum, since the
            // shot needs time to arrive.
            for (int i = 0; i < 40 && zombie.m_21223_() >= zombie.m_21233_(); i++) {
                game.tick(1);
            }
            assertTrue(zombie.m_21223_() < zombie.m_21233_(), "the shot hit the zombie");
        }
    }

    /** The riders Dev's client knows (SyncMountPayload), by vehicle id. */
    private static Map<?, ?> clientRiders() throws ReflectiveOperationException {
        // CLIENT_RIDERS is a private static field, so it is read with setAccessible and a null
        // instance.
        Field riders = SporeRideManager.class.getDeclaredField("CLIENT_RIDERS");
        riders.setAccessible(true);
        return (Map<?, ?>) riders.get(null);
    }

    /**
     * The air profile: the jump key climbs, sneaking sinks without getting off, jump and sneak
     * together get off; a Kraken striking the bonded player cannot grab him.
     */
    @Test
    void airMountClimbsAndSinksAndKrakenCannotGrabABondedPlayer() {
        try (TestGame game = TestGame.start()) {
            ServerPlayer player = bonded(game);
            Mob airship = spawn(game, "hindenburg", MindIdentityManager.resolveActiveMind(player));
            assertTrue(interact(game, airship).contains("已开始骑乘"));
            // Worked numbers: five ticks of jump at 0.48 a tick climb 2.40. Two ticks of sneak
            // then sink 0.96, which leaves the height 3 × 0.48 = 1.44 above the start.
            double y = airship.m_20186_();
            game.console("move 0 0 jump");
            game.tick(5);
            assertEquals(y + 5 * 0.48, airship.m_20186_(), 0.01);
            game.console("move 0");
            game.console("sneak on");
            game.tick(2);
            assertEquals(y + 3 * 0.48, airship.m_20186_(), 0.01);
            assertSame(airship, player.m_20202_(), "sneaking sinks an air mount, Dev stays on");
            game.console("move 0 0 jump");
            game.tick(1);
            // Jumping while sneak is still on dismounts within one tick.
            assertNull(player.m_20202_(), "jump and sneak together get off");
            game.console("move 0");
            // Both inputs are reset so that the player stays still while the Kraken attacks.
            game.console("sneak off");

            Mob kraken = spawn(game, "kraken", null);
            // Puts the unaffiliated Kraken one block along x from the player, at his height, so
            // that it attacks within the 60-tick wait.
            kraken.m_6034_(player.m_20185_() + 1.0, player.m_20186_(), player.m_20189_());
            float health = player.m_21223_();
            for (int i = 0; i < 60 && player.m_21223_() >= health; i++) {
                game.tick(1);
            }
            assertTrue(player.m_21223_() < health, "the Kraken struck");
            // Falling health proves the Kraken struck, but the player must not be riding it.
            assertNotSame(kraken, player.m_20202_(), "a Kraken cannot grab a bonded player");
        }
    }

    /**
     * In first person Dev's own mount is hidden, so its YSM model is not drawn and
     * his client reports no head seat: he keeps the back seat. Shown (HIDE_MOUNT_IN_FIRST_PERSON
     * off), the Verfall is drawn with its YSM model; his client reports it every second, the
     * server leases the head seat and he sits on its head.
     */
    @Test
    void riddenCalamityDrawnWithItsModelSeatsTheRiderOnItsHead() throws Exception {
        // The model folder is created for the run and deleted in finally, and the config flag is
        // saved first and restored there.
        Path model = FMLPaths.CONFIGDIR.get().resolve("yes_steve_model/custom/calamity_verfall_tes_winged");
        boolean hide = HiveConfig.HIDE_MOUNT_IN_FIRST_PERSON.get();
        try (TestGame game = TestGame.start()) {
            Files.createDirectories(model);
            ServerPlayer player = bonded(game);
            Mob verfall = spawn(game, "verfall", MindIdentityManager.resolveActiveMind(player));
            assertTrue(interact(game, verfall).contains("已开始骑乘"));
            assertTrue(AchievementJobsTest.earned(player, "ride_verfalldrache"));
            // 40 ticks give the client time to report. With the mount hidden, draw must show no
            // YSM model, and the player must stay below the Verfall's box bound plus one.
            game.tick(40);
            String first = game.client("draw");
            assertFalse(first.contains("YSM model"), first);
            assertTrue(player.m_20186_() < verfall.m_20191_().f_82292_ + 1.0, "hidden, no head seat: " + player.m_20186_());

            // The config is changed at runtime. After another 40 ticks, the player's height must
            // equal the Verfall's height plus CalamityHeadSeat.height for verfall.
            HiveConfig.HIDE_MOUNT_IN_FIRST_PERSON.set(false);
            game.tick(40);
            assertEquals(verfall.m_20186_() + CalamityHeadSeat.height("verfall"), player.m_20186_(), 0.01,
                    "Dev sits on the head of the Verfall's model");
        } finally {
            HiveConfig.HIDE_MOUNT_IN_FIRST_PERSON.set(hide);
            Files.deleteIfExists(model);
        }
    }

    /**
     * For the Stahl: in first person Dev's own mount is hidden (its RenderLivingEvent.Pre
     * cancelled, no model drawn); the perspective key turns to third person, where the Stahl is
     * drawn with its YSM model and Dev sits on its head.
     */
    @Test
    void riddenStahlIsHiddenInFirstPersonAndSeatsItsRiderOnItsHeadInThird() throws Exception {
        try (TestGame game = TestGame.start()) {
            // The Stahl model folder is created inside the try and deleted before the seat check.
            Path model = Files.createDirectories(FMLPaths.CONFIGDIR.get().resolve("yes_steve_model/custom/calamity_stahl_saw"));
            ServerPlayer player = bonded(game);
            Mob stahl = spawn(game, "stahl", MindIdentityManager.resolveActiveMind(player));
            assertTrue(interact(game, stahl).contains("已开始骑乘"));
            String first = game.client("draw");
            // The draw text must name the Stahl by its entity number, with the next line reporting
            // RenderLivingEvent.Pre cancelled, and must contain no YSM model.
            assertTrue(Pattern.compile("spore:stahl " + stahl.m_19879_() + " at .*\\R  cancelled by RenderLivingEvent.Pre")
                    .matcher(first).find() && !first.contains("YSM model"), first);
            // Switches to third person. After 40 ticks the draw output must start with the
            // third-person camera and name the calamity_stahl_saw model.
            game.client("key key.togglePerspective");
            game.tick(40);
            String third = game.client("draw");
            assertTrue(third.startsWith("camera third person back") && third.contains("YSM model calamity_stahl_saw"), third);
            Files.delete(model);
            // Checked after the folder is deleted, and it must still equal the Stahl's height plus
            // its head seat height.
            assertEquals(stahl.m_20186_() + CalamityHeadSeat.height("stahl"), player.m_20186_(), 0.01);
        }
    }
}
