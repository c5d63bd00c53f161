// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package standin;

import java.util.EnumMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.LogicalSide;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The work queues of the two logical sides for network handlers (NetworkEvent.Context.enqueueWork,
 * NetworkHooks.openScreen). Each side runs its queue at the start of its next tick (ServerTickEvent
 * START, ClientTickEvent START, listened to on MinecraftForge.EVENT_BUS). Work enqueued while its
 * side runs its queue runs at once, as it would on that side's own thread.
 */
public final class Network {
    private static final Logger LOGGER = LoggerFactory.getLogger(Network.class);
    private static final Map<LogicalSide, Queue<Runnable>> QUEUES = new EnumMap<>(LogicalSide.class);
    private static final Map<LogicalSide, Boolean> DRAINING = new EnumMap<>(LogicalSide.class);

    static {
        for (LogicalSide side : LogicalSide.values()) {
            QUEUES.put(side, new ConcurrentLinkedQueue<>());
            DRAINING.put(side, false);
        }
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, TickEvent.ServerTickEvent.class, event -> {
            if (event.phase == TickEvent.Phase.START) {
                drain(LogicalSide.SERVER);
            }
        });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, true, TickEvent.ClientTickEvent.class, event -> {
            if (event.phase == TickEvent.Phase.START) {
                drain(LogicalSide.CLIENT);
            }
        });
    }

    private Network() {
    }

    /** Starts listening for the ticks (called by standin.ModLoader). */
    static void init() {
        // The static initialiser has registered the listeners.
    }

    /** Runs the work now if that side is running its queue, else on that side's next drain. */
    public static CompletableFuture<Void> enqueue(LogicalSide side, Runnable work) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        Runnable task = () -> {
            try {
                work.run();
                future.complete(null);
            } catch (RuntimeException | Error e) {
                future.completeExceptionally(e);
                LOGGER.error("Error executing network task on the {} side", side, e);
            }
        };
        synchronized (DRAINING) {
            if (!DRAINING.get(side)) {
                QUEUES.get(side).add(task);
                return future;
            }
        }
        task.run();
        return future;
    }

    /** Whether the player is the one this JVM's client plays (same UUID as the client's player). */
    public static boolean hasClient(ServerPlayer player) {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        return local != null && local.m_20148_().equals(player.m_20148_());
    }

    private static void drain(LogicalSide side) {
        synchronized (DRAINING) {
            DRAINING.put(side, true);
        }
        try {
            Queue<Runnable> queue = QUEUES.get(side);
            for (int n = queue.size(); n > 0; n--) {
                Runnable task = queue.poll();
                if (task == null) {
                    break;
                }
                task.run();
            }
        } finally {
            synchronized (DRAINING) {
                DRAINING.put(side, false);
            }
        }
    }
}
