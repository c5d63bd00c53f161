/*
 * A single game test drives MetamorphosisManager against HiveWorldData for a fake player. It
 * covers empty-hand triggering for each of the eight offering combinations, sacrificing the three
 * items in all six orders, keeping offerings separate per Mind across a save and load, and
 * repairing incomplete states forced onto a Mind. Each case spawns a proto core through core, tied
 * to a fresh Mind id, and calls m_146870_ on it afterwards. The final part checks the rescue and
 * affection gates, a full acceptance that reaches hatching with a cocoon, and that later states
 * are not rolled back.
 */
package com.sx.sporeaimod.gametest;

import com.mojang.authlib.GameProfile;
import com.sx.sporeaimod.HiveConfig;
import com.sx.sporeaimod.HiveWorldData;
import com.sx.sporeaimod.MetamorphosisManager;
import com.sx.sporeaimod.MindIdentityManager;

import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("spore_ai")
@PrefixGameTestTemplate(false)
public final class ForgeMetamorphosisGameTests {
    @GameTest(m_177046_ = "empty", m_177042_ = 80)
    public static void offeringsAndLegacyStates(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        HiveWorldData data = HiveWorldData.get(level.m_7654_().m_129783_());
        FakePlayer player = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "offering_probe"));
        // Passing cases use the configured requirement exactly; the affection gate check later
        // passes one less.
        double affection = HiveConfig.METAMORPHOSIS_AFFECTION_REQ.get();
        // Bit 1 sets the totem, bit 2 the star and bit 4 the dragon egg. Only mask 7 has all three
        // and may start; for example, mask 5 has the totem and the egg but no star, so it must
        // fail.
        for (int mask = 0; mask < 8; mask++) {
            UUID mind = UUID.randomUUID();
            Mob core = core(level, data, mind, 30);
            data.setActiveMind(player.m_20148_(), mind);
            data.setHasRescued(mind, true);
            data.setSacrificedTotem(mind, (mask & 1) != 0);
            data.setSacrificedStar(mind, (mask & 2) != 0);
            data.setSacrificedDragonEgg(mind, (mask & 4) != 0);
            boolean started = MetamorphosisManager.tryTriggerWithEmptyHand(player, data, affection);
            helper.m_246336_(started == (mask == 7), "empty-hand accepts incomplete offerings mask=" + mask);
            // Resets the state so a trigger in this pass cannot carry into the next mask.
            data.setMetaState(mind, MetamorphosisManager.STATE_NONE);
            core.m_146870_();
        }

        // The six rows of orders are every permutation of indexes 0 to 2 into items; row {1,2,0}
        // sacrifices items[1], then items[2], then items[0].
        Item[] items = {Items.f_42747_, Items.f_42686_, Items.f_42104_};
        int[][] orders = {{0,1,2},{0,2,1},{1,0,2},{1,2,0},{2,0,1},{2,1,0}};
        for (int[] order : orders) {
            UUID mind = UUID.randomUUID();
            Mob core = core(level, data, mind, 30);
            data.setActiveMind(player.m_20148_(), mind);
            data.setHasRescued(mind, true);
            for (int step = 0; step < 3; step++) {
                MetamorphosisManager.onItemSacrificed(player, new ItemStack(items[order[step]]), data, affection);
                // After the first and second sacrifices the state must stay STATE_NONE; only the
                // third, which completes the set, moves it to STATE_AWAITING.
                helper.m_246336_(data.getMetaState(mind) == (step == 2 ? MetamorphosisManager.STATE_AWAITING : MetamorphosisManager.STATE_NONE), "sacrifice advanced before all three; step=" + step);
                if (step == 0) {
                    // Offering the first item again must not count as a second distinct offering.
                    MetamorphosisManager.onItemSacrificed(player, new ItemStack(items[order[step]]), data, affection);
                    helper.m_246336_(data.getMetaState(mind) == MetamorphosisManager.STATE_NONE, "duplicate substitutes for missing offerings");
                }
            }
            core.m_146870_();
        }

        // Mind A holds the totem and star, Mind B holds the egg, and only A is active, so B's egg
        // must not complete A's set.
        UUID mindA = UUID.randomUUID();
        UUID mindB = UUID.randomUUID();
        Mob coreA = core(level, data, mindA, 30);
        Mob coreB = core(level, data, mindB, 40);
        data.setSacrificedTotem(mindA, true);
        data.setSacrificedStar(mindA, true);
        data.setSacrificedDragonEgg(mindB, true);
        data.setHasRescued(mindA, true);
        data.setActiveMind(player.m_20148_(), mindA);
        helper.m_246336_(!MetamorphosisManager.tryTriggerWithEmptyHand(player, data, affection), "offerings leaked between Minds");
        // Round-trips the data through m_7176_ and load; each Mind must keep exactly its own
        // offering flags.
        HiveWorldData restored = HiveWorldData.load(data.m_7176_(new CompoundTag()));
        helper.m_246336_(restored.hasSacrificedTotem(mindA) && restored.hasSacrificedStar(mindA)
                && !restored.hasSacrificedDragonEgg(mindA) && restored.hasSacrificedDragonEgg(mindB),
                "saved offerings lost or crossed Minds");

        // A is forced into AWAITING and then READY while still lacking the egg. Acceptance must
        // clear AWAITING, and intercepting the core's death must refuse a cocoon, reset the state
        // to NONE and leave coreA.m_213877_() false.
        data.setMetaState(mindA, MetamorphosisManager.STATE_AWAITING);
        MetamorphosisManager.processMetaDecision("ACCEPT", player, data);
        helper.m_246336_(data.getMetaState(mindA) == MetamorphosisManager.STATE_NONE, "legacy incomplete question accepted");
        data.setMetaState(mindA, MetamorphosisManager.STATE_READY);
        helper.m_246336_(!MetamorphosisManager.interceptProtoDeath(level, coreA, data), "legacy incomplete READY produced cocoon");
        helper.m_246336_(data.getMetaState(mindA) == MetamorphosisManager.STATE_NONE && !coreA.m_213877_(), "legacy repair destroyed core or stuck state");

        data.setMetaState(mindA, MetamorphosisManager.STATE_AWAITING);
        // Sacrificing the missing egg while AWAITING must record it and keep AWAITING rather than
        // reset the state.
        MetamorphosisManager.onItemSacrificed(player, new ItemStack(Items.f_42104_), data, affection);
        helper.m_246336_(data.hasSacrificedTotem(mindA) && data.hasSacrificedStar(mindA) && data.hasSacrificedDragonEgg(mindA)
                && data.getMetaState(mindA) == MetamorphosisManager.STATE_AWAITING, "missing offering could not complete legacy state");

        // From NONE with all three offerings, the rescue flag and the full affection are each
        // required; affection minus 1.0 must fail.
        data.setMetaState(mindA, MetamorphosisManager.STATE_NONE);
        data.setHasRescued(mindA, false);
        helper.m_246336_(!MetamorphosisManager.tryTriggerWithEmptyHand(player, data, affection), "rescue gate lost");
        data.setHasRescued(mindA, true);
        helper.m_246336_(!MetamorphosisManager.tryTriggerWithEmptyHand(player, data, affection - 1.0), "affection gate lost");
        helper.m_246336_(MetamorphosisManager.tryTriggerWithEmptyHand(player, data, affection), "complete offerings no longer trigger");
        MetamorphosisManager.processMetaDecision("ACCEPT", player, data);
        helper.m_246336_(data.getMetaState(mindA) == MetamorphosisManager.STATE_READY, "valid acceptance lost");
        // From READY, intercepting the core's death must return true, enter HATCHING and store a
        // cocoon entity id, which is looked up next.
        helper.m_246336_(MetamorphosisManager.interceptProtoDeath(level, coreA, data) && data.getMetaState(mindA) == MetamorphosisManager.STATE_HATCHING,
                "valid full ritual cannot hatch");
        Entity cocoon = level.m_8791_(data.getCocoonEntityId(mindA));
        helper.m_246336_(cocoon != null, "full ritual did not create cocoon");
        cocoon.m_146870_();
        // In both HATCHING and HUMAN, clearing the egg and offering it again must leave the state
        // unchanged.
        for (int state : new int[]{MetamorphosisManager.STATE_HATCHING, MetamorphosisManager.STATE_HUMAN}) {
            data.setMetaState(mindA, state);
            data.setSacrificedDragonEgg(mindA, false);
            MetamorphosisManager.onItemSacrificed(player, new ItemStack(Items.f_42104_), data, affection);
            helper.m_246336_(data.getMetaState(mindA) == state, "existing cocoon or Mind Girl rolled back");
        }
        coreA.m_146870_();
        coreB.m_146870_();
        helper.m_177412_();
    }

    /**
     * Creates a spore:proto entity at (x, 100, 8), tags it with the Mind id, adds it to the level
     * and registers it as that Mind's initial proto; the cast requires that type to produce a Mob.
     */
    static Mob core(ServerLevel level, HiveWorldData hive, UUID id, double x) {
        Mob mob = (Mob)BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation("spore:proto")).m_20615_(level);
        MindIdentityManager.setMindId(mob, id);
        mob.m_21557_(true);
        mob.m_6027_(x, 100, 8);
        level.m_7967_(mob);
        hive.registerInitialProto(id, mob);
        return mob;
    }
}
