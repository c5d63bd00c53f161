package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What the client registers for the mind girl, and the choices it makes (the magic circle
 * is seen in MindLifecycleJobsTest's ritual); the YSM models in the appearance
 * screen and YSM's menu.
 */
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
     * The girl is drawn by HumanoidMindRenderer: with the stable skin while only a core, with
     * the initial-form model (loaded from its geometry) and its skin once her mind is in that form,
     * as the console's draw line shows.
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
        String drawn = game.client("draw");
        assertTrue(drawn.contains("renderer HumanoidMindRenderer" + System.lineSeparator() + "  model MindInitialFormModel, "
                + "render type entity_cutout_no_cull[spore_ai:textures/entity/mind_initial_form.png]"), drawn);
        // Invisible (as the invisibility effect makes her), her body is not drawn.
        formed.m_6842_(true);
        drawn = game.client("draw");
        assertTrue(drawn.contains("  model MindInitialFormModel, render type null"), drawn);
    }

    /**
     * The YSM models in config/yes_steve_model/custom are offered in the appearance screen,
     * a mind model (one with the crank animations) under 心智娘 and the others under 第三方模型, never
     * a calamity model; the candidate is previewed through YSM's renderer and, applied, draws the
     * minds. YSM's own player model menu lists no calamity model either.
     */
    @Test
    void appearanceScreenOffersAndPreviewsYsmModels() throws Exception {
        // The config folder is the first game's of this JVM (FMLPaths is set once).
        Path custom = FMLPaths.CONFIGDIR.get().resolve("yes_steve_model/custom");
        Files.createDirectories(custom.resolve("calamity_sieger_base"));
        Files.createDirectories(custom.resolve("fox/animations"));
        Files.writeString(custom.resolve("fox/animations/main.animation.json"),
                "{\"animations\": {\"crank_right\": {}, \"crank_left\": {}}}");
        Files.write(custom.resolve("maid.ysm"), new byte[0]);
        try {
            game.client("key key.spore_ai.appearance");
            String minds = game.client("screen");
            assertTrue(minds.contains("fox") && !minds.contains("maid") && !minds.contains("calamity_"), minds);

            game.client("click 第三方模型");
            String others = game.client("screen");
            assertTrue(others.contains("maid") && !others.contains("fox") && !others.contains("calamity_"), others);
            assertFalse(others.contains("预览暂不可用") || others.contains("请安装兼容的 YSM 模组"), others);
            assertTrue(ysmDrawn().contains("maid"), String.valueOf(ysmDrawn()));
            // Applied as the default appearance, the model draws the minds in view.
            game.client("click 原外观（点击启用）");
            game.client("click 应用到当前目标");
            game.client("key ESCAPE");
            HumanoidMindEntity girl = MindLifecycleJobsTest.girl(game, 3, 3);
            // A humanoid body (the ritual leaves the initial form, which has its own model); she syncs it within 20 ticks.
            HiveWorldData.get(game.level()).setBodyStage(MindIdentityManager.peekMindId(girl), MindBodyStage.HUMANOID);
            game.tick(20);
            int previews = ysmDrawn().size();
            game.tick(2);
            assertEquals(previews + 2, ysmDrawn().size(), String.valueOf(ysmDrawn()));
            girl.m_146870_();
            OpenModelClient.choose("");
            OpenModelClient.enabled(false);

            // YSM's own player model menu leaves out the calamity models.
            game.client("key key.yes_steve_model.model_menu");
            String menu = game.client("screen");
            assertTrue(menu.contains("[Button] maid") && !menu.contains("calamity_"), menu);
            game.client("key ESCAPE");
        } finally {
            try (Stream<Path> files = Files.walk(custom)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
    }

    /** What YSM's renderer held by the mind bridge has drawn. */
    private static List<?> ysmDrawn() throws ReflectiveOperationException {
        Field active = NativeYsmMindBridge.class.getDeclaredField("active");
        Field renderer = NativeYsmMindBridge.class.getDeclaredField("renderer");
        active.setAccessible(true);
        renderer.setAccessible(true);
        Object ysm = renderer.get(active.get(null));
        return (List<?>) ysm.getClass().getMethod("drawn").invoke(ysm);
    }
}
