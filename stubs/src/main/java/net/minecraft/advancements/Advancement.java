// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.advancements;

import java.util.Objects;
import net.minecraft.resources.ResourceLocation;

/** An advancement: its id and, unless hidden from the screen, its display. */
public class Advancement {
    private final ResourceLocation id;
    private final DisplayInfo display;

    public Advancement(ResourceLocation id, DisplayInfo display) {
        this.id = Objects.requireNonNull(id);
        this.display = display;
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
