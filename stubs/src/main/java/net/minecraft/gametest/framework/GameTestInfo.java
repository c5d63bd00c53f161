// Stand-in for the host API (Minecraft/Forge/mods), written from the calls of spore_ai. Not the real library.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * One running game test: where it runs, its tick count, its timeout, the work it scheduled, and how
 * it ended (success, or the error that failed it).
 */
public class GameTestInfo {
    private final String name;
    private final ServerLevel level;
    private final BlockPos origin;
    private final int timeoutTicks;
    private final Map<Long, List<Runnable>> runAtTick = new TreeMap<>();
    private final List<Runnable> untilSuccess = new ArrayList<>();
    private long tick;
    private boolean done;
    private Throwable error;

    public GameTestInfo(String name, ServerLevel level, BlockPos origin, int timeoutTicks) {
        this.name = name;
        this.level = level;
        this.origin = origin;
        this.timeoutTicks = timeoutTicks;
    }

    public String getTestName() {
        return name;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The test's (0, 0, 0) in the world. */
    public BlockPos getOrigin() {
        return origin;
    }

    public long getTick() {
        return tick;
    }

    public boolean isDone() {
        return done;
    }

    public Throwable getError() {
        return error;
    }

    void setRunAtTickTime(long time, Runnable task) {
        runAtTick.computeIfAbsent(time, t -> new ArrayList<>()).add(task);
    }

    /** A check run every tick until it passes without throwing; then the test succeeds. */
    void succeedWhen(Runnable criterion) {
        untilSuccess.add(criterion);
    }

    void succeed() {
        if (!done) {
            done = true;
        }
    }

    private void fail(Throwable cause) {
        if (!done) {
            done = true;
            error = cause;
        }
    }

    /** Runs the test method's body; what it throws fails the test. */
    public void start(Runnable testFunction) {
        try {
            testFunction.run();
        } catch (Throwable e) {
            fail(e);
        }
    }

    /** Advances one tick: due tasks, then the success checks, then the timeout. */
    public void tick() {
        if (done) {
            return;
        }
        tick++;
        Iterator<Map.Entry<Long, List<Runnable>>> due = runAtTick.entrySet().iterator();
        while (due.hasNext() && !done) {
            Map.Entry<Long, List<Runnable>> entry = due.next();
            if (entry.getKey() > tick) {
                break;
            }
            due.remove();
            for (Runnable task : entry.getValue()) {
                try {
                    task.run();
                } catch (Throwable e) {
                    fail(e);
                    return;
                }
            }
        }
        if (!done && !untilSuccess.isEmpty()) {
            Throwable last = null;
            for (Runnable criterion : List.copyOf(untilSuccess)) {
                try {
                    criterion.run();
                } catch (GameTestAssertException e) {
                    last = e;
                } catch (Throwable e) {
                    fail(e);
                    return;
                }
            }
            if (last == null) {
                succeed();
            } else if (tick >= timeoutTicks) {
                fail(last);
            }
        }
        if (!done && tick >= timeoutTicks) {
            fail(new GameTestAssertException("Didn't succeed or fail within " + timeoutTicks + " ticks"));
        }
    }
}
