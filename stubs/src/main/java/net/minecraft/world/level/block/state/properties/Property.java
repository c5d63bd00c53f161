// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/** A named block state property with a fixed, ordered set of possible values. */
public abstract class Property<T extends Comparable<T>> {
    private final Class<T> clazz;
    private final String name;

    protected Property(String name, Class<T> clazz) {
        this.clazz = clazz;
        this.name = name;
    }

    public String m_61708_() {
        return name;
    }

    public Class<T> m_61709_() {
        return clazz;
    }

    /** All values, in the order states are enumerated (the first is the default of a new block). */
    public abstract Collection<T> m_6908_();

    /** Serialized name of a value. */
    public abstract String m_6940_(T value);

    /** getValue: the value whose serialized name is the text, if any. */
    public Optional<T> m_6215_(String text) {
        return m_6908_().stream().filter(value -> m_6940_(value).equals(text)).findFirst();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{name=" + name + ", clazz=" + clazz + ", values=" + m_6908_() + "}";
    }
}
