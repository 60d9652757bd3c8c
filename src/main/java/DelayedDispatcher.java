/**
 * A thread that calls pressKey on the canvas with the pending key, then sleeps for the delay,
 * repeating while a key is pending and yielding while it is zero, until stopped is set.
 */
final class DelayedDispatcher extends Thread {

    private volatile boolean stopped;
    private volatile int pending;
    private long delay;
    private final GameCanvas handler;

    public DelayedDispatcher(GameCanvas gameCanvas) {
        stopped = false;
        delay = 50L;
        pending = 0;
        handler = gameCanvas;
    }

    public final void run() {
        int key;
        while (!stopped) {
            while ((key = pending) == 0 && !stopped) {
                Thread.yield();
            }
            handler.pressKey(key);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public final void setDelay(long millis) {
        delay = millis;
    }

    public final void setPending(int key) {
        pending = key;
    }

    public final void clearPending(int key) {
        // Releasing a key other than the pending one leaves the pending key repeating.
        if (key == pending) {
            pending = 0;
        }
    }
}
