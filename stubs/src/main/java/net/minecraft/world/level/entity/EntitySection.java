// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.entity;

import java.util.List;
import java.util.stream.Stream;

/** The entities of one 16x16x16 section. */
public class EntitySection<T> {
    private final List<T> entities;

    EntitySection(List<T> entities) {
        this.entities = entities;
    }

    /** getEntities. */
    public Stream<T> m_156845_() {
        return entities.stream();
    }
}
