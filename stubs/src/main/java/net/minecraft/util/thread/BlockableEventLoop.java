// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

/**
 * Runs tasks on its own thread (by default the thread that made it): execute runs a task at once
 * when called on that thread, else queues it for runAllTasks, which the owner calls each tick.
 */
public abstract class BlockableEventLoop<R extends Runnable> implements Executor {
    private final Thread runningThread = Thread.currentThread();
    private final Queue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    protected BlockableEventLoop() {
    }

    protected Thread getRunningThread() {
        return runningThread;
    }

    /** isSameThread */
    public boolean m_18695_() {
        return Thread.currentThread() == getRunningThread();
    }

    @Override
    public void execute(Runnable task) {
        if (m_18695_()) {
            task.run();
        } else {
            pendingRunnables.add(task);
        }
    }

    /** Runs the queued tasks, including any they queue. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) task.run();
    }
}
