/*
 * Declares the mind war node block, its block item and its block entity type on deferred
 * registers. It then attaches those registers to the mod event bus and adds the item to the
 * compatibility creative tab. The entries themselves are created only when the bus fires its
 * registration events, so the MIND_WAR_NODE.get() calls inside the item and block entity suppliers
 * run after the block exists.
 */
package com.sx.sporeaimod;

import com.sx.sporeaimod.creative.SporeAICreativeTabs;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the mind war node block, its item and its block entity type. The item is also
 * exposed through the compatibility creative tab.
 */
public final class WarTheaterRegistration {
    private static final String MOD_ID = "spore_ai";
    private static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(Registries.f_256747_, MOD_ID);
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.f_256913_, MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(Registries.f_256922_, MOD_ID);

    public static final RegistryObject<MindWarNodeBlock> MIND_WAR_NODE = BLOCKS.register("mind_war_node",
            () -> new MindWarNodeBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<BlockItem> MIND_WAR_NODE_ITEM =
            ITEMS.register("mind_war_node",
                    () -> new BlockItem(
                            MIND_WAR_NODE.get(), new Item.Properties()));
    public static final RegistryObject<BlockEntityType<MindWarNodeBlockEntity>>
            MIND_WAR_NODE_BE = BLOCK_ENTITY_TYPES.register("mind_war_node",
            () -> BlockEntityType.Builder.m_155273_(
                    MindWarNodeBlockEntity::new, MIND_WAR_NODE.get()).m_58966_(null));
    /**
     * Set once the registers are attached, so later calls return early.
     */
    private static boolean registered;

    private WarTheaterRegistration() {
    }

    /**
     * Synchronized and guarded, so repeated or concurrent calls neither attach the registers twice
     * nor add the item to the tab twice.
     */
    public static synchronized void register(IEventBus modEventBus) {
        if (registered) {
            return;
        }
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
        SporeAICreativeTabs.addCompatibilityItem(MIND_WAR_NODE_ITEM);
        registered = true;
    }
}
