package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/**
 * The attack and animation state of Spore calamities sent to the tracking
 * clients (the Stahl's every 10 ticks, the others from the calamities' own attacks through their
 * mixins), kept by the client and played on the calamities' YSM models.
 */
class SporeVisualPayloadJobsTest {
    private static Mob calamity(TestGame game, String path, double dx) {
        Mob mob = (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore", path)).m_20615_(game.level());
        mob.m_6034_(game.player().m_20185_() + dx, game.player().m_20186_(), game.player().m_20189_());
        game.level().m_7967_(mob);
        return mob;
    }

    /** Installs a YSM model (a folder in the config folder of the first game of this JVM: FMLPaths is set once). */
    private static Path model(String name) throws IOException {
        return Files.createDirectories(FMLPaths.CONFIGDIR.get().resolve("yes_steve_model/custom/" + name));
    }

    /** A record of the client's YSM bridge (a map by entity UUID), read from its private field. */
    private static Map<?, ?> client(String field) throws ReflectiveOperationException {
        Field active = NativeYsmCalamityBridge.class.getDeclaredField("active");
        Field records = NativeYsmCalamityBridge.class.getDeclaredField(field);
        active.setAccessible(true);
        records.setAccessible(true);
        return (Map<?, ?>) records.get(active.get(null));
    }

    /** Ticks until the client holds a record for the entity whose text contains the given part. */
    private static String await(TestGame game, String field, Entity entity, String part, int ticks)
            throws ReflectiveOperationException {
        for (int i = 0; i < ticks; i++) {
            game.tick(1);
            Object record = client(field).get(entity.m_20148_());
            if (record != null && String.valueOf(record).contains(part)) {
                return String.valueOf(record);
            }
        }
        return "none after " + ticks + " ticks: " + client(field);
    }

    /** The Stahl reports whether it fights a target. */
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

    /**
     * With its YSM model installed, the Verfall is drawn through YSM, and its three heads
     * firing together play their action ("extra11") on that model.
     */
    @Test
    void verfallIsDrawnThroughYsmWithItsHeadActions() throws Exception {
        try (TestGame game = TestGame.start()) {
            Path model = model("calamity_verfall_tes_winged");
            game.tick(2);
            calamity(game, "verfall", 10);
            String drawn = awaitDrawn(game, "calamity_verfall_tes_winged/extra11");
            Files.delete(model);
            assertTrue(drawn.startsWith("drawn"), drawn);
        }
    }

    /**
     * Ticks (up to 40) until YSM's renderer held by the calamity bridge has drawn the model (or the
     * model with the given animation); returns whether it did, with what it drew.
     */
    private static String awaitDrawn(TestGame game, String model) throws ReflectiveOperationException {
        Field active = NativeYsmCalamityBridge.class.getDeclaredField("active");
        Field renderer = NativeYsmCalamityBridge.class.getDeclaredField("renderer");
        active.setAccessible(true);
        renderer.setAccessible(true);
        List<?> drawn = List.of();
        for (int i = 0; i < 40; i++) {
            game.tick(1);
            Object ysm = renderer.get(active.get(null));
            drawn = (List<?>) ysm.getClass().getMethod("drawn").invoke(ysm);
            if (drawn.stream().anyMatch(entry -> (entry + "/").startsWith(model + "/"))) {
                return "drawn " + drawn;
            }
        }
        return "not drawn " + drawn;
    }

    /**
     * With its YSM model installed, the Leviathan is drawn through YSM alone: neither
     * Spore's renderer (its RenderLivingEvent.Pre) nor the segments of its body draw anything.
     */
    @Test
    @SuppressWarnings("rawtypes")
    void leviathanIsDrawnThroughYsmInPlaceOfItsBodyAndSegments() throws Exception {
        try (TestGame game = TestGame.start()) {
            Path model = model("calamity_leviathan_wine_v1");
            game.tick(2);
            calamity(game, "leviathan", 10);
            List<String> natives = new ArrayList<>();
            Consumer<RenderLivingEvent.Pre> listener = event ->
                    natives.add(BuiltInRegistries.f_256780_.m_7981_(event.getEntity().m_6095_()).toString());
            String drawn;
            try {
                drawn = awaitDrawn(game, "calamity_leviathan_wine_v1");
                MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, RenderLivingEvent.Pre.class, listener);
                game.tick(2);
            } finally {
                MinecraftForge.EVENT_BUS.unregister(listener);
                Files.delete(model);
            }
            assertTrue(drawn.startsWith("drawn"), drawn);
            assertFalse(natives.contains("spore:leviathan") || natives.contains("spore:leviathan_seg"), natives.toString());
        }
    }

