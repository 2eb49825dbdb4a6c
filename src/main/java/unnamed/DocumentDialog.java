/*
 * Two calls: show a view with a chosen modality, or show a titled message.
 */
package unnamed;

/**
 * A window that documents are opened in and messages are shown by.
 */
public interface DocumentDialog {

    void show(View view, boolean modal);

    void showMessage(String title, String message);
}
