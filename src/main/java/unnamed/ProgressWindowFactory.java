/*
 * A fixed singleton whose create returns a new Callback carrying only the text. Unlike
 * ProgressFactory it cannot be replaced, because the instance is final and has no setter.
 */
package unnamed;

// Gives progress-window callbacks where no ProgressFactory is set (MiniMarketDatabase.saveInvoice).
public class ProgressWindowFactory {
    private static final ProgressWindowFactory instance = new ProgressWindowFactory();

    public static ProgressWindowFactory getInstance() {
        return instance;
    }

    // A callback labelled with the text; the other arguments shape a progress window.
    public Callback create(String text, int steps, boolean cancellable, boolean modal, boolean showPercent,
            boolean closeOnEnd) {
        return new Callback(text);
    }
}
