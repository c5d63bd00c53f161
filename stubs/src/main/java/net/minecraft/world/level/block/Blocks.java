// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/**
 * The vanilla blocks the mod names (plus air, the flat world's ground, wheat for farming and a bed), registered in
 * BuiltInRegistries.BLOCK under their vanilla ids with their vanilla hardness, and the Spore mod's
 * brain remnants.
 */
public class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air",
            new Block(BlockBehaviour.Properties.m_284310_().m_280170_().m_60910_().m_60996_()));
    /** STONE */
    public static final Block f_50069_ = register("stone", new Block(props().m_60913_(1.5F, 6.0F)));
    /** GRANITE */
    public static final Block f_50122_ = register("granite", new Block(props().m_60913_(1.5F, 6.0F)));
    /** DIORITE */
    public static final Block f_50228_ = register("diorite", new Block(props().m_60913_(1.5F, 6.0F)));
    /** ANDESITE */
    public static final Block f_50334_ = register("andesite", new Block(props().m_60913_(1.5F, 6.0F)));
    /** GRASS_BLOCK */
    public static final Block f_50440_ = register("grass_block", new Block(props().m_60978_(0.6F)));
    /** DIRT */
    public static final Block f_50493_ = register("dirt", new Block(props().m_60978_(0.5F)));
    /** BEDROCK */
    public static final Block f_50752_ = register("bedrock", new Block(props().m_60913_(-1.0F, 3600000.0F)));
    /** WATER: a liquid whose fluid state is water. */
    public static final Block f_49990_ = register("water", new Block(props().m_280170_().m_60910_()
            .m_60978_(100.0F).m_278788_()) {
        @Override
        public FluidState m_5888_(BlockState state) {
            return Fluids.f_76193_.m_76145_();
        }
    });
    /** SANDSTONE */
    public static final Block f_50062_ = register("sandstone", new Block(props().m_60978_(0.8F)));
    /** FIRE */
    public static final Block f_50083_ = register("fire", new Block(props().m_280170_().m_60910_().m_60966_()));
    /** SOUL_FIRE */
    public static final Block f_50084_ = register("soul_fire", new Block(props().m_280170_().m_60910_().m_60966_()));
    /** FARMLAND (not a full cube: 15 pixels high) */
    public static final Block f_50093_ = register("farmland", new Block(props().m_60978_(0.6F).m_60955_()));
    /** WHEAT: the crop wheat seeds plant (no collision, broken at once). */
    public static final Block WHEAT = register("wheat", new CropBlock(props().m_60910_().m_60966_().m_60955_()));
    /** RED_BED: a bed to sleep in (not a full cube). */
    public static final Block RED_BED = register("red_bed", new BedBlock(props().m_60978_(0.2F).m_60955_()));
    /** CACTUS (not a full cube) */
    public static final Block f_50128_ = register("cactus", new Block(props().m_60978_(0.4F).m_60955_()));
    /** NETHERRACK */
    public static final Block f_50134_ = register("netherrack", new Block(props().m_60978_(0.4F)));
    /** MAGMA_BLOCK */
    public static final Block f_50450_ = register("magma_block", new Block(props().m_60978_(0.5F)));
    /** CAMPFIRE (not a full cube) */
    public static final Block f_50683_ = register("campfire", new Block(props().m_60978_(2.0F).m_60955_()));
    /** TUFF */
    public static final Block f_152496_ = register("tuff", new Block(props().m_60913_(1.5F, 6.0F)));
    /** POWDER_SNOW (entities sink in it) */
    public static final Block f_152499_ = register("powder_snow", new Block(props().m_60978_(0.25F).m_60910_()));
    /** DEEPSLATE */
    public static final Block f_152550_ = register("deepslate", new Block(props().m_60913_(3.0F, 6.0F)));

    static {
        // The Spore mod's block the mod names (spore:brain_remnants, what a Proto leaves behind).
        Registry.register(BuiltInRegistries.f_256975_, new ResourceLocation("spore", "brain_remnants"), new Block(props()));
    }

    private Blocks() {
    }

    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.m_284310_();
    }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.f_256975_, new ResourceLocation("minecraft", id), block);
    }
}
