/*
 * Reads one chunk's entity data for an EntityStorage by reaching its IO worker through reflection
 * and submitting a job to it through a reflected method that takes a Supplier, so the read runs
 * through that worker. The job prefers a pending, not yet flushed write for the chunk over the
 * region file. Both results must pass validateTree before being returned. Pending data is also
 * written into LimitedBytes and parsed again under an NbtAccounter, so each returned tag is
 * bounded by the same BYTES, DEPTH and NODES limits.
 */
package com.sx.sporeaimod;

import com.mojang.datafixers.util.Either;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

public final class MindArmyStorageReader {
    /**
     * BYTES is 8 MiB (8,388,608) and is shared by the NbtAccounter reads and LimitedBytes. DEPTH
     * caps nesting at 64 levels and NODES caps the total tag count of one tree at 65,536.
     */
    private static final int BYTES = 8 * 1024 * 1024, DEPTH = 64, NODES = 64 * 1024;
    private MindArmyStorageReader() { }

    private static Object field(Object object, String name) throws ReflectiveOperationException {
        String srg = switch (name) {
            case "worker" -> "f_156539_";
            case "storage" -> "f_63518_";
            case "pendingWrites" -> "f_63519_";
            case "data" -> "f_63565_";
            default -> throw new NoSuchFieldException(name);
        };
        // worker is looked up on EntityStorage, and storage and pendingWrites on IOWorker. data is
        // looked up on the runtime class of the pending entry, whose type is not named here.
        Class<?> owner = name.equals("worker") ? EntityStorage.class :
                (name.equals("data") ? object.getClass() : IOWorker.class);
        return ObfuscationReflectionHelper.findField(owner, srg).get(object);
    }

    @SuppressWarnings("unchecked")
    public static CompletableFuture<Optional<CompoundTag>> read(
            EntityStorage storage, ChunkPos position) {
        try {
            Object worker = field(storage, "worker");
            Method method = ObfuscationReflectionHelper.findMethod(
                    IOWorker.class, "m_63545_", Supplier.class);
            method.setAccessible(true);
            // The job reports failure as Either.right instead of throwing. Any exception inside
            // it, including a validateTree or LimitedBytes budget breach, reaches the caller
            // through the future the worker returns.
            Supplier<Either<Optional<CompoundTag>, Exception>> job = () -> {
                try {
                    Map<ChunkPos, ?> pending = (Map<ChunkPos, ?>) field(worker, "pendingWrites");
                    if (pending.containsKey(position)) {
                        CompoundTag data = (CompoundTag) field(pending.get(position), "data");
                        if (data == null) return Either.left(Optional.empty());
                        validateTree(data, 0, new int[]{0});
                        var bytes = new LimitedBytes();
                        // Serializing into LimitedBytes stops at BYTES. Parsing the bytes again
                        // gives the caller a new tag object rather than the one still held by the
                        // pending write.
                        NbtIo.m_128941_(data, new DataOutputStream(bytes));
                        return Either.left(Optional.of(NbtIo.m_128934_(
                                new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
                                new NbtAccounter(BYTES))));
                    }
                    RegionFileStorage regions = (RegionFileStorage) field(worker, "storage");
                    Method getRegion = ObfuscationReflectionHelper.findMethod(
                            RegionFileStorage.class, "m_63711_", ChunkPos.class);
                    getRegion.setAccessible(true);
                    RegionFile region = (RegionFile) getRegion.invoke(regions, position);
                    // A null stream yields an empty Optional. The try block closes the stream once
                    // it has been parsed.
                    try (DataInputStream input = region.m_63645_(position)) {
                        if (input == null) return Either.left(Optional.empty());
                        var loaded = NbtIo.m_128934_(input, new NbtAccounter(BYTES));
                        validateTree(loaded, 0, new int[]{0});
                        return Either.left(Optional.of(loaded));
                    }
                } catch (Exception exception) {
                    return Either.right(exception);
                }
            };
            return (CompletableFuture<Optional<CompoundTag>>) method.invoke(worker, job);
        } catch (Exception exception) {
            // Reflection or cast failures before submission become an already failed future, so
            // callers see these errors through the future as well.
            return CompletableFuture.failedFuture(exception);
        }
    }

    /**
     * nodes[0] is a single counter shared across the whole recursion, so the limit applies to the
     * tree's total rather than to each branch. The root has depth 0, so a tag at depth 65, or the
     * 65,537th node visited, throws.
     */
    private static void validateTree(Tag root, int depth, int[] nodes) {
        if (depth > DEPTH || ++nodes[0] > NODES) throw new IllegalArgumentException("pending NBT budget");
        if (root instanceof CompoundTag tag) {
            for (String key : tag.m_128431_()) {
                validateTree(tag.m_128423_(key), depth + 1, nodes);
            }
        } else if (root instanceof ListTag list) {
            for (Tag child : list) {
                validateTree(child, depth + 1, nodes);
            }
        }
    }

    private static final class LimitedBytes extends ByteArrayOutputStream {
        private void room(int extra) {
            // Comparing extra with BYTES minus count, rather than count plus extra, cannot
            // overflow int. A negative length is rejected as well.
            if (extra < 0 || extra > BYTES - count) {
                throw new IllegalArgumentException("pending NBT byte budget");
            }
        }

        @Override
        public synchronized void write(int value) {
            room(1);
            super.write(value);
        }

        @Override
        public synchronized void write(byte[] bytes, int offset, int length) {
            room(length);
            super.write(bytes, offset, length);
        }
    }
}
