// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** Only the storage-folder rule of dimension types. */
public record DimensionType() {
    /** getStorageFolder: the overworld in the world folder, nether DIM-1, end DIM1, others dimensions/ns/path. */
    public static Path m_196975_(ResourceKey<Level> dimension, Path root) {
        if (dimension.equals(Level.f_46428_)) {
            return root;
        }
        if (dimension.equals(Level.f_46430_)) {
            return root.resolve("DIM1");
        }
        if (dimension.equals(Level.f_46429_)) {
            return root.resolve("DIM-1");
        }
        return root.resolve("dimensions").resolve(dimension.m_135782_().m_135827_())
                .resolve(dimension.m_135782_().m_135815_());
    }
}