    /**
     * The Kraken is drawn through YSM before Spore's renderer turns it, and the strip of its
     * grasp runs from its right shoulder (turned by its body's yaw) to Dev, held in that arm.
     */
    @Test
    void krakenIsDrawnThroughYsmWithTheGraspOfItsVictim() throws Exception {
        try (TestGame game = TestGame.start()) {
            Path model = model("calamity_kraken_normal");
            game.tick(2);
            Mob kraken = calamity(game, "kraken", 4);
            List<Vec3> vertices = new ArrayList<>();
            String drawn;
            try {
                drawn = awaitDrawn(game, "calamity_kraken_normal");
                for (int i = 0; i < 40 && game.player().m_20202_() != kraken; i++) {
                    game.tick(1);
                }
                // One frame of the Kraken at the camera, into buffers that keep the vertices.
                VertexConsumer recorder = (VertexConsumer) Proxy.newProxyInstance(VertexConsumer.class.getClassLoader(),
                        new Class<?>[] {VertexConsumer.class}, (proxy, method, args) -> {
                            if (method.isDefault()) {
                                return InvocationHandler.invokeDefault(proxy, method, args);
                            }
                            if (method.getName().equals("m_5483_")) {
                                vertices.add(new Vec3((Double) args[0], (Double) args[1], (Double) args[2]));
                            }
                            return method.getReturnType() == void.class ? null : proxy;
                        });
                Minecraft.m_91087_().f_91073_.show(() -> Minecraft.m_91087_().m_91290_().m_114384_(kraken, 0.0, 0.0,
                        0.0, kraken.m_146908_(), 1.0F, new PoseStack(), type -> recorder, 15728880));
            } finally {
                Files.delete(model);
            }
            assertTrue(drawn.startsWith("drawn"), drawn);
            assertTrue(game.player().m_20202_() == kraken, "Dev is held");
            Vec3 shoulder = new Vec3(-0.48, 1.55, 0.0).m_82524_((float) Math.toRadians(-kraken.f_20883_));
            assertFalse(vertices.isEmpty());
            assertEquals(shoulder.f_82479_ - 0.10, vertices.get(0).f_82479_, 1.0E-4, vertices.get(0).toString());
            assertEquals(shoulder.f_82480_, vertices.get(0).f_82480_, 1.0E-4, vertices.get(0).toString());
            assertEquals(shoulder.f_82481_, vertices.get(0).f_82481_, 1.0E-4, vertices.get(0).toString());
        }
    }

    /** The Verfall's electric head fires at Dev once charged; its beam reaches the client. */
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

