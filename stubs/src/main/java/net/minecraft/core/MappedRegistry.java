// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A registry backed by two maps (id to value, value to id). The optional bootstrap runs once,
 * before the first lookup, so the constants class that fills the registry (Items, Blocks...) has
 * registered its entries even when nothing touched it yet. Registering does not run it.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Runnable bootstrap;
    private boolean bootstrapped;

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Runnable bootstrap) {
        this.key = key;
        this.bootstrap = bootstrap;
        this.bootstrapped = bootstrap == null;
    }

    /** Adds an entry; an id or a value can be registered only once. */
    public synchronized T register(ResourceLocation id, T value) {
        Objects.requireNonNull(id);
        Objects.requireNonNull(value);
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.m_135782_());
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.m_135782_());
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    private void bootstrap() {
        if (bootstrapped) return;
        synchronized (this) {
            if (bootstrapped) return;
            bootstrapped = true;
        }
        bootstrap.run();
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T m_7745_(ResourceLocation id) {
        bootstrap();
        synchronized (this) {
            return id == null ? null : byId.get(id);
        }
    }

    @Override
    public boolean m_7804_(ResourceLocation id) {
        bootstrap();
        synchronized (this) {
            return byId.containsKey(id);
        }
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        bootstrap();
        synchronized (this) {
            return value == null ? null : byValue.get(value);
        }
    }

    @Override
    public Set<ResourceLocation> keySet() {
        bootstrap();
        synchronized (this) {
            return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
        }
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        bootstrap();
        Set<Map.Entry<ResourceKey<T>, T>> entries = new LinkedHashSet<>();
        synchronized (this) {
            for (Map.Entry<ResourceLocation, T> entry : byId.entrySet()) {
                entries.add(new AbstractMap.SimpleImmutableEntry<>(
                        ResourceKey.m_135785_(key, entry.getKey()), entry.getValue()));
            }
        }
        return Collections.unmodifiableSet(entries);
    }

    @Override
    public Iterator<T> iterator() {
        bootstrap();
        List<T> values;
        synchronized (this) {
            values = new ArrayList<>(byId.values());
        }
        return Collections.unmodifiableList(values).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
