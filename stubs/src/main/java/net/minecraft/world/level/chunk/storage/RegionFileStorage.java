// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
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

    /** Every chunk stored in the region files of the folder, by position. */
    Map<ChunkPos, CompoundTag> readAll() throws IOException {
        Map<ChunkPos, CompoundTag> chunks = new HashMap<>();
        if (!Files.isDirectory(folder)) {
            return chunks;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "r.*.*.mca")) {
            for (Path file : files) {
                String[] parts = file.getFileName().toString().split("\\.");
                int regionX = Integer.parseInt(parts[1]);
                int regionZ = Integer.parseInt(parts[2]);
                for (int i = 0; i < 32 * 32; i++) {
                    ChunkPos pos = new ChunkPos(regionX * 32 + i % 32, regionZ * 32 + i / 32);
                    try (DataInputStream in = m_63711_(pos).m_63645_(pos)) {
                        if (in != null) {
                            chunks.put(pos, NbtIo.m_128934_(in, new NbtAccounter(Integer.MAX_VALUE)));
                        }
                    }
                }
            }
        }
        return chunks;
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
