/*
 * Keeps a fixed title and maximum, plus a position and a closed flag that other threads may
 * update; both are volatile, so a reader sees the latest write.
 */
package unnamed;

// The progress of a long operation (title, position out of a maximum) as shown to the user.
public class ProgressWindow {

    private final String title;
    private final int maximum;
    private volatile int position;
    private volatile boolean closed;

    public ProgressWindow(String title, int maximum) {
        this.title = title;
        this.maximum = maximum;
    }

    public String getTitle() {
        return title;
    }

    public int getMaximum() {
        return maximum;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        // Clamped from above only: with a maximum of 100, setPosition(150) stores 100, while a
        // negative value is stored as given.
        this.position = Math.min(position, maximum);
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
