// Stand-in for Minecraft's net.minecraft.util.thread.ThreadExecutor (yarn name), written from DLC Manager's callers.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class class_1255<R extends Runnable> implements Executor {
    private final String name;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    protected class_1255(String name) {
        this.name = name;
    }

    /** Queues the task; it runs on the owner's thread at the next runQueuedTasks() (each tick). */
    @Override
    public void execute(Runnable runnable) {
        tasks.add(runnable);
    }

    /** Plumbing: runs the tasks queued so far (tasks they queue wait for the next call). */
    public void runQueuedTasks() {
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) {
                break;
            }
            task.run();
        }
    }
}
