// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** The level's entities grouped by chunk and section, computed from their current positions. */
public class EntitySectionStorage<T> {
    private final Supplier<? extends Collection<? extends T>> entities;
    private final Function<T, BlockPos> position;

    EntitySectionStorage(Supplier<? extends Collection<? extends T>> entities, Function<T, BlockPos> position) {
        this.entities = entities;
        this.position = position;
    }

    /** getAllChunksWithExistingSections: ChunkPos.asLong keys of the chunks holding entities. */
    public LongSet m_156857_() {
        LongSet chunks = new LongOpenHashSet();
        for (T entity : entities.get()) {
            BlockPos pos = position.apply(entity);
            chunks.add(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        }
        return chunks;
    }

    /** getExistingSectionsInChunk: the chunk's non-empty sections, bottom to top. */
    public Stream<EntitySection<T>> m_156888_(long chunk) {
        Map<Integer, List<T>> sections = new TreeMap<>();
        for (T entity : entities.get()) {
            BlockPos pos = position.apply(entity);
            if (ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) == chunk) {
                sections.computeIfAbsent(pos.m_123342_() >> 4, y -> new ArrayList<>()).add(entity);
            }
        }
        return sections.values().stream().map(EntitySection::new);
    }
}
