// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.core;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A two-way map between ids and values (see MappedRegistry). Entries are added with the static
 * register methods, as Minecraft's own constant classes do.
 */
public interface Registry<T> extends Iterable<T> {
    /** The key of this registry (e.g. minecraft:entity_type). */
    ResourceKey<? extends Registry<T>> key();

    /** get(ResourceLocation): the value under the id, or null (a defaulted registry gives its default). */
    T m_7745_(ResourceLocation id);

    default T get(ResourceLocation id) {
        return m_7745_(id);
    }

    /** containsKey */
    boolean m_7804_(ResourceLocation id);

    default boolean containsKey(ResourceLocation id) {
        return m_7804_(id);
    }

    /** getKey: the id of the value, or null (a defaulted registry gives its default id). */
    ResourceLocation m_7981_(T value);

    default ResourceLocation getKey(T value) {
        return m_7981_(value);
    }

    /** Ids in registration order. */
    Set<ResourceLocation> keySet();

    /** keySet */
    default Set<ResourceLocation> m_6566_() {
        return keySet();
    }

    /** Entries in registration order. */
    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    default Stream<T> stream() {
        return StreamSupport.stream(spliterator(), false);
    }

    /** Adds the value under the id (the registry must accept it: a MappedRegistry). */
    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        ((MappedRegistry<V>) registry).register(id, value);
        return value;
    }

    static <V, T extends V> T register(Registry<V> registry, String id, T value) {
        return register(registry, new ResourceLocation(id), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.m_135782_(), value);
    }
}
