/*
 * The shared Display.lock monitor links the modes: a mode 2 run waits on it in 40-millisecond
 * slices, rechecking finished each time. A mode 0 run sets finished before notifyAll, so waiters
 * see it on waking. Other mode values do nothing.
 */
package unnamed;

import multime.MultiME;

/**
 * Runs a task in one of three ways: mode 0 runs it and wakes the waiters on Display.lock, mode 1
 * runs it and swallows runtime exceptions, mode 2 waits until finished.
 */
final class SyncTask implements Runnable
{
    /**
     * Set only by a mode 0 run; read by isFinished and the mode 2 loop.
     */
    private boolean finished;
    private Runnable task;
    private int mode;

    static {
        MultiME.classLoaded("av");
    }
    
    public SyncTask(final Runnable task, final int mode) {
        this.finished = false;
        this.task = task;
        this.mode = mode;
    }
    
    public final boolean isFinished() {
        return this.finished;
    }
    
    public final void run() {
        switch (this.mode) {
            case 0: {
                this.task.run();
                this.finished = true;
                synchronized (Display.lock) {
                    Display.lock.notifyAll();
                }
                break;
            }
            case 1: {
                try {
                    this.task.run();
                }
                catch (RuntimeException ex) {}
                break;
            }
            case 2: {
                while (!this.finished) {
                    synchronized (Display.lock) {
                        try {
                            // The timeout makes the loop recheck finished even without a
                            // notification; an interrupt is printed and the waiting goes on.
                            Display.lock.wait(40L);
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("av");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
