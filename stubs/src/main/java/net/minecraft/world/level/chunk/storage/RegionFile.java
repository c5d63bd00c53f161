// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.chunk.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.world.level.ChunkPos;

/**
 * One r.X.Z.mca file in the Anvil layout: a 4 KiB header of 1024 locations (sector offset << 8 | sector
 * count, 0 = absent), 4 KiB of timestamps, then sectors holding length, compression type and data.
 * New data is appended; freed sectors are not reused.
 */
public class RegionFile implements AutoCloseable {
    private static final int SECTOR_BYTES = 4096;
    private static final byte ZLIB = 2;
    private final FileChannel file;
    private final int[] offsets = new int[1024];

    RegionFile(Path path) throws IOException {
        file = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        ByteBuffer header = ByteBuffer.allocate(SECTOR_BYTES * 2);
        if (file.size() < SECTOR_BYTES * 2) {
            file.write(header, 0);
            return;
        }
        file.read(header, 0);
        header.flip();
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = header.getInt();
        }
    }

    private static int index(ChunkPos pos) {
        return (pos.f_45578_ & 31) + (pos.f_45579_ & 31) * 32;
    }

    /** getChunkDataInputStream: the chunk's NBT bytes, or null when the chunk is not stored. */
    public synchronized DataInputStream m_63645_(ChunkPos pos) throws IOException {
        int location = offsets[index(pos)];
        if (location == 0) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate((location & 0xFF) * SECTOR_BYTES);
        file.read(buffer, (long) (location >>> 8) * SECTOR_BYTES);
        buffer.flip();
        int length = buffer.getInt();
        byte type = buffer.get();
        byte[] data = new byte[length - 1];
        buffer.get(data);
        InputStream raw = new ByteArrayInputStream(data);
        InputStream in = switch (type) {
            case 1 -> new GZIPInputStream(raw);
            case ZLIB -> new InflaterInputStream(raw);
            case 3 -> raw;
            default -> throw new IOException("Unknown compression type " + type + " for chunk " + pos);
        };
        return new DataInputStream(in);
    }

    /** Stores the chunk's NBT bytes (zlib) in new sectors at the end of the file. */
    synchronized void write(ChunkPos pos, byte[] nbt) throws IOException {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(compressed)) {
            out.write(nbt);
        }
        byte[] data = compressed.toByteArray();
        int sectors = (data.length + 5 + SECTOR_BYTES - 1) / SECTOR_BYTES;
        if (sectors > 255) {
            throw new IOException("Chunk " + pos + " is too large to store (" + data.length + " bytes)");
        }
        long start = Math.max(2, (file.size() + SECTOR_BYTES - 1) / SECTOR_BYTES);
        ByteBuffer buffer = ByteBuffer.allocate(sectors * SECTOR_BYTES);
        buffer.putInt(data.length + 1).put(ZLIB).put(data);
        buffer.rewind();
        file.write(buffer, start * SECTOR_BYTES);
        setLocation(index(pos), (int) start << 8 | sectors);
    }

    /** Forgets the chunk. */
    synchronized void clear(ChunkPos pos) throws IOException {
        setLocation(index(pos), 0);
    }

    private void setLocation(int index, int location) throws IOException {
        offsets[index] = location;
        ByteBuffer entry = ByteBuffer.allocate(4).putInt(0, location);
        file.write(entry, index * 4L);
        ByteBuffer time = ByteBuffer.allocate(4).putInt(0, (int) (System.currentTimeMillis() / 1000L));
        file.write(time, SECTOR_BYTES + index * 4L);
    }

    void flush() throws IOException {
        file.force(true);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
