// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.entity;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.storage.EntityStorage;

/** A server level's entity manager: its entity chunk storage and its section view of the live entities. */
public class PersistentEntitySectionManager<T> implements AutoCloseable {
    /** permanentStorage */
    private final EntityStorage f_157493_;
    /** sectionStorage */
    private final EntitySectionStorage<T> f_157495_;

    public PersistentEntitySectionManager(EntityStorage storage, Supplier<? extends Collection<? extends T>> entities,
            Function<T, BlockPos> position) {
        this.f_157493_ = storage;
        this.f_157495_ = new EntitySectionStorage<>(entities, position);
    }

    @Override
    public void close() throws Exception {
        f_157493_.close();
    }
}
