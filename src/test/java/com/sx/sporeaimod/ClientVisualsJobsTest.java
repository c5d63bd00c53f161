package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.MultiBufferSource;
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

    /**
     * V01: the girl is drawn by HumanoidMindRenderer: with the stable skin while only a core, with
     * the initial-form model (loaded from its geometry) and its skin once her mind is in that form.
     */
    @Test
    void mindGirlIsDrawnByItsRendererWithTheSkinOfHerForm() {
        HumanoidMindEntity girl = (HumanoidMindEntity) Sporeai.MIND_GIRL.get().m_20615_(game.level());
        EntityRenderer<? super HumanoidMindEntity> renderer = Minecraft.m_91087_().m_91290_().m_114382_(girl);
        assertTrue(renderer instanceof HumanoidMindRenderer, String.valueOf(renderer));
        assertEquals("spore_ai:textures/entity/mind_girl.png", renderer.m_5478_(girl).toString());

        HumanoidMindEntity formed = MindLifecycleJobsTest.girl(game, 8, 8);
        formed.syncBodyStage();
        assertEquals("spore_ai:textures/entity/mind_initial_form.png", renderer.m_5478_(formed).toString());
        renderer.m_7392_(formed, 0.0F, 1.0F, new PoseStack(), new MultiBufferSource.BufferSource(), 15728880);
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
