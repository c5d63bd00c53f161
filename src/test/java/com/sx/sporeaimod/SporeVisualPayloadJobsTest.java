package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/**
 * N53, N57: the attack and animation state of Spore calamities sent to the tracking clients (the
 * Stahl's every 10 ticks, the Verfall's beam from its electric head's attack through its mixin), kept
 * by the client for the calamity models.
 */
class SporeVisualPayloadJobsTest {
    private static Mob calamity(TestGame game, String path, double dx) {
        Mob mob = (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore", path)).m_20615_(game.level());
        mob.m_6034_(game.player().m_20185_() + dx, game.player().m_20186_(), game.player().m_20189_());
        game.level().m_7967_(mob);
        return mob;
    }

    /** A record of the client's YSM bridge (a map by entity UUID), read from its private field. */
    private static Map<?, ?> client(String field) throws ReflectiveOperationException {
        Field active = NativeYsmCalamityBridge.class.getDeclaredField("active");
        Field records = NativeYsmCalamityBridge.class.getDeclaredField(field);
        active.setAccessible(true);
        records.setAccessible(true);
        return (Map<?, ?>) records.get(active.get(null));
    }

    /** N53, L03: the Stahl reports whether it fights a target. */
    @Test
    void stahlCombatStateReachesTheTrackingClient() throws Exception {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            Mob stahl = calamity(game, "stahl", 6);
            game.tick(12);
            Map<?, ?> client = client("stahlCombatSnapshots");
            assertTrue(String.valueOf(client.get(stahl.m_20148_())).contains("engaged=true"), client.toString());
            // Dev walks out of the Stahl's follow range; it loses its target.
            game.player().m_6021_(stahl.m_20185_() + 40, stahl.m_20186_(), stahl.m_20189_());
            game.tick(12);
            assertTrue(String.valueOf(client.get(stahl.m_20148_())).contains("engaged=false"), client.toString());
        }
    }

    /** N57: the Verfall's electric head fires at Dev once charged; its beam reaches the client. */
    @Test
    void verfallElectricBeamReachesTheTrackingClient() throws Exception {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            Mob verfall = calamity(game, "verfall", 10);
            Field beams = VerfallEffectVisual.class.getDeclaredField("BEAMS");
            beams.setAccessible(true);
            Map<?, ?> client = (Map<?, ?>) beams.get(null);
            for (int i = 0; i < 40 && !client.containsKey(verfall.m_20148_()); i++) {
                game.tick(1);
            }
            assertTrue(String.valueOf(client.get(verfall.m_20148_())).contains("targetId=" + game.player().m_19879_()),
                    client.toString());
        }
    }
}
