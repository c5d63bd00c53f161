/*
 * Declares a block, a block item and a block entity type under the "spore_ai" namespace, all three
 * named "mind_resonance_drive", and attaches their deferred registers to the mod event bus once.
 */
package com.sx.sporeaimod.compat.create;

import com.sx.sporeaimod.creative.SporeAICreativeTabs;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class CreateMindKineticsRegistration {
    private static final String MOD_ID = "spore_ai";
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, MOD_ID);
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, MOD_ID);

    public static final RegistryObject<MindResonanceDriveBlock> MIND_RESONANCE_DRIVE = BLOCKS.register(
            "mind_resonance_drive",
            () -> new MindResonanceDriveBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * The item and block entity suppliers call MIND_RESONANCE_DRIVE.get(), so they depend on the
     * block already being registered through the same bus when they run.
     */
    public static final RegistryObject<BlockItem> MIND_RESONANCE_DRIVE_ITEM = ITEMS.register(
            "mind_resonance_drive",
            () -> new BlockItem(MIND_RESONANCE_DRIVE.get(), new Item.Properties()));
    public static final RegistryObject<BlockEntityType<MindResonanceDriveBlockEntity>>
            MIND_RESONANCE_DRIVE_BE = BLOCK_ENTITY_TYPES.register("mind_resonance_drive", () ->
                    BlockEntityType.Builder
                            .m_155273_(MindResonanceDriveBlockEntity::new, MIND_RESONANCE_DRIVE.get())
                            .m_58966_(null));

    private static boolean registered;

    private CreateMindKineticsRegistration() {}

    /**
     * Takes Object rather than IEventBus because CreateMindKinetics looks this method up
     * reflectively as register(Object), and changing the parameter type would break that lookup.
     * It is synchronized and guarded by registered, so repeat calls do nothing.
     */
    public static synchronized void register(Object registrationContext) {
        if (registered) {
            return;
        }
        if (registrationContext instanceof IEventBus modEventBus) {
            BLOCKS.register(modEventBus);
            ITEMS.register(modEventBus);
            BLOCK_ENTITY_TYPES.register(modEventBus);
            SporeAICreativeTabs.addCompatibilityItem(MIND_RESONANCE_DRIVE_ITEM);
            registered = true;
            return;
        }
        // registered stays false on this path, so a later call with a real IEventBus can still
        // succeed.
        throw new IllegalArgumentException(
                "Create Mind Kinetics requires the owning mod event bus");
    }
}
