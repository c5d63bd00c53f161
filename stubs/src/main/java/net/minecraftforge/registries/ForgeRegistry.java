// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraftforge.registries;

import java.util.Iterator;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** An IForgeRegistry over the built-in registry with the same key. */
class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;

    ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
    }

    /**
     * Each call looks up the built-in registry by key, whereas real Forge keeps its own store of
     * entries behind the vanilla registry.
     */
    @SuppressWarnings("unchecked")
    private Registry<V> registry() {
        Registry<V> registry = (Registry<V>) BuiltInRegistries.REGISTRY.m_7745_(key.m_135782_());
        if (registry == null) {
            throw new IllegalStateException("No built-in registry " + key.m_135782_());
        }
        return registry;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return registry().m_7804_(id);
    }

    @Override
    public V getValue(ResourceLocation id) {
        return registry().m_7745_(id);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry().m_7981_(value);
    }

    @Override
    public Iterator<V> iterator() {
        return registry().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + key.m_135782_() + "]";
    }
}
