// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

/** The region files of one folder, opened on demand (32x32 chunks per file). */
public final class RegionFileStorage implements AutoCloseable {
    private final Map<Long, RegionFile> regionCache = new HashMap<>();
    private final Path folder;

    RegionFileStorage(Path folder) {
        this.folder = folder;
    }

    /** getRegionFile: the region holding the chunk, created when missing. */
    private RegionFile m_63711_(ChunkPos pos) throws IOException {
        long key = ChunkPos.m_45589_(pos.f_45578_ >> 5, pos.f_45579_ >> 5);
        RegionFile region = regionCache.get(key);
        if (region == null) {
            Files.createDirectories(folder);
            region = new RegionFile(folder.resolve("r." + (pos.f_45578_ >> 5) + "." + (pos.f_45579_ >> 5) + ".mca"));
            regionCache.put(key, region);
        }
        return region;
    }

    /** Stores the chunk's tag, or removes the chunk when the tag is null. */
    void write(ChunkPos pos, CompoundTag tag) throws IOException {
        RegionFile region = m_63711_(pos);
        if (tag == null) {
            region.clear(pos);
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            NbtIo.m_128941_(tag, out);
        }
        region.write(pos, bytes.toByteArray());
    }

    void flush() throws IOException {
        for (RegionFile region : regionCache.values()) {
            region.flush();
        }
    }

    @Override
    public void close() throws IOException {
        for (RegionFile region : regionCache.values()) {
            region.close();
        }
        regionCache.clear();
    }
}
