package app.task;

/**
 * Representa una instrucción pendiente en la cola de comandos.
 * Contiene la tarea a ejecutar.
 */
public class TaskItem {
    /**
     * Package-private, and the action is not recorded with the task.
     */
    Runnable task;
}
