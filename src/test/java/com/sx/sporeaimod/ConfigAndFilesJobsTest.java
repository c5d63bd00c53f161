/*
 * Checks against one running test game that the mod's settings and data reach disk and come back
 * intact: the common config file and edits saved through ForgeConfigUpdates, a unit's and a mind
 * body's identity through entity NBT, the appearance JSON files the client writes, the token usage
 * HTML page, the AI profile catalogue and its reload, and the packaged mods.toml, mixin list and
 * advancement parents. Files are reread from disk rather than trusting in-memory values, and the
 * config and profile tests set back what they change.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sx.sporeaimod.ai.AIRequestRoute;
import com.sx.sporeaimod.ai.MindAIRoutingProfileConfig;
import com.sx.sporeaimod.ai.MindAIRoutingRuntime;
import com.sx.sporeaimod.ai.TokenUsageLedger;
import com.sx.sporeaimod.forge.ForgeConfigUpdates;
import com.sx.sporeaimod.network.PacketDistributor;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The config file, config edits, entity NBT, client files, web export, profile file, resources. */
class ConfigAndFilesJobsTest {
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
     * Picks, among the COMMON configs Forge tracks, the one built from HiveConfig.SPEC;
     * orElseThrow fails the test if it was never registered.
     */
    private static Path configFile() {
        return ConfigTracker.INSTANCE.configSets().get(ModConfig.Type.COMMON).stream()
                .filter(config -> config.getSpec() == HiveConfig.SPEC).findFirst().orElseThrow().getFullPath();
    }

    /**
     * A new CommentedFileConfig is loaded on each call, so assertions see what was written to disk
     * and not the values held in memory.
     */
    private static CommentedFileConfig readConfig() {
        CommentedFileConfig file = CommentedFileConfig.of(configFile());
        file.load();
        return file;
    }

    @Test
    void configFileHoldsEverySectionAndRuntimeEditsAreSaved() {
        assertTrue(HiveConfig.SPEC.isLoaded());
        CommentedFileConfig file = readConfig();
        // One dotted key from each section is enough to show every section was written.
        for (String key : List.of("AI.apiUrl", "AI.model", "General.aiProfilePermissionMode", "War.coreRaid.enabled",
                "Humanization.humanizationConversations", "Economy_Costs.unitBaseCosts", "Client.uiPosX")) {
            assertTrue(file.contains(key), key + " missing from " + configFile());
        }
        assertEquals(HiveConfig.AI_MAX_OUTPUT_TOKENS.get(), file.<Integer>get("AI.maxOutputTokens"));

        // The mode is read back from the file straight after the command, so the command must save
        // the config itself.
        assertTrue(game.command("/sporemind ai permission mode per_mind_allowlist").contains("PER_MIND_ALLOWLIST"));
        assertEquals("PER_MIND_ALLOWLIST", readConfig().get("General.aiProfilePermissionMode").toString());

        // The current cost list is kept so it can be restored once the edit has been checked.
        List<? extends String> costs = HiveConfig.UNIT_BASE_COSTS.get();
        // save runs the setter and then writes the file; both the file and UnitNutrientCostService
        // then see the cost of 7.
        ForgeConfigUpdates.save(HiveConfig.SPEC,
                () -> HiveConfig.UNIT_BASE_COSTS.set(List.of("spore:scamper=7")));
        assertEquals(List.of("spore:scamper=7"), readConfig().get("Economy_Costs.unitBaseCosts"));
        assertEquals(7, UnitNutrientCostService.cost("spore:scamper"));
        ForgeConfigUpdates.save(HiveConfig.SPEC, () -> HiveConfig.UNIT_BASE_COSTS.set(costs));
        // Puts the permission mode back to op_only for the other tests.
        game.command("/sporemind ai permission mode op_only");
    }

    @Test
    void deployedUnitKeepsItsMindThroughEntityNbt() {
        UUID mind = MindIdentityManager.resolveActiveMind(game.player());
        Mob unit = scamper(game);
        MindAffiliationManager.markDeployed(unit, mind);
        Mob copy = scamper(game);
        // The copy is loaded from the tag the unit saved, so its mind id and the DEPLOYED source
        // in persistent data have to survive the round trip.
        copy.m_20258_(unit.m_20240_(new CompoundTag()));
        assertEquals(mind, MindAffiliationManager.getAffiliatedMindId(copy));
        assertEquals("DEPLOYED", copy.getPersistentData().m_128461_("spore_ai_affiliation_source"));
        Entity body = MindIdentityManager.findMindEntity(game.host.server(), mind);
        // The twin is created from the body's own entity type and loaded from the body's tag; it
        // must report the same mind id.
        Entity twin = body.m_6095_().m_20615_(game.level());
        twin.m_20258_(body.m_20240_(new CompoundTag()));
        assertEquals(mind, MindIdentityManager.peekMindId(twin));
    }

