/*
 * A single-method callback taking a title and a message text.
 */
package unnamed;

// Shows a message to the user (implemented by the window layer).
public interface MessageDialog {

    void show(String title, String message);
}
