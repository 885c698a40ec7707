/*
 * Runs a callback for a key only after calls for that key have stopped for interval milliseconds.
 * call keeps one TimerTask per key in delayedMap on a one-thread scheduler; later calls push its
 * dueTime forward instead of scheduling again. A running task reschedules itself for any time
 * left, else marks itself spent, fires the callback on the scheduler thread and removes its key.
 * terminate stops the scheduler, dropping pending callbacks.
 */
package at.melrito.bk.helper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Debouncer<T> {

    private final ScheduledExecutorService sched = Executors.newScheduledThreadPool(1);
    private final ConcurrentHashMap<T, TimerTask> delayedMap = new ConcurrentHashMap<>();
    private final ICallback<T> callback;
    private final int interval;

    public Debouncer(ICallback<T> callback, int interval) {
        this.callback = callback;
        this.interval = interval;
    }

    public void call(T key) {
        TimerTask task = new TimerTask(key);
        boolean done;
        do {
            TimerTask prev = delayedMap.putIfAbsent(key, task);
            if (prev == null) {
                sched.schedule(task, interval, TimeUnit.MILLISECONDS);
            }
            // extend fails once a task has fired (dueTime -1) while its key is still mapped; the
            // loop then retries until putIfAbsent stores the new task.
            done = prev == null || prev.extend();
        } while (!done);
    }

    public void terminate() {
        sched.shutdownNow();
    }

    public interface ICallback<T> {
        void call(T key);
    }

    private class TimerTask implements Runnable {
        private final T key;
        private final Object lock = new Object();
        private long dueTime;

        public TimerTask(T key) {
            this.key = key;
            extend();
        }

        public boolean extend() {
            synchronized (lock) {
                if (dueTime < 0) return false;
                dueTime = System.currentTimeMillis() + interval;
                return true;
            }
        }

        public void run() {
            synchronized (lock) {
                // Example: interval 300, first call at 0 and another at 200; the run at 300 finds
                // 200 ms left and reschedules.
                long timeLeft = dueTime - System.currentTimeMillis();
                if (timeLeft > 0) {
                    sched.schedule(this, timeLeft, TimeUnit.MILLISECONDS);
                } else {
                    dueTime = -1;
                    try {
                        callback.call(key);
                    } finally {
                        delayedMap.remove(key);
                    }
                }
            }
        }
    }
}
