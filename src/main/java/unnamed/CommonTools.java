/*
 * A sleep that keeps the interrupt status, and a parse with a fallback value that is handed to
 * Paths.parseInt.
 */
package unnamed;

// Small helpers of the card-payment code.
public class CommonTools {

    // Waits the given milliseconds; an interrupt ends the wait early and is kept.
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Catching cleared the flag; setting it again lets later blocking calls see the
            // interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public static int parseInt(String s, int def) {
        return Paths.parseInt(s, def);
    }
}
