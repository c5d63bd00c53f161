// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.chunk.storage;

import java.nio.file.Path;

/** A level's entity chunk storage: region files in its entities folder, written by an IO worker. */
public class EntityStorage implements AutoCloseable {
    /** worker */
    private final IOWorker f_156539_;

    public EntityStorage(Path folder) {
        this.f_156539_ = new IOWorker(folder, "entities");
    }

    @Override
    public void close() throws Exception {
        f_156539_.close();
    }
}
