// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * The vanilla items the mod names, plus air, the items of the stand-in's blocks, wheat seeds, wheat and bread, registered in
 * BuiltInRegistries.ITEM under their vanilla ids.
 */
public class Items {
    /** AIR */
    public static final Item f_41852_ = registerBlock(Blocks.f_50016_);
    /** AMETHYST_SHARD */
    public static final Item f_151049_ = register("amethyst_shard", new Item(new Item.Properties()));
    /** DRAGON_EGG */
    public static final Item f_42104_ = register("dragon_egg", new Item(new Item.Properties()));
    /** ARROW */
    public static final Item f_42412_ = register("arrow", new Item(new Item.Properties()));
    /** NETHER_STAR */
    public static final Item f_42686_ = register("nether_star", new Item(new Item.Properties()));
    /** ELYTRA */
    public static final Item f_42741_ = register("elytra", new Item(new Item.Properties().m_41503_(432)));
    /** WHEAT_SEEDS: plants wheat on farmland. */
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()));
    /** WHEAT: what ripe wheat drops. */
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    /** BREAD: food of nutrition 5. */
    public static final Item BREAD = register("bread", new Item(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(5).m_38767_())));
    /** RED_BED: places a bed (a stack of one). */
    public static final Item RED_BED = register("red_bed", new BlockItem(Blocks.RED_BED, new Item.Properties().m_41487_(1)));
    /** TOTEM_OF_UNDYING */
    public static final Item f_42747_ = register("totem_of_undying", new Item(new Item.Properties().m_41487_(1)));

    static {
        for (Block block : new Block[] {Blocks.f_50069_, Blocks.f_50122_, Blocks.f_50228_, Blocks.f_50334_,
                Blocks.f_50440_, Blocks.f_50493_, Blocks.f_50752_, Blocks.f_50062_, Blocks.f_50093_,
                Blocks.f_50128_, Blocks.f_50134_, Blocks.f_50450_, Blocks.f_50683_, Blocks.f_152496_,
                Blocks.f_152550_}) {
            registerBlock(block);
        }
    }

    private Items() {
    }

    private static Item registerBlock(Block block) {
        return register(BuiltInRegistries.f_256975_.m_7981_(block).m_135815_(), new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("minecraft", id), item);
    }
}
