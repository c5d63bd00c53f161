/*
 * Checks on one shared test game that the mod's registrations exist and work, and what they open,
 * place and draw. Registry lookups go through get under the spore_ai namespace. Client checks use
 * the running Minecraft instance and the game's text-driven client commands, while world checks
 * place, interact and break through console commands. The last test exercises
 * MindWarNodeOwnershipState on its own, with no world, including how it loads invalid saved data.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sx.sporeaimod.compat.create.CreateMindKineticsRegistration;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModList;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The mod's registrations and data, and what they open, place and draw. */
class RegisteredContentTest {
    private static TestGame game;

    @BeforeAll
    static void start() {
        game = TestGame.start();
        game.tick(1);
    }

    @AfterAll
    static void stop() {
        game.close();
    }

    private static Object get(Registry<?> registry, String path) {
        // Looks up spore_ai:path in any registry and returns the raw object, so callers can
        // compare it by identity.
        return registry.m_7745_(new ResourceLocation("spore_ai", path));
    }

    @Test
    void creativeTabListsTheModsItems() {
        // The screen dump is taken before escape closes the tab.
        assertTrue(game.console("creative spore_ai:spore_ai").contains("Opened"));
        String screen = game.client("screen");
        game.client("key ESCAPE");
        assertTrue(screen.contains("Screen: 孢子心智"), screen);
        List<String> ids = List.of("spore_ai:hive_totem", "spore_ai:mind_storage_module", "spore_ai:mind_war_node",
                "spore_ai:mind_resonance_drive");
        // Each id must appear later in the dump than the one before it; a missing id gives −1 and
        // fails the check, even for the first.
        int last = -1;
        for (String id : ids) {
            int at = screen.indexOf("(" + id + ")");
            assertTrue(at > last, id + " listed after the items before it: " + screen);
            last = at;
        }
    }

    @Test
    void registriesHoldTheModsContent() {
        assertSame(Sporeai.MIND_GIRL.get(), get(BuiltInRegistries.f_256780_, "mind_girl"));
        assertEquals(MobCategory.CREATURE, Sporeai.MIND_GIRL.get().m_20674_());
        HumanoidMindEntity girl = Sporeai.MIND_GIRL.get().m_20615_(game.level());
        // Max health above zero shows that attributes were created for the entity.
        assertTrue(girl.m_21233_() > 0.0F, "attributes were created for the entity");
        assertSame(Sporeai.HIVE_TOTEM.get(), get(BuiltInRegistries.ITEM, "hive_totem"));
        // The totem's stack size limit is 1.
        assertEquals(1, new ItemStack(Sporeai.HIVE_TOTEM.get()).m_41741_());
        assertSame(Sporeai.MIND_STORAGE_MODULE.get(), get(BuiltInRegistries.ITEM, "mind_storage_module"));
        assertSame(WarTheaterRegistration.MIND_WAR_NODE_ITEM.get(), get(BuiltInRegistries.ITEM, "mind_war_node"));
        assertSame(CreateMindKineticsRegistration.MIND_RESONANCE_DRIVE_ITEM.get(),
                get(BuiltInRegistries.ITEM, "mind_resonance_drive"));
        assertSame(WarTheaterRegistration.MIND_WAR_NODE_BE.get(), get(BuiltInRegistries.BLOCK_ENTITY_TYPE, "mind_war_node"));
        assertSame(Sporeai.MIND_GIRL_MENU.get(), get(BuiltInRegistries.MENU, "mind_girl"));
        assertSame(Sporeai.MAGIC_CIRCLE.get(), get(BuiltInRegistries.PARTICLE_TYPE, "magic_circle"));
        assertNotNull(get(BuiltInRegistries.CREATIVE_MODE_TAB, "spore_ai"));

        // Collects the names of all key mappings registered in the client options.
        List<String> keys = Arrays.stream(Minecraft.m_91087_().f_91066_.f_92059_).map(key -> key.m_90860_()).toList();
        assertTrue(keys.containsAll(List.of("key.spore_ai.mind_monitor", "key.spore_ai.select_mind",
                "key.spore_ai.mount_skill", "key.spore_ai.appearance")), keys.toString());
        // The mod container's config screen factory, given a null parent screen, must build an
        // AIConfigurationSectionScreen.
        ConfigScreenHandler.ConfigScreenFactory factory = ModList.get().getModContainerById("spore_ai").orElseThrow()
                .getCustomExtension(ConfigScreenHandler.ConfigScreenFactory.class).orElseThrow();
        assertInstanceOf(AIConfigurationSectionScreen.class, factory.screenFunction().apply(Minecraft.m_91087_(), null));
        // Spawning a magic circle at 0.5, 65, 0.5 through the particle engine returns the mod's
        // particle class, showing that its provider is registered.
        assertInstanceOf(MagicCircleParticle.class,
                Minecraft.m_91087_().f_91061_.m_107370_(Sporeai.MAGIC_CIRCLE.get(), 0.5, 65.0, 0.5, 0.0, 1.0, 0.0));
    }

    @Test
    void everyAdvancementTheCodeGrantsAndTheGuideBookAreThere() {
        // Advancement ids granted in code; each must be loaded into the server's advancement list.
        List<String> ids = List.of("native_recovery_started", "tumor_recovery_started", "native_recovery_completed",
                "native_recovery_fallback", "recovery_vigil", "infection_family", "parentage_resolved",
                "endless_descendants", "evolution_same_mind", "owned_starvation", "ride_calamity",
                "calamity_mounted_skill", "ride_verfalldrache", "verfall_three_head_consensus",
                "verfall_friendly_fire_blocked", "war_deployment_started", "war_big_spender", "mass_deployment",
                "requested_calamity_support", "war_reversal", "plastic_sisters", "sandwiched", "balanced_attention",
                "proactive_chat_streak", "k2_sigh", "metamorphosis", "promise_of_future", "mind_girl_born");
        for (String id : ids) {
            assertNotNull(game.level().m_7654_().m_129889_().m_136041_(new ResourceLocation("spore_ai", id)), id);
        }
        // The guide book's JSON must be on the classpath.
        assertNotNull(getClass().getClassLoader().getResource("data/spore_ai/patchouli_books/spore_guide/book.json"));
    }

