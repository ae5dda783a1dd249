/*
 * Runs queued Runnables one at a time on a single-thread executor and keeps the Future of the last
 * started one in current. submit wraps a Runnable in a TaskItem and adds it to a bounded FIFO, but
 * nothing runs until startNext or restart polls one item and hands it to the executor. Most
 * failures are caught and reported as null or false, and BackgroundTask locks its shared instance
 * around its clear, submit and restart sequence.
 */
package app.task;

import java.io.Closeable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Cola de tareas que se ejecutan de una en una en un hilo propio.
 */
public class TaskQueue implements Closeable {
    /**
     * When 100 items are pending, add throws and enqueueItem drops the new item without notice.
     */
    private static final int CAPACITY = 100;

    private final BlockingQueue<TaskItem> tasks = new ArrayBlockingQueue<>(CAPACITY);
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null when nothing has started, and after cancelCurrent, whose finally block always resets
     * it.
     */
    private Future<?> current = null;

    public Future<?> restart() {
        try {
            cancelCurrent();
            return startNext();
        } catch (Exception ex) {
        }

        return null;
    }

    public Future<?> startNext() {
        try {
            if (executor.isShutdown()) {
                clear();
                return null;
            }

            // Only one task runs at a time, so while it is unfinished the queued items wait and
            // null is returned.
            if (current != null && isRunning()) {
                return null;
            }

            TaskItem inst = takeNext();
            if (inst == null || inst.task == null) {
                return null;
            }

            cancelCurrent();
            current = null;

            current = executor.submit(inst.task);
            return current;
        } catch (Exception ex) {
            cancelCurrent();
            current = null;
        }

        return null;
    }

    public void cancelCurrent() {
        try {
            if (executor.isShutdown()) {
                tasks.clear();
                return;
            }

            if (current == null) {
                return;
            }

            // Allow the current task to wind down gracefully before interrupting it
            awaitCurrent(200L);

            // If the task ended within the 200 ms wait, cancel(true) has no effect; otherwise it
            // interrupts the worker thread.
            current.cancel(true);
        } catch (Exception ex) {
        } finally {
            current = null;
        }
    }

    /**
     * True only when current completes normally within the timeout; a timeout, a cancellation or
     * an exception from the task gives false.
     */
    public boolean awaitCurrent(long timeoutMs) {
        try {
            if (current != null) {
                current.get(timeoutMs, TimeUnit.MILLISECONDS);
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public void enqueueItem(TaskItem item) {
        if (item == null) {
            return;
        }

        try {
            tasks.add(item);
        } catch (Exception ex) {
        }
    }

    @Override
    public void close() {
        clear();
        executor.shutdown();
    }

    public void submit(TaskAction action, Runnable task) {
        if (task == null) {
            return;
        }

        try {
            TaskItem taskItem = new TaskItem();
            taskItem.task = task;
            enqueueItem(taskItem);
        } catch (Exception ex) {
        }
    }


    /**
     * Cancels the running task before emptying the pending items, so it can block for up to 200
     * ms.
     */
    public void clear() {
        cancelCurrent();

        try {
            current = null;
            tasks.clear();
        } catch (Exception ex) {
        }
    }

    public TaskItem takeNext() {
        try {
            // This size check skips an empty queue early; poll() returns null if it empties meanwhile.
            if (tasks.size() <= 0) {
                return null;
            }

            return tasks.poll();
        } catch (Exception ex) {
        }

        return null;
    }

    public boolean isRunning() {
        try {
            if (current == null) {
                return false;
            }

            return (!current.isDone() && !current.isCancelled());
        } catch (Exception ex) {
        }

        return false;
    }
}