    /** A calamity's melee strike (the Sieger's, the Howitzer's, the Kraken's) reaches the client as a swing. */
    @Test
    void calamityMeleeSwingReachesTheTrackingClient() throws Exception {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            for (String path : List.of("sieger", "howitzer", "kraken")) {
                Mob calamity = calamity(game, path, 4);
                assertTrue(await(game, "meleeEvents", calamity, "", 40).matches("\\d+"), path);
                calamity.m_146870_();
            }
        }
    }

    /** The Hohlfresser digs toward a far target and comes up near it. */
    @Test
    void hohlfresserBurrowReachesTheTrackingClient() throws Exception {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            Mob worm = calamity(game, "hohlfresser", 14);
            String dug = await(game, "burrowSnapshots", worm, "underground=true", 5);
            assertTrue(dug.startsWith("BurrowSnapshot"), dug);
            String up = await(game, "burrowSnapshots", worm, "underground=false", 60);
            assertTrue(up.startsWith("BurrowSnapshot"), up);
        }
    }

    /** The Gazenbrecher leaps out of the water at Dev. */
    @Test
    void gazenbrecherLeapReachesTheTrackingClient() throws Exception {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            Mob gazen = calamity(game, "gazenbreacher", 8);
            game.level().m_7731_(gazen.m_20183_(), Blocks.f_49990_.m_49966_(), 3);
            String leap = await(game, "gazenEvents", gazen, "action=3", 10);
            assertTrue(leap.startsWith("GazenEvent"), leap);
        }
    }

    /** The Hindenburg's bombing run: the charge, then the nuke. */
    @Test
    void hindenburgBombingRunReachesTheTrackingClient() throws Exception {
        try (TestGame game = TestGame.start()) {
            game.tick(2);
            Mob airship = calamity(game, "hindenburg", 14);
            String charge = await(game, "hindenEvents", airship, "action=3", 10);
            assertTrue(charge.startsWith("GazenEvent"), charge);
            assertNotNull(client("hindenCharge").get(airship.m_20148_()));
            String nuke = await(game, "hindenEvents", airship, "action=4", 100);
            assertTrue(nuke.startsWith("GazenEvent"), nuke);
        }
    }

    /**
     * The visual attack and leap mixins: summoned from the console,
     * the Sieger, the Howitzer, the Gazenbrecher (out of water) and the Stahl attack Dev; `draw`
     * shows each drawn through its YSM model in place of its body, playing its strike or leap.
     */
    @Test
    void summonedCalamitiesAttackingDevPlayTheirStrikesOnTheirYsmModels() throws Exception {
        try (TestGame game = TestGame.start()) {
            List<Path> models = new ArrayList<>();
            for (String name : List.of("sieger_normal", "howitzer_normal_both_arms", "gazenbreacher_normal", "stahl_saw")) {
                models.add(model("calamity_" + name));
            }
            game.tick(2);
            game.command("/setblock ~6 ~ ~ minecraft:water");
            for (String path : List.of("sieger", "howitzer", "gazenbreacher", "stahl")) {
                game.command("/summon spore:" + path + " ~" + (path.equals("gazenbreacher") ? 6 : 4) + " ~ ~");
                Pattern struck = Pattern.compile("spore:" + path + " \\d+ at .*\\R  YSM model calamity_" + path
                        + "_\\S+, animation extra\\d+ \\(running\\), pose \\w+\\R  cancelled by RenderLivingEvent.Pre");
                String drawn = "";
                for (int i = 0; i < 60 && !struck.matcher(drawn).find(); i++) {
                    drawn = game.client("draw");
                }
                game.command("/kill @e[type=spore:" + path + "]");
                assertTrue(struck.matcher(drawn).find(), drawn);
            }
            for (Path model : models) {
                Files.delete(model);
            }
        }
    }

    /**
     * A Verfall summoned from the console, drawn through its YSM model: the arcs of its
     * electric beam go into the lightning buffer, and the bile its tar ball's client copy makes
     * leaves from the model's tar head, not from the ball.
     */
    @Test
    void verfallBeamArcsAndTarBileAreDrawnFromItsModel() throws Exception {
        try (TestGame game = TestGame.start()) {
            Path model = model("calamity_verfall_tes_winged");
            game.tick(2);
            game.command("/summon spore:verfall ~10 ~ ~");
            String beam = null;
            String tar = null;
            for (int i = 0; i < 60 && (beam == null || tar == null); i++) {
                String drawn = game.client("draw");
                beam = beam == null && drawn.contains("buffer lightning: 128 vertices") ? drawn : beam;
                tar = tar == null && drawn.contains("spore:tar_ball") ? drawn : tar;
            }
            Files.delete(model);
            assertNotNull(beam, "no beam drawn");
            Matcher ball = Pattern.compile("spore:tar_ball \\d+ at (\\S+ \\S+ \\S+)").matcher(String.valueOf(tar));
            assertTrue(ball.find() && tar.contains("particle minecraft:ash at ")
                    && !tar.contains("particle minecraft:ash at " + ball.group(1)), String.valueOf(tar));
        }
    }
}
