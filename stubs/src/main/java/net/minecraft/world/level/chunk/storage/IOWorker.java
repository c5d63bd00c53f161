// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.world.level.chunk.storage;

import com.mojang.datafixers.util.Either;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * Writes chunk tags to region files on its own thread. A stored tag waits in pendingWrites until the
 * thread writes it; every task runs on that thread, in order.
 */
public class IOWorker implements AutoCloseable {
    /** storage */
    private final RegionFileStorage f_63518_;
    /** pendingWrites (touched only on the worker thread) */
    private final Map<ChunkPos, PendingStore> f_63519_ = new LinkedHashMap<>();
    private final ExecutorService executor;

    IOWorker(Path folder, String name) {
        this.f_63518_ = new RegionFileStorage(folder);
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "IOWorker-" + name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** store: queues the chunk's tag (null removes the chunk); completes once it is on disk. */
    public CompletableFuture<Void> m_63538_(ChunkPos pos, CompoundTag tag) {
        CompletableFuture<CompletableFuture<Void>> queued = m_63545_(() -> {
            PendingStore pending = f_63519_.computeIfAbsent(pos, p -> new PendingStore(tag));
            pending.f_63565_ = tag;
            return Either.left(pending.result);
        });
        executor.execute(this::storePendingChunk);
        return queued.thenCompose(result -> result);
    }

    /** synchronize: writes every pending tag (and flushes the files when asked). */
    public CompletableFuture<Void> m_182498_(boolean flush) {
        return m_63545_(() -> {
            while (!f_63519_.isEmpty()) {
                storePendingChunk();
            }
            if (flush) {
                try {
                    f_63518_.flush();
                } catch (Exception e) {
                    return Either.right(e);
                }
            }
            return Either.left(null);
        });
    }

    /** Every stored chunk's tag, read on the worker thread after the pending writes. */
    CompletableFuture<Map<ChunkPos, CompoundTag>> loadAll() {
        return m_63545_(() -> {
            while (!f_63519_.isEmpty()) {
                storePendingChunk();
            }
            try {
                return Either.left(f_63518_.readAll());
            } catch (Exception e) {
                return Either.right(e);
            }
        });
    }

    /** submitTask: runs the task on the worker thread; a right value fails the future. */
    private <T> CompletableFuture<T> m_63545_(Supplier<Either<T, Exception>> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                task.get().map(future::complete, future::completeExceptionally);
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    private void storePendingChunk() {
        Iterator<Map.Entry<ChunkPos, PendingStore>> iterator = f_63519_.entrySet().iterator();
        if (!iterator.hasNext()) {
            return;
        }
        Map.Entry<ChunkPos, PendingStore> entry = iterator.next();
        iterator.remove();
        try {
            f_63518_.write(entry.getKey(), entry.getValue().f_63565_);
            entry.getValue().result.complete(null);
        } catch (Exception e) {
            entry.getValue().result.completeExceptionally(e);
        }
    }

    @Override
    public void close() throws Exception {
        m_182498_(true).join();
        executor.shutdown();
        f_63518_.close();
    }

    private static final class PendingStore {
        /** data */
        private CompoundTag f_63565_;
        private final CompletableFuture<Void> result = new CompletableFuture<>();

        PendingStore(CompoundTag data) {
            this.f_63565_ = data;
        }
    }
}
