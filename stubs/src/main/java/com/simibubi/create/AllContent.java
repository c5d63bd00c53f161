// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package com.simibubi.create;

import com.simibubi.create.content.contraptions.actors.seat.SeatBlock;
import com.simibubi.create.content.contraptions.actors.seat.SeatEntity;
import com.simibubi.create.content.kinetics.crank.HandCrankBlock;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;
import com.simibubi.create.content.kinetics.crank.HandCrankBlockEntity;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlock;
import com.simibubi.create.content.kinetics.press.MechanicalPressBlockEntity;
import com.simibubi.create.content.kinetics.simpleRelays.ShaftBlock;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * The Create content the stand-in offers: the hand crank (block, item, block entity), the white
 * seat (block, item) with its seat entity, and the shaft and the mechanical press (blocks, block
 * entities), registered under "create" like any mod's entries.
 */
public final class AllContent {
    private static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(ForgeRegistries.BLOCKS, "create");
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "create");
    private static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "create");
    private static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "create");

    public static final RegistryObject<HandCrankBlock> HAND_CRANK =
            BLOCKS.register("hand_crank", () -> new HandCrankBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * Only the white seat is registered, whereas Create registers a seat in each of sixteen
     * colours.
     */
    public static final RegistryObject<SeatBlock> WHITE_SEAT =
            BLOCKS.register("white_seat", () -> new SeatBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<ShaftBlock> SHAFT =
            BLOCKS.register("shaft", () -> new ShaftBlock(BlockBehaviour.Properties.m_284310_()));
    public static final RegistryObject<MechanicalPressBlock> MECHANICAL_PRESS =
            BLOCKS.register("mechanical_press", () -> new MechanicalPressBlock(BlockBehaviour.Properties.m_284310_()));
    /**
     * Only the crank and the seat get items here; in Create the shaft and the mechanical press are
     * items too.
     */
    public static final RegistryObject<BlockItem> HAND_CRANK_ITEM =
            ITEMS.register("hand_crank", () -> new BlockItem(HAND_CRANK.get(), new Item.Properties()));
    public static final RegistryObject<BlockItem> WHITE_SEAT_ITEM =
            ITEMS.register("white_seat", () -> new BlockItem(WHITE_SEAT.get(), new Item.Properties()));
    public static final RegistryObject<BlockEntityType<HandCrankBlockEntity>> HAND_CRANK_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("hand_crank", () -> BlockEntityType.Builder
                    .<HandCrankBlockEntity>m_155273_((pos, state) -> new HandCrankBlockEntity(
                            AllContent.HAND_CRANK_BLOCK_ENTITY.get(), pos, state), HAND_CRANK.get())
                    .m_58966_(null));
    public static final RegistryObject<BlockEntityType<KineticBlockEntity>> SHAFT_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("shaft", () -> BlockEntityType.Builder
                    .<KineticBlockEntity>m_155273_((pos, state) -> new KineticBlockEntity(
                            AllContent.SHAFT_BLOCK_ENTITY.get(), pos, state), SHAFT.get())
                    .m_58966_(null));
    public static final RegistryObject<BlockEntityType<MechanicalPressBlockEntity>> MECHANICAL_PRESS_BLOCK_ENTITY =
            BLOCK_ENTITY_TYPES.register("mechanical_press", () -> BlockEntityType.Builder
                    .<MechanicalPressBlockEntity>m_155273_((pos, state) -> new MechanicalPressBlockEntity(
                            AllContent.MECHANICAL_PRESS_BLOCK_ENTITY.get(), pos, state), MECHANICAL_PRESS.get())
                    .m_58966_(null));
    public static final RegistryObject<EntityType<SeatEntity>> SEAT =
            ENTITY_TYPES.register("seat", () -> EntityType.Builder.<SeatEntity>m_20704_(SeatEntity::new, MobCategory.MISC)
                    .m_20699_(0.25F, 0.35F).m_20712_("create:seat"));

    private AllContent() {
    }

    /** Attaches the registers to the bus whose RegisterEvents standin.ModLoader posts. */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
        BLOCK_ENTITY_TYPES.register(bus);
        ENTITY_TYPES.register(bus);
    }
}
