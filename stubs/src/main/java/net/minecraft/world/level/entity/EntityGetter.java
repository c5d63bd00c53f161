// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.entity;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

/** Entity queries by box. */
public interface EntityGetter {
    /** getEntities: the entities other than except whose box intersects the box and that pass the filter. */
    List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter);

    /** getEntitiesOfClass. */
    <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter);

    /** getEntitiesOfClass, spectators excluded. */
    default <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> !entity.m_5833_());
    }
}
