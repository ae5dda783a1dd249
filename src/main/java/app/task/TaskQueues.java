package app.task;

/**
 * Provee un administrador simple de colas para ejecutar operaciones en segundo plano.
 *
 * <p>Las colas se usan para encolar acciones (LIST/OPEN) mediante enqueue() y para controlar su ejecución con start, restart y stop.</p>
 *
 * <p>Los métodos permiten reiniciar acciones con restartAll, detener las acciones en curso con stopAll y comprobar si hay trabajo en curso.</p>
 */
public final class TaskQueues {
    /**
     * Two independent single-thread queues, so OPEN work never waits behind listing work.
     */
    private static final TaskQueue listQueue = new TaskQueue();
    private static final TaskQueue openQueue = new TaskQueue();

    /**
     * Añade una tarea a la cola indicada.
     * La acción OPEN vacía ambas colas y usa la suya; las demás acciones usan la cola de listado.
     */
    public static void enqueue(TaskAction action, Runnable task) {
        try {
            // Clearing drops pending tasks and cancels the running one after waiting up to 200 ms,
            // so only the newest task stays queued. OPEN also clears the list queue. Other actions
            // leave the open queue alone.
            if (action == TaskAction.OPEN) {
                openQueue.clear();
                listQueue.clear();
                // Submitting does not start the task; startAll or restartAll does.
                openQueue.submit(action, task);
            } else {
                listQueue.clear();
                listQueue.submit(action, task);
            }
        } catch (Exception e) {
        }
    }

    public static void clearAll() {
        try {
            listQueue.clear();
            openQueue.clear();
        } catch (Exception e) {
        }
    }



    /**
     * Reports only running tasks, not queued ones.
     */
    public static boolean hasPending() {
        try {
            return listQueue.isRunning() || openQueue.isRunning();
        } catch (Exception e) {
        }

        return false;
    }

    public static void restartAll() {
        try {
            listQueue.restart();
            openQueue.restart();
        } catch (Exception e) {
        }
    }

    public static void startAll() {
        try {
            listQueue.startNext();
            openQueue.startNext();
        } catch (Exception e) {
        }
    }

    /**
     * Cancela la tarea en curso de cada cola.
     */
    public static void stopAll() {
        try {
            listQueue.cancelCurrent();
            openQueue.cancelCurrent();
        } catch (Exception e) {
        }
    }
}
