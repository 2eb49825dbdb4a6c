/*
 * Keeps start and stop readings of System.nanoTime and truncates elapsed time to whole
 * milliseconds, so 1,999,999 ns reads as 1 ms; calling start again restarts the measurement.
 */
package unnamed;

// Measures elapsed wall-clock time between start() and stop() (or now, while running).
public class Stopwatch {

    private long startNanos;
    private long stopNanos;
    private boolean running;

    public void start() {
        startNanos = System.nanoTime();
        running = true;
    }

    public void stop() {
        stopNanos = System.nanoTime();
        running = false;
    }

    public long getElapsedMillis() {
        long end = running ? System.nanoTime() : stopNanos;
        return (end - startNanos) / 1000000L;
    }
}
