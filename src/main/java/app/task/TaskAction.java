package app.task;

/**
 * Tipos de acción: listado y apertura.
 */
public enum TaskAction {
    LIST,
    /**
     * Goes to its own queue and also clears the list queue.
     */
    OPEN
}
