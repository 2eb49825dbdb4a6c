/*
 * A replaceable static instance: setInstance swaps the factory that getInstance returns, and
 * create builds a new Callback that carries only the text.
 */
package unnamed;

// Gives the callbacks of long saves (MiniMarketDatabase.saveDocument); the UI may set its own instance, or none.
public class ProgressFactory {
    private static ProgressFactory instance = new ProgressFactory();

    public static ProgressFactory getInstance() {
        return instance;
    }

    public static void setInstance(ProgressFactory factory) {
        instance = factory;
    }

    // A callback labelled with the text; steps and cancellable are for a progress display.
    public Callback create(String text, int steps, boolean cancellable) {
        return new Callback(text);
    }
}
