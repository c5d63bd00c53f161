/*
 * Two game tests check data crossing Forge boundaries. The first encodes and decodes
 * WarOverviewPayloads requests and snapshots through a FriendlyByteBuf, with and without a
 * selected campaign. The second puts an item into a mind entity's ITEM_HANDLER capability, saves
 * and reloads the entity, then counts its server ticks through EntityTickEvent.Post. That listener
 * sits on the global Forge bus and is unregistered in the delayed check.
 */
package com.sx.sporeaimod.gametest;

import com.sx.sporeaimod.HumanoidMindEntity;
import com.sx.sporeaimod.MindIdentityManager;
import com.sx.sporeaimod.Sporeai;
import com.sx.sporeaimod.WarOverviewPayloads;
import com.sx.sporeaimod.forge.EntityTickEvent;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.items.IItemHandler;

/** Server gates for data that must survive Minecraft's Forge NBT and packet boundaries. */
@GameTestHolder("spore_ai")
@PrefixGameTestTemplate(false)
public final class ForgePortGameTests {
    private ForgePortGameTests() {}

    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void campaignSelectionSurvivesForgeWireRoundTrip(GameTestHelper helper) {
        UUID mind = UUID.randomUUID();
        UUID campaign = UUID.randomUUID();
        // The buffer is reference counted, and the finally block releases it even when a check
        // throws.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            // null exercises each codec's absent-campaign path and campaign the present one; clear
            // resets both indexes so each encode starts from an empty buffer.
            for (UUID selected : new UUID[]{null, campaign}) {
                buffer.clear();
                WarOverviewPayloads.Request request = new WarOverviewPayloads.Request(mind, selected);
                WarOverviewPayloads.Request.CODEC.encode(buffer, request);
                helper.m_246336_(request.equals(WarOverviewPayloads.Request.CODEC.decode(buffer)),
                        "Forge request codec must preserve optional campaign selection");
                // isReadable is true when bytes remain after decoding, which the message treats as
                // an incomplete read.
                helper.m_277053_(buffer.isReadable(), "Request decoder must consume the full packet");

                buffer.clear();
                // The same selected value fills the first and last argument positions, so the
                // codec must carry the optional UUID correctly in both places; the one campaign
                // choice carries two name strings.
                WarOverviewPayloads.Snapshot snapshot = new WarOverviewPayloads.Snapshot(
                        selected, mind, List.of(), List.of(),
                        List.of(new WarOverviewPayloads.CampaignChoice(campaign, "First Mind", "Second Mind")),
                        selected);
                WarOverviewPayloads.Snapshot.CODEC.encode(buffer, snapshot);
                helper.m_246336_(snapshot.equals(WarOverviewPayloads.Snapshot.CODEC.decode(buffer)),
                        "Forge snapshot codec must preserve campaign choices and requested selection");
                helper.m_277053_(buffer.isReadable(), "Snapshot decoder must consume the full packet");
            }
        } finally {
            buffer.release();
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 100)
    public static void mindInventorySurvivesSaveAndReceivesPostTicks(GameTestHelper helper) {
        HumanoidMindEntity mind = helper.m_177168_(Sporeai.MIND_GIRL.get(), 2, 1, 2);
        mind.m_21557_(true);
        mind.m_20242_(true);
        mind.m_20331_(true);
        UUID mindId = UUID.randomUUID();
        MindIdentityManager.setMindId(mind, mindId);

        LazyOptional<IItemHandler> capability = mind.getCapability(ForgeCapabilities.ITEM_HANDLER);
        helper.m_246336_(capability.isPresent(), "Mind inventory must expose Forge ITEM_HANDLER");
        IItemHandler items = capability.orElseThrow(IllegalStateException::new);
        helper.m_246336_(items.getSlots() == 9,
                "Forge ITEM_HANDLER must expose unlocked storage, not vanilla equipment slots");
        ItemStack sample = new ItemStack(Items.f_151049_, 7);
        sample.m_41714_(Component.m_237113_("Forge port smoke"));
        // insertItem returns whatever it could not insert. Passing m_41777_ of sample keeps sample
        // itself untouched for the m_41728_ comparisons.
        helper.m_246336_(items.insertItem(0, sample.m_41777_(), false).m_41619_(),
                "Storage insertion must accept the stack");
        helper.m_246336_(ItemStack.m_41728_(sample, mind.getMindInventory().m_8020_(0)),
                "Capability insertion must update the authoritative entity inventory");

        CompoundTag saved = new CompoundTag();
        helper.m_246336_(mind.m_20223_(saved), "The live mind must be serializable");
        // A second entity of the same type, loaded only from the saved tag and not spawned by this
        // code; the finally block calls m_146870_ on it even when a check throws.
        HumanoidMindEntity restored = ((EntityType<HumanoidMindEntity>) Sporeai.MIND_GIRL.get())
                .m_20615_(helper.m_177100_());
        helper.m_246336_(restored != null, "Mind entity must be constructible during reload");
        try {
            restored.m_20258_(saved);
            helper.m_246336_(mindId.equals(MindIdentityManager.peekMindId(restored)),
                    "ForgeData must preserve the mind UUID across entity save/load");
            IItemHandler restoredItems = restored.getCapability(ForgeCapabilities.ITEM_HANDLER)
                    .orElseThrow(IllegalStateException::new);
            helper.m_246336_(restoredItems.getSlots() == items.getSlots(),
                    "Reload must preserve accessible storage");
            helper.m_246336_(ItemStack.m_41728_(sample, restoredItems.getStackInSlot(0)),
                    "Entity NBT must preserve inventory item, count and custom name");
        } finally {
            restored.m_146870_();
        }

        // Slot 0 counts Post events for this mind, and slot 1 holds the last f_19797_ value seen.
        // Arrays are used because the lambda may only capture effectively final variables.
        int[] observedTicks = {0, mind.f_19797_};
        boolean[] orderedServerTicks = {true};
        Consumer<EntityTickEvent.Post> listener = event -> {
            if (event.getEntity() != mind) {
                return;
            }
            // Each event must arrive while m_18695_ holds and with a larger f_19797_ than at the
            // previous event; values 5 then 6 pass, but 6 then 6 fail. Once false, &= keeps it
            // false.
            orderedServerTicks[0] &= helper.m_177100_().m_7654_().m_18695_()
                    && mind.f_19797_ > observedTicks[1];
            observedTicks[0]++;
            observedTicks[1] = mind.f_19797_;
        };
        // The event class is passed explicitly because a lambda Consumer's type argument is
        // erased; false means cancelled events are not delivered.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                EntityTickEvent.Post.class, listener);
        // The callback unregisters first so no later events change the counters, then requires at
        // least 3 observed ticks and the item still in slot 0.
        helper.m_177306_(8, () -> {
            MinecraftForge.EVENT_BUS.unregister(listener);
            try {
                helper.m_246336_(observedTicks[0] >= 3,
                        "The Forge server post-tick bridge must fire on live entity ticks");
                helper.m_246336_(orderedServerTicks[0],
                        "Post-tick events must follow completed ticks on the server thread");
                helper.m_246336_(ItemStack.m_41728_(sample, items.getStackInSlot(0)),
                        "Server ticks must preserve stored items");
            } finally {
                mind.m_146870_();
            }
            // Checked after m_146870_ on the live mind; the message expects the earlier
            // LazyOptional to be gone by then.
            helper.m_277053_(capability.isPresent(),
                    "Removing the entity must invalidate its inventory capability");
            helper.m_177412_();
        });
    }
}
