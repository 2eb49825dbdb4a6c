/*
 * One shared instance opens windows; open returns a new ProgressWindow that holds only the title
 * and the maximum, with position zero and not closed.
 */
package unnamed;

// Opens progress windows.
public final class ProgressDialogs {

    private static final ProgressDialogs INSTANCE = new ProgressDialogs();

    private ProgressDialogs() {
    }

    public static ProgressDialogs instance() {
        return INSTANCE;
    }

    // the flags (cancellable, modal, with time, with percent) only matter for a shown window
    public ProgressWindow open(String title, int maximum, boolean cancellable, boolean modal, boolean showTime, boolean showPercent) {
        return new ProgressWindow(title, maximum);
    }
}