    /**
     * Looks up the spore:scamper type in the entity registry and creates an unspawned instance of
     * it, cast to Mob.
     */
    private static Mob scamper(TestGame game) {
        return (Mob) BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore", "scamper")).m_20615_(game.level());
    }

    @Test
    void appearanceChoicesAreWrittenToTheClientFiles() throws Exception {
        // An empty folder under the client root is enough for the appearance screen to list kitty
        // as an older-style model.
        Files.createDirectories(OpenModelClient.ROOT.resolve("kitty"));
        HumanoidMindEntity girl = Sporeai.MIND_GIRL.get().m_20615_(game.level());
        girl.m_6034_(2.5, 64, 2.5);
        // Two ticks let the client see the new girl before the appearance screen opens.
        game.level().m_7967_(girl);
        game.tick(2);
        game.client("key key.spore_ai.appearance");
        game.client("click kitty（旧模型）");
        game.client("click 应用到当前目标");
        JsonObject settings = JsonParser.parseString(Files.readString(OpenModelClient.ROOT.resolve("settings.json"))).getAsJsonObject();
        // The first apply stores kitty as the default selection in settings.json.
        assertEquals("kitty", settings.get("selected").getAsString());
        // After the target button is clicked, a second apply writes an entry for this body into
        // mind_selections.json.
        game.client("click 目标：");
        game.client("click kitty（旧模型）");
        game.client("click 应用到当前目标");
        String selections = Files.readString(OpenModelClient.ROOT.resolve("mind_selections.json"));
        // Entries are keyed by "world:" plus the absolute, normalised world folder, then "|" and
        // the body's UUID; backslashes are doubled because JSON escapes them.
        String world = "world:" + game.gameDir().resolve("world").toAbsolutePath().normalize();
        assertTrue(selections.contains(world.replace("\\", "\\\\") + "|") && selections.contains(girl.m_20148_().toString())
                && selections.contains("\"kitty\""), selections);
        // No .tmp file may remain once the selections file has been written.
        assertFalse(Files.exists(OpenModelClient.ROOT.resolve("mind_selections.json.tmp")));
        game.client("key ESCAPE");
    }

    @Test
    void tokenUsagePageTotalsRoutesAndEscapesMindNames() throws Exception {
        Path dir = Files.createTempDirectory("spore_ai-export");
        UUID mind = UUID.randomUUID();
        // Worked totals: inputs 1000 + 500 = 1500 and the single known output 200 give 1700,
        // because the -1 values of the second entry count as unknown. Only the first entry has
        // complete usage (1/2), and its 750 and 250 figures give the 75.0% cache hit rate.
        Path page = TokenUsageWebExport.write(dir, List.of(
                new TokenUsageLedger.Entry(0L, AIRequestRoute.ACTION, 1000, 200, 750, 250, mind),
                new TokenUsageLedger.Entry(0L, AIRequestRoute.DIALOGUE, 500, -1, -1, -1, null)),
                List.of(new TokenUsagePayloads.MindLabel(mind, "<b>Ava</b>")));
        String html = Files.readString(page, StandardCharsets.UTF_8);
        assertEquals(dir.resolve("spore_ai/token_usage.html"), page);
        assertTrue(html.contains("请求 2 次，共 1700 tokens（输入 1500，输出 200）；缓存命中率 75.0%；用量完整的请求 1/2"), html);
        // The mind's label must appear HTML-escaped, never as live markup.
        assertTrue(html.contains("&lt;b&gt;Ava&lt;/b&gt;") && !html.contains("<b>Ava"), html);
        // An entry with no mind goes into an unattributed row with a dash in place of the name.
        assertTrue(html.contains("<tr data-mind=\"unattributed\">") && html.contains("<td>—</td>"), html);
        assertTrue(html.contains("<td class=\"l\">ACTION</td><td>1</td><td>1000</td><td>200</td><td>1200</td><td>75.0%</td>"), html);
    }

