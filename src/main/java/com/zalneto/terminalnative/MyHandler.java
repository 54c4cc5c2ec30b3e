/*
 * Runs posted Runnables one at a time, in FIFO order, on its own thread, which starts as soon as
 * the object is constructed. The queue and the busy, stopped and waitAll flags are all guarded by
 * the object's monitor. post and tryPost enqueue work and wake the worker, while run waits
 * whenever the queue is empty. clearDequAndExit drops pending tasks and stops after the current
 * one finishes, and waitAllAndExit lets the queue drain before the thread ends.
 */
package com.zalneto.terminalnative;

import java.util.LinkedList;

public class MyHandler extends Thread {
    private LinkedList<Runnable> dequ = new LinkedList<>();
    private boolean busy = false;
    private boolean stopped = false;
    private boolean waitAll = false;

    public MyHandler() {
        start();
    }

    @Override
    public void run() {
        Runnable r;

        while (true) {
            synchronized (this) {
                // A stop request ends the loop at once unless a drain was also requested.
                if (stopped && !waitAll) return;

                // The loop re-checks its condition after every wake-up, so spurious wake-ups and
                // swallowed interrupts just go back to waiting.
                while (dequ.isEmpty() && !stopped && !waitAll) {
                    try {
                        wait();
                    } catch (InterruptedException ignored) {}
                }
                if (waitAll && (dequ.isEmpty())) return;
                if (stopped) return;
                r = dequ.removeFirst();
                // Marked busy while still holding the lock, so isReady and tryPost never see an
                // empty queue and an idle worker just before r runs.
                setBusy(true);
            }

            // The task runs outside the lock, so post, tryPost and isReady do not block while it
            // executes.
            r.run();
            setBusy(false);
        }
    }

    public boolean isReady() {
        synchronized (this) {
            return !busy && dequ.isEmpty();
        }
    }

    /**
     * Only queued tasks are discarded; a task already running completes first.
     */
    public void clearDequAndExit() {
        synchronized (this) {
            dequ.clear();
            stopped = true;
            notify();
        }
    }

    public void waitAllAndExit() {
        synchronized (this) {
            waitAll = true;
            notify();
        }
    }

    private void setBusy(boolean val) {
        synchronized (this) {
            busy = val;
        }
    }

    public void post(Runnable r) {
        synchronized (this) {
            dequ.add(r);
            notify();
        }
    }

    /**
     * Enqueues only when the worker is fully idle. For example, with one task running it returns
     * false, and the caller still owns r.
     */
    public boolean tryPost(Runnable r) {
        synchronized (this) {
            if (dequ.isEmpty() && !busy) {
                dequ.add(r);
                notify();
                return true;
            }
            return false;
        }
    }
}
