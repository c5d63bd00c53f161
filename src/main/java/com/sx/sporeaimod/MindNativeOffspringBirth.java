package com.sx.sporeaimod;

import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Inserts a native Spore offspring into the world with its parent's mind already applied, so the
 * child never exists unaffiliated.
 */
public final class MindNativeOffspringBirth {
    private MindNativeOffspringBirth() {}

    /**
     * With an affiliated mind, inherit runs first; then spawn decides the result. A null mind
     * spawns the child as it is.
     */
    public static boolean insert(UUID affiliatedMindId, Consumer<UUID> inherit, BooleanSupplier spawn) {
        if (affiliatedMindId != null) inherit.accept(affiliatedMindId);
        return spawn.getAsBoolean();
    }

    /**
     * An owned parent whose side already has cap loaded units gets no child: neither callback
     * runs and the result is false. Otherwise the same as insert.
     */
    public static boolean insertBounded(UUID owner, int loadedUnits, int cap, Consumer<UUID> inherit,
                                        BooleanSupplier spawn) {
        if (owner != null && loadedUnits >= cap) return false;
        return insert(owner, inherit, spawn);
    }
}
