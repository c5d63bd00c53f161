// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.chunk.storage;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** A level's entity chunk storage: region files in its entities folder, written by an IO worker. */
public class EntityStorage implements AutoCloseable {
    /** worker */
    private final IOWorker f_156539_;

    public EntityStorage(Path folder) {
        this.f_156539_ = new IOWorker(folder, "entities");
    }

    /** Every stored chunk of entities ({"Entities": [...], "Position": [x, z]}), by position. */
    public Map<ChunkPos, CompoundTag> loadAll() {
        return f_156539_.loadAll().join();
    }

    /** Queues the chunk's entities for writing; null forgets the chunk. */
    public void store(ChunkPos pos, CompoundTag chunk) {
        f_156539_.m_63538_(pos, chunk);
    }

    @Override
    public void close() throws Exception {
        f_156539_.close();
    }
}
