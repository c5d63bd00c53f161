// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's SavedData by name, read once from <folder>/<name>.dat and written back by save when dirty. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** computeIfAbsent: the cached data, else the data read from its file, else a new one from the factory. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached == null) {
            cached = read(load, name);
            if (cached == null) {
                cached = factory.get();
            }
            cache.put(name, cached);
        }
        return (T) cached;
    }

    private <T extends SavedData> T read(Function<CompoundTag, T> load, String name) {
        Path file = file(name);
        if (!Files.exists(file)) {
            return null;
        }
        try (InputStream in = Files.newInputStream(file);
                DataInputStream data = new DataInputStream(new GZIPInputStream(in))) {
            CompoundTag root = NbtIo.m_128934_(data, new NbtAccounter(Integer.MAX_VALUE));
            return load.apply(root.m_128469_("data"));
        } catch (Exception e) {
            System.err.println("Error loading saved data: " + name + ": " + e);
            return null;
        }
    }

    private Path file(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    /** Writes every dirty data to its file. */
    public void save() {
        cache.forEach((name, data) -> data.save(file(name)));
    }
}