    @Test
    void mindGirlMenuOpensOnBothSidesForHerBondedPlayer() {
        HumanoidMindEntity girl = CreateIntegrationJobsTest.girl(game, 1.5, 1.5, 10);
        UUID mindId = MindIdentityManager.peekMindId(girl);
        HiveWorldData hive = HiveWorldData.get(game.level());
        UUID devId = game.player().m_20148_();
        // Making the girl's mind Dev's active one, with Dev as its favoured player and affection
        // 200, bonds him to her.
        hive.setActiveMind(devId, mindId);
        hive.setFavoredPlayer(mindId, devId);
        hive.setStoredAffection(mindId, devId, 200.0);
        game.console("interact " + girl.m_20148_());
        MindGirlMenu menu = assertInstanceOf(MindGirlMenu.class, game.player().f_36096_);
        // The server menu has 96 slots, and after two ticks the client screen's menu has the same
        // count.
        assertEquals(96, menu.f_38839_.size());
        game.tick(2);
        assertInstanceOf(MindGirlScreen.class, Minecraft.m_91087_().f_91080_);
        assertEquals(96, assertInstanceOf(MindGirlMenu.class, Minecraft.m_91087_().f_91074_.f_36096_).f_38839_.size());
        // The screen is closed and the girl removed so neither affects later tests.
        game.client("key ESCAPE");
        girl.m_146870_();
    }

    @Test
    void placedWarNodeFoundsANodeOfTheActiveMindAndBreakingItEndsIt() {
        UUID mindId = UUID.randomUUID();
        // A new mind named "Node" becomes Dev's active mind, the owner the placed node must take.
        HiveWorldData.get(game.level()).registerMind(mindId, "Node");
        HiveWorldData.get(game.level()).setActiveMind(game.player().m_20148_(), mindId);
        BlockPos ground = new BlockPos(0, 63, 6);
        // The inventory is cleared first so the given war node is the only item to hold and use.
        game.player().m_150109_().m_6211_();
        game.command("/give Dev spore_ai:mind_war_node");
        game.console("slot 1");
        // Using the node on the block at 0, 63, 6 places it one above, at 0, 64, 6, where the
        // block entity is read.
        game.console("use 0 63 6");
        MindWarNodeBlockEntity node = (MindWarNodeBlockEntity) game.level().m_7702_(ground.m_7494_());
        assertEquals(mindId, node.mindId().orElseThrow());
        assertEquals(TerritoryNodeKind.OUTPOST, node.nodeKind().orElseThrow());
        UUID nodeId = node.nodeId().orElseThrow();
        MultiMindWorldData data = MultiMindWorldData.get(game.level());
        // Placing the node also adds a territory record with its node id.
        assertTrue(data.getTerritoryNodes().stream().anyMatch(record -> record.nodeId().equals(nodeId)));

        // A fresh block entity loaded from the full saved tag gets the same node id, and after the
        // update tag it has a client snapshot with the mind id.
        MindWarNodeBlockEntity reloaded = new MindWarNodeBlockEntity(node.m_58899_(), node.m_58900_());
        reloaded.m_142466_(node.m_187482_());
        assertEquals(nodeId, reloaded.nodeId().orElseThrow());
        reloaded.handleUpdateTag(node.m_5995_());
        assertEquals(mindId, reloaded.clientSnapshot().orElseThrow().mindId());

        // Breaking the block removes its territory record.
        game.console("break 0 64 6");
        assertFalse(data.getTerritoryNodes().stream().anyMatch(record -> record.nodeId().equals(nodeId)));
    }

    @Test
    void warNodeOwnershipFailsClosed() {
        UUID mind = UUID.randomUUID();
        UUID nodeId = UUID.randomUUID();
        MindWarNodeOwnershipState state = new MindWarNodeOwnershipState();
        // A new state has nothing bound, so rebind fails.
        assertFalse(state.rebind(mind), "nothing to rebind yet");
        assertFalse(state.bind(mind, TerritoryNodeKind.CORE, nodeId), "only outposts and resource nodes");
        assertFalse(state.bind(new UUID(0L, 0L), TerritoryNodeKind.OUTPOST, nodeId));
        // A node id equal to the mind id is refused.
        assertFalse(state.bind(mind, TerritoryNodeKind.OUTPOST, mind));
        // Binding the same mind, kind and node twice succeeds both times.
        assertTrue(state.bind(mind, TerritoryNodeKind.RESOURCE, nodeId));
        assertTrue(state.bind(mind, TerritoryNodeKind.RESOURCE, nodeId));
        assertFalse(state.bind(UUID.randomUUID(), TerritoryNodeKind.RESOURCE, nodeId), "bind never switches owner");
        UUID captor = UUID.randomUUID();
        // Unlike bind, rebind moves the bound node to another owner and keeps its node id.
        assertTrue(state.rebind(captor));
        assertEquals(nodeId, state.nodeId().orElseThrow());

        CompoundTag tag = new CompoundTag();
        // The saved state gets an invalid NodeKind written over it; loading then fails and leaves
        // the state unbound.
        state.saveToDisk(tag);
        tag.m_128359_("NodeKind", "NEST");
        assertFalse(state.loadFromDisk(tag));
        assertTrue(state.snapshot().isEmpty(), "invalid data loads unbound");
    }
}
