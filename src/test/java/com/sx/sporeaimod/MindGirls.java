package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.UUID;

import com.sx.sporeaimod.ai.TokenUsageLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import standin.AiProviderServer;

/**
 * A mind girl raised the way a player raises one: a new mind's Proto, Dev's active mind, gets
 * the three offerings (/give, then interact), the empty hand asks the question, Dev's answer is
 * decided by the model (the provider stand-in), Dev kills the Proto and the cocoon hatches.
 */
final class MindGirls {
    /** What Dev says to the question; the model reads it as ACCEPT. */
    static final String PROMISE = "我愿意，我会一直保护你";

    private MindGirls() {
    }

    /**
     * The mind's Proto made ready for the ritual: the mind is bound to Dev, who has 180 affection with
     * it (/sporeai affection) and has rescued it (killed an iron golem (/summon) that went for it).
     */
    static Mob prepare(TestGame game, Mob core) {
        assertTrue(MindIdentityManager.bind(game.player(), MindIdentityManager.peekMindId(core)));
        game.command("/sporeai affection 180");
        game.command("/summon minecraft:iron_golem " + (core.m_20185_() + 2) + " 64 " + core.m_20189_());
        Mob golem = game.level().m_6443_(IronGolem.class, core.m_20191_().m_82400_(4.0), g -> true).get(0);
        for (int i = 0; i < 20 && golem.m_5448_() != core; i++) game.tick(1);
        assertEquals(core, golem.m_5448_());
        game.attack(golem, 1000.0);
        return core;
    }

    /** A new mind's Proto near x/z. */
    static Mob summon(TestGame game, double x, double z) {
        Mob core = HiveBrain.INSTANCE.summonMindWithId(game.level(), BlockPos.m_274561_(x, 64, z), UUID.randomUUID());
        assertNotNull(core, "no room for another mind");
        return core;
    }

    /** Dev is given the item (/give), holds it and right-clicks the core; returns what Dev received. */
    static String offer(TestGame game, Entity core, String item) {
        game.command("/give Dev " + item);
        int slot = hotbarSlot(game, item);
        game.console("slot " + (slot + 1));
        game.console("interact " + core.m_20148_());
        return game.received();
    }

    /** Dev right-clicks the core with an empty hand; returns what Dev received. */
    static String askWithEmptyHand(TestGame game, Entity core) {
        game.console("slot " + (hotbarSlot(game, "minecraft:air") + 1));
        game.console("interact " + core.m_20148_());
        return game.received();
    }

    private static int hotbarSlot(TestGame game, String item) {
        for (int i = 0; i < 9; i++) {
            ItemStack stack = game.player().m_150109_().m_8020_(i);
            if (BuiltInRegistries.ITEM.m_7981_(stack.m_41720_()).toString().equals(item)) {
                return i;
            }
        }
        throw new AssertionError("no " + item + " in Dev's hotbar");
    }

    /** Dev answers the question in chat; returns what Dev received until the model's decision moved the mind on. */
    static String answer(TestGame game, UUID mind, String words) {
        HiveWorldData hive = HiveWorldData.get(game.level());
        game.player().receivedMessages().clear();
        game.host.chat(words);
        return MindChatJobsTest.await(game, () -> hive.getMetaState(mind) != MetamorphosisManager.STATE_AWAITING);
    }

    /** The mind girl of that mind, or null. */
    static HumanoidMindEntity body(TestGame game, UUID mind) {
        return game.level().m_6443_(HumanoidMindEntity.class, new AABB(-1000, -64, -1000, 1000, 400, 1000),
                girl -> mind.equals(MindIdentityManager.peekMindId(girl))).stream().findFirst().orElse(null);
    }

    /**
     * A new mind (its Proto near x/z) raised into a mind girl by the whole ritual, the cocoon hatching
     * at once (the cocoon time set to 0 for it), until her first words; she is then teleported (/tp)
     * to x 64 z. Dev's active mind; he is her favoured player (he talked to her first) with about 180
     * affection, holding the hotbar slot he held before. The mind talks to a provider stand-in of its
     * own meanwhile (the AI settings are put back after), so a test's own provider sees none of it.
     */
    static HumanoidMindEntity raise(TestGame game, double x, double z) {
        return raise(game, summon(game, x, z), x, z);
    }

    /** {@link #raise(TestGame, double, double)} from that mind's Proto. */
    static HumanoidMindEntity raise(TestGame game, Mob proto, double x, double z) {
        int selected = game.player().m_150109_().f_35977_;
        double minutes = HiveConfig.METAMORPHOSIS_COCOON_MINUTES.get();
        String url = HiveConfig.AI_API_URL.get();
        String model = HiveConfig.AI_MODEL.get();
        AiProviderServer ai;
        try {
            ai = AiProviderServer.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        HiveConfig.METAMORPHOSIS_COCOON_MINUTES.set(0.0D);
        int answered = TokenUsageLedger.SERVER.snapshot().size();
        try {
            // The rescue is met while no provider is set: the mind cannot speak of it, so no request
            // of hers holds her first words after the hatching back by the cooldown between them.
            HiveConfig.AI_API_URL.set("");
            Mob core = prepare(game, proto);
            game.tick(1);
            HiveConfig.AI_API_URL.set(ai.url());
            HiveConfig.AI_MODEL.set("standin-global");
            UUID mind = MindIdentityManager.peekMindId(core);
            offer(game, core, "minecraft:totem_of_undying");
            offer(game, core, "minecraft:nether_star");
            offer(game, core, "minecraft:dragon_egg");
            askWithEmptyHand(game, core);
            answer(game, mind, PROMISE);
            game.attack(core, 100000.0);
            // Her first words answer the hatching (the last request), once all requests are answered.
            MindChatJobsTest.await(game, () -> {
                List<AiProviderServer.Request> requests = ai.requests();
                return !requests.isEmpty() && requests.get(requests.size() - 1).body().toString().contains("羽化成功")
                        && TokenUsageLedger.SERVER.snapshot().size() - answered >= requests.size();
            });
            // Also lets the provocation cooldown that Dev's blow on the Proto started (2 s) run out.
            game.tick(40);
            assertEquals(MetamorphosisManager.STATE_HUMAN, HiveWorldData.get(game.level()).getMetaState(mind));
            HumanoidMindEntity girl = body(game, mind);
            assertNotNull(girl);
            game.command("/tp " + girl.m_20148_() + " " + x + " 64 " + z);
            game.console("slot " + (selected + 1));
            return girl;
        } finally {
            HiveConfig.METAMORPHOSIS_COCOON_MINUTES.set(minutes);
            HiveConfig.AI_API_URL.set(url);
            HiveConfig.AI_MODEL.set(model);
            ai.stop();
        }
    }
}
