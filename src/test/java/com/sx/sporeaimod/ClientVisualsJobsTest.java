package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.entity.EntityRenderer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** V01 and V04: what the client registers for the mind girl and the magic circle, and the choices they make. */
class ClientVisualsJobsTest {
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

    /** V01: the girl is drawn by HumanoidMindRenderer; without the initial-form model it falls back to the stable skin. */
    @Test
    void mindGirlIsDrawnByItsRendererWithTheStableSkin() {
        HumanoidMindEntity girl = (HumanoidMindEntity) Sporeai.MIND_GIRL.get().m_20615_(game.level());
        EntityRenderer<? super HumanoidMindEntity> renderer = Minecraft.m_91087_().m_91290_().m_114382_(girl);
        assertTrue(renderer instanceof HumanoidMindRenderer, String.valueOf(renderer));
        assertEquals("spore_ai:textures/entity/mind_girl.png", renderer.m_5478_(girl).toString());
    }

    /** V04: the metamorphosis' magic circle makes a MagicCircleParticle that ends after its 100 ticks. */
    @Test
    void magicCircleParticleLastsOneHundredTicks() {
        Particle circle = Minecraft.m_91087_().f_91061_.m_107370_(Sporeai.MAGIC_CIRCLE.get(), 0, 64, 0, 0, 1, 0);
        assertTrue(circle instanceof MagicCircleParticle, String.valueOf(circle));
        for (int i = 0; i < 100; i++) {
            circle.m_5989_();
        }
        assertTrue(circle.m_107276_());
        circle.m_5989_();
        assertFalse(circle.m_107276_());
    }
}
