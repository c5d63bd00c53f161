// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;

/**
 * An entity's synced fields, stored by accessor id. Ids are numbered per class as in Minecraft: a
 * class's first id follows the last id of its nearest superclass that defined any.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();

    private final Entity entity;
    private final Map<Integer, DataItem<?>> itemsById = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        synchronized (ENTITY_ID_POOL) {
            int id;
            if (ENTITY_ID_POOL.containsKey(owner)) {
                id = ENTITY_ID_POOL.get(owner) + 1;
            } else {
                int last = -1;
                for (Class<?> type = owner.getSuperclass(); type != null; type = type.getSuperclass()) {
                    if (ENTITY_ID_POOL.containsKey(type)) {
                        last = ENTITY_ID_POOL.get(type);
                        break;
                    }
                }
                id = last + 1;
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            ENTITY_ID_POOL.put(owner, id);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    /** define: the initial value; an id is defined once. */
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        if (itemsById.containsKey(accessor.id())) {
            throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
        }
        itemsById.put(accessor.id(), new DataItem<>(value));
    }

    /** get */
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        return item(accessor).value;
    }

    /** set */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        item(accessor).value = value;
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> accessor) {
        DataItem<?> item = itemsById.get(accessor.id());
        if (item == null) {
            throw new IllegalArgumentException("Unknown data item " + accessor.id() + " for " + entity);
        }
        return (DataItem<T>) item;
    }

    private static final class DataItem<T> {
        private T value;

        DataItem(T value) {
            this.value = value;
        }
    }
}
