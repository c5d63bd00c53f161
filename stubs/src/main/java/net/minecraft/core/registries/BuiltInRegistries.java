// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedMappedRegistry;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

/**
 * The built-in registries, real maps id <-> value. Fill one with
 * {@code Registry.register(BuiltInRegistries.ITEM, id, value)} (or MappedRegistry.register).
 * Each registry first initialises the class holding Minecraft's constants for it (EntityType,
 * Items, Blocks, ...) when it is first read, so vanilla entries are present under their vanilla ids
 * whenever those classes register themselves in their static initialisers.
 * {@link #REGISTRY} finds a registry by the location of its key (for DeferredRegister).
 */
public class BuiltInRegistries {
    public static final MappedRegistry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "root")));

    /** ENTITY_TYPE */
    public static final DefaultedRegistry<EntityType<?>> f_256780_ =
            defaulted(Registries.ENTITY_TYPE, "minecraft:pig", "net.minecraft.world.entity.EntityType");
    public static final DefaultedRegistry<EntityType<?>> ENTITY_TYPE = f_256780_;
    /** MOB_EFFECT */
    public static final Registry<MobEffect> f_256974_ =
            simple(Registries.MOB_EFFECT, "net.minecraft.world.effect.MobEffects");
    public static final Registry<MobEffect> MOB_EFFECT = f_256974_;
    /** BLOCK */
    public static final DefaultedRegistry<Block> f_256975_ =
            defaulted(Registries.f_256747_, "minecraft:air", "net.minecraft.world.level.block.Blocks");
    public static final DefaultedRegistry<Block> BLOCK = f_256975_;
    /** FLUID */
    public static final DefaultedRegistry<Fluid> f_257020_ =
            defaulted(Registries.FLUID, "minecraft:empty", "net.minecraft.world.level.material.Fluids");
    public static final DefaultedRegistry<Fluid> FLUID = f_257020_;
    public static final DefaultedRegistry<Item> ITEM =
            defaulted(Registries.f_256913_, "minecraft:air", "net.minecraft.world.item.Items");
    public static final Registry<ParticleType<?>> PARTICLE_TYPE =
            simple(Registries.PARTICLE_TYPE, "net.minecraft.core.particles.ParticleTypes");
    public static final Registry<SoundEvent> SOUND_EVENT =
            simple(Registries.SOUND_EVENT, "net.minecraft.sounds.SoundEvents");
    public static final Registry<MenuType<?>> MENU =
            simple(Registries.MENU, "net.minecraft.world.inventory.MenuType");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE =
            simple(Registries.f_256922_, "net.minecraft.world.level.block.entity.BlockEntityType");
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB =
            simple(Registries.f_279569_, "net.minecraft.world.item.CreativeModeTabs");

    private static <T> DefaultedRegistry<T> defaulted(ResourceKey<? extends Registry<T>> key, String defaultId,
                                                      String constants) {
        DefaultedMappedRegistry<T> registry = new DefaultedMappedRegistry<>(defaultId, key, initialiser(constants));
        REGISTRY.register(key.m_135782_(), registry);
        return registry;
    }

    private static <T> Registry<T> simple(ResourceKey<? extends Registry<T>> key, String constants) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, initialiser(constants));
        REGISTRY.register(key.m_135782_(), registry);
        return registry;
    }

    /** Initialises the named constants class if it exists. */
    private static Runnable initialiser(String className) {
        return () -> {
            try {
                Class.forName(className, true, BuiltInRegistries.class.getClassLoader());
            } catch (ClassNotFoundException absent) {
                // No constants class for this registry in the stand-in.
            }
        };
    }
}