    @Test
    void profileCatalogueFileIsReadBackSkippingBadEntries() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("spore_ai-ai-profiles.json");
        // Of the three providers only the first survives: the second repeats the id alpha and the
        // third's id has a space and "!", so the reload counts one provider and keeps the display
        // name A.
        Files.writeString(file, """
                {"providerProfiles": [
                  {"id": "alpha", "displayName": "A", "apiUrl": "http://127.0.0.1:1/v1", "apiKey": "sk-a", "model": "m"},
                  {"id": "alpha", "displayName": "duplicate", "apiUrl": "http://x", "apiKey": "k", "model": "m"},
                  {"id": "bad id!", "apiUrl": "http://x", "apiKey": "k", "model": "m"}],
                 "requestProfiles": [{"id": "short", "displayName": "Short", "maxOutputTokensCap": 64}]}
                """);
        String reloaded = game.command("/sporemind ai reload");
        assertTrue(reloaded.contains("1 个 Provider，1 个 Request"), reloaded);
        assertEquals("A", MindAIRoutingProfileConfig.get().providerProfiles().get("alpha").displayName());
        // Binding alpha and short makes the request profile's cap of 64 the mind's max output
        // tokens.
        assertTrue(game.command("/sporemind ai set alpha short").contains("provider=alpha, request=short"));
        UUID mind = MindIdentityManager.resolveActiveMind(game.player());
        assertEquals(64, MindAIRoutingRuntime.global().resolve(mind).maxOutputTokens());

        // The upsert is sent as the client would send it, and after two ticks the file holds both
        // providers, beta's key, and the untouched cap of 64, with no .tmp file left over.
        PacketDistributor.sendToServer(new MindAIProviderProfilePayloads.UpsertProviderProfilePayload(
                "beta", "Beta", "", "DEEPSEEK", "https://api.example.invalid/v1/chat/completions", "sk-beta", "m"));
        game.tick(2);
        JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        assertEquals(2, saved.getAsJsonArray("providerProfiles").size());
        assertTrue(saved.toString().contains("\"apiKey\":\"sk-beta\"") && saved.toString().contains("\"maxOutputTokensCap\":64"), saved.toString());
        assertFalse(Files.exists(file.resolveSibling("spore_ai-ai-profiles.json.tmp")));

        // Unreadable JSON empties the catalogue on reload, and the mind's binding then resolves as
        // unavailable.
        Files.writeString(file, "{ not json");
        game.command("/sporemind ai reload");
        assertTrue(MindAIRoutingProfileConfig.get().providerProfiles().isEmpty());
        assertFalse(MindAIRoutingRuntime.global().resolve(mind).available(), "a lost profile never falls back");
        // Clears the binding so other tests start with no AI profile set.
        game.command("/sporemind ai clear");
    }

    @Test
    void packagedResourcesDeclareTheModItsMixinsAndAdvancementTree() throws Exception {
        ClassLoader loader = getClass().getClassLoader();
        String mods = new String(loader.getResourceAsStream("META-INF/mods.toml").readAllBytes(), StandardCharsets.UTF_8);
        // Either spacing around the equals sign is accepted in mods.toml.
        assertTrue(mods.contains("modId=\"spore_ai\"") || mods.contains("modId = \"spore_ai\""), mods);
        JsonObject mixins = JsonParser.parseString(new String(loader.getResourceAsStream("spore_ai.mixins.json").readAllBytes(),
                StandardCharsets.UTF_8)).getAsJsonObject();
        String pkg = mixins.get("package").getAsString();
        // The plugin class must load; false skips running its static initialiser.
        assertNotNull(Class.forName(mixins.get("plugin").getAsString(), false, loader));
        String listed = mixins.getAsJsonArray("mixins").toString() + mixins.getAsJsonArray("client");
        // Every top-level class in the mixin package, apart from nested ($) classes and the
        // plugin, must be named in the mixins or client list, matched with quotes so that a longer
        // name does not count.
        try (var classes = Files.list(Path.of(loader.getResource(pkg.replace('.', '/')).toURI()))) {
            for (Path type : classes.toList()) {
                String name = type.getFileName().toString().replace(".class", "");
                if (name.contains("$") || pkg.concat("." + name).equals(mixins.get("plugin").getAsString())) continue;
                assertTrue(listed.contains("\"" + name + "\""), name + " is never applied");
            }
        }
        // Each common mixin named in the list must have a class file.
        for (var name : mixins.getAsJsonArray("mixins")) {
            assertNotNull(loader.getResource(pkg.replace('.', '/') + "/" + name.getAsString() + ".class"), name.toString());
        }
        // Each advancement's parent, with the spore_ai: prefix removed, must exist as a packaged
        // advancement file.
        for (String advancement : List.of("metamorphosis", "promise_of_future", "mind_girl_born", "proactive_chat_streak", "k2_sigh")) {
            JsonObject json = JsonParser.parseString(new String(loader.getResourceAsStream(
                    "data/spore_ai/advancements/" + advancement + ".json").readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String parent = json.get("parent").getAsString().replace("spore_ai:", "");
            assertNotNull(loader.getResource("data/spore_ai/advancements/" + parent + ".json"), advancement + " -> " + parent);
        }
        // The empty structure file must be packaged with the mod.
        assertNotNull(loader.getResource("data/spore_ai/structures/empty.nbt"));
    }
}
