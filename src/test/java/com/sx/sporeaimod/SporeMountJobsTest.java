package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/**
 * G01: boarding a Spore mount with an empty hand, and G03: the head seat while riding. G02's skill is
 * used the way its payload handler uses it, without the tick that would deliver the payload.
 */
class SporeMountJobsTest {
    private static Mob spawn(TestGame game, String path, UUID mind) {
        Mob mob = (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore", path)).m_20615_(game.level());
        mob.m_6034_(1.5, 64.0, 0.5);
        MindAffiliationManager.markDeployed(mob, mind);
        game.level().m_7967_(mob);
        return mob;
    }

    private static String click(TestGame game, Mob mount) {
        game.player().receivedMessages().clear();
        assertEquals(InteractionResult.SUCCESS, game.player().m_36157_(mount, InteractionHand.MAIN_HAND));
        return game.received();
    }

    @Test
    void onlyTheBondedPlayerOfTheMountsMindBoardsIt() {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            ServerPlayer player = game.player();
            player.m_150109_().m_6211_();
            UUID mind = MindIdentityManager.resolveActiveMind(player);
            HiveWorldData hive = HiveWorldData.get(game.level());
            Mob stahl = spawn(game, "stahl", mind);
            Mob rival = spawn(game, "sieger", UUID.randomUUID());
            Mob lent = spawn(game, "verfall", mind);
            MindIdentityManager.markHelperForMind(lent, mind, UUID.randomUUID());
            Mob stranded = spawn(game, "hindenburg", mind);
            stranded.m_20049_("spore_ai_player_mount");
            stranded.m_21557_(true);
            game.tick(2);
            assertFalse(stranded.m_21525_(), "a mount tag left without its rider gives the AI back");
            assertFalse(stranded.m_19880_().contains("spore_ai_player_mount"));

            assertTrue(click(game, stahl).contains("不信任"), "no protective bond yet");
            hive.setStoredAffection(mind, player.m_20148_(), 200.0);
            assertTrue(click(game, rival).contains("不信任"), "another mind's unit");
            assertTrue(click(game, lent).contains("不信任"), "a unit lent to another player");
            assertFalse(player.m_7998_(spawn(game, "kraken", UUID.randomUUID()), true), "a Kraken cannot grab a bonded player");
            assertNull(player.m_20202_());
            assertFalse(stahl.m_21525_());

            String started = click(game, stahl);
            assertTrue(started.contains("已开始骑乘"), started);
            assertSame(stahl, player.m_20202_());
            assertTrue(stahl.m_21525_(), "the rider steers, the AI is off");
            assertTrue(stahl.m_19880_().contains("spore_ai_player_mount"));
            assertTrue(SporeRideManager.isManualRider(stahl, player));
            assertTrue(AchievementJobsTest.earned(player, "ride_calamity"));
            assertFalse(AchievementJobsTest.earned(player, "ride_verfalldrache"));
            assertTrue(click(game, stahl).contains("已经有骑手"));

            game.player().receivedMessages().clear();
            SporeRideManager.useMountedSkill(player, stahl.m_19879_());
            assertTrue(game.received().contains("已释放"), game.received());
            assertEquals(4.0, stahl.m_20189_(), 0.01, "the Stahl charged 3.5 blocks the way its rider looks");
            assertTrue(AchievementJobsTest.earned(player, "calamity_mounted_skill"));
            game.player().receivedMessages().clear();
            SporeRideManager.useMountedSkill(player, stahl.m_19879_());
            assertTrue(game.received().contains("还需 2 秒"), game.received());
        }
    }

    /**
     * G03, N60: while Dev rides a calamity, his client reports every second whether the mount is
     * drawn with its YSM model; the server keeps the head seat and sends it back to the client.
     */
    @Test
    void riddenCalamityReportsItsHeadSeat() throws Exception {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            ServerPlayer player = game.player();
            player.m_150109_().m_6211_();
            UUID mind = MindIdentityManager.resolveActiveMind(player);
            HiveWorldData.get(game.level()).setStoredAffection(mind, player.m_20148_(), 200.0);
            Mob stahl = spawn(game, "stahl", mind);
            assertTrue(click(game, stahl).contains("已开始骑乘"));
            game.tick(40);
            Field seats = SporeRideManager.class.getDeclaredField("CLIENT_HEAD_SEATS");
            seats.setAccessible(true);
            assertEquals(Boolean.FALSE, ((Map<?, ?>) seats.get(null)).get(stahl.m_20148_()),
                    "no YSM model is drawn for it, so the rider keeps the back seat");
        }
    }
}
