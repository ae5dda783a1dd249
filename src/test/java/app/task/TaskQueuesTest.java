/*
 * Checks three things: TaskQueues keeps only the newest pending task of an action, an OPEN task
 * drops a pending LIST task, and BackgroundTask hands its result to onPostExecute before
 * executeWith returns.
 */
package app.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Test;

public class TaskQueuesTest {
    private final List<String> ran = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // Pending tasks are cleared so that none leak into the next test's queues.
        TaskQueues.clearAll();
    }

    private void waitIdle() throws InterruptedException {
        // Polls at most 100 times at 10 ms, about a second, and returns even if tasks are still
        // pending.
        for (int i = 0; i < 100 && TaskQueues.hasPending(); i++) Thread.sleep(10);
    }

    @Test
    public void onlyTheNewestTaskOfAQueueRuns() throws Exception {
        TaskQueues.enqueue(TaskAction.LIST, () -> ran.add("first"));
        TaskQueues.enqueue(TaskAction.LIST, () -> ran.add("second"));
        TaskQueues.startAll();
        waitIdle();
        assertEquals(List.of("second"), ran);
    }

    @Test
    public void openClearsThePendingList() throws Exception {
        TaskQueues.enqueue(TaskAction.LIST, () -> ran.add("list"));
        TaskQueues.enqueue(TaskAction.OPEN, () -> ran.add("open"));
        TaskQueues.startAll();
        waitIdle();
        assertEquals(List.of("open"), ran);
        assertFalse(TaskQueues.hasPending());
    }

    @Test
    public void backgroundTaskHandsItsResultOn() {
        String[] got = new String[1];
        new BackgroundTask<Void, String, String>() {
            protected void onPrepare() {}
            protected String doInBackground(String in) { return in + "!"; }
            protected void onPostExecute(String r) { got[0] = r; }
        }.executeWith("done");
        // The result is read straight after executeWith, with no waiting.
        assertEquals("done!", got[0]);
    }
}
