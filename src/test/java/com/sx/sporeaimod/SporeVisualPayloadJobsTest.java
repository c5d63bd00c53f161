package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

/**
 * Visual state of Spore calamities sent to the tracking clients. The other calamity payloads are
 * sent only from mixins, and the head seat is reported while riding, which needs a mixin accessor.
 */
class SporeVisualPayloadJobsTest {
    @Test
    void stahlCombatStateReachesTheTrackingClient() throws Exception {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            Mob stahl = (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore", "stahl"))
                    .m_20615_(game.level());
            stahl.m_6034_(game.player().m_20185_() + 6, game.player().m_20186_(), game.player().m_20189_());
            game.level().m_7967_(stahl);
            game.tick(12);
            // The client keeps the latest report per Stahl for the YSM renderer's combat pose.
            Field active = NativeYsmCalamityBridge.class.getDeclaredField("active");
            Field reports = NativeYsmCalamityBridge.class.getDeclaredField("stahlCombatSnapshots");
            active.setAccessible(true);
            reports.setAccessible(true);
            Map<?, ?> client = (Map<?, ?>) reports.get(active.get(null));
            assertTrue(String.valueOf(client.get(stahl.m_20148_())).contains("engaged=true"), client.toString());
            // Dev walks out of the Stahl's follow range; it loses its target.
            game.player().m_6021_(stahl.m_20185_() + 40, stahl.m_20186_(), stahl.m_20189_());
            game.tick(12);
            assertTrue(String.valueOf(client.get(stahl.m_20148_())).contains("engaged=false"), client.toString());
        }
    }
}
