package app.task;

import java.util.concurrent.Future;

/**
 * Clase base que encapsula una ejecución genérica en segundo plano.
 *
 * <p>Implementa patrones de método plantilla/estrategia para permitir que las subclases definan la preparación, la lógica de fondo y la entrega de resultados.</p>
 *
 * <p>Permite engancharse a la preparación y al resultado mediante onPrepare y onPostExecute; usa la cola compartida sharedQueue para ejecutar el trabajo y espera a que termine.</p>
 *
 * @param <TInput>  Tipo aceptado por el flujo en background.
 * @param <TResult> Resultado producido por la tarea.
 */
public abstract class BackgroundTask<TParam, TInput, TResult> implements Runnable {
    /**
     * Static, so every subclass shares it, and starting any task cancels whichever one is running.
     */
    private static final TaskQueue sharedQueue = new TaskQueue();
    private TInput input;
    private TResult result;

    protected abstract void onPrepare();

    protected abstract TResult doInBackground(TInput input);

    protected abstract void onPostExecute(TResult result);

    public final void execute() {
        executeWith(null);
    }

    /**
     * Blocks the calling thread until doInBackground returns. An interruption, a cancellation or a
     * thrown exception passes null to onPostExecute.
     */
    public final void executeWith(TInput value) {
        this.input = value;
        onPrepare();
        Future<?> task;
        synchronized (sharedQueue) {
            sharedQueue.clear();
            sharedQueue.submit(TaskAction.OPEN, this);
            task = sharedQueue.restart();
        }
        if (task != null) {
            try {
                task.get();
            } catch (InterruptedException e) {
                onPostExecute(null);
                return;
            } catch (Exception ignored) {
                onPostExecute(null);
                return;
            }
        }
        // Reading result after get() sees the worker's write. If no task started, this is whatever
        // value result held before.
        onPostExecute(result);
    }

    @Override
    public void run() {
        result = doInBackground(input);
    }
}
