// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.advancements;

import java.util.Objects;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

/** An advancement: its id, unless hidden from the screen its display, and the names of its criteria. */
public class Advancement {
    private final ResourceLocation id;
    private final DisplayInfo display;
    private final Set<String> criteria;

    public Advancement(ResourceLocation id, DisplayInfo display) {
        this(id, display, Set.of());
    }

    public Advancement(ResourceLocation id, DisplayInfo display, Set<String> criteria) {
        this.id = Objects.requireNonNull(id);
        this.display = display;
        this.criteria = Set.copyOf(criteria);
    }

    /** getCriteria (names only). */
    public Set<String> criteriaNames() {
        return criteria;
    }

    /** getDisplay: null for an advancement without display. */
    public DisplayInfo m_138320_() {
        return display;
    }

    /** getId */
    public ResourceLocation m_138327_() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Advancement other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "Advancement[" + id + "]";
    }
}
