/*
 * Ties a function name to its shortcuts and display texts. All fields are final, but getShortcuts
 * returns the stored array itself, so a caller's changes to it are seen by every later reader. A
 * function may have any number of shortcuts, including none.
 */
package pl.com.galnolix.keyboard;

/**
 * A named keyboard function, its shortcuts and its caption and description.
 */
public class KeyFunction {

    private final String name;
    private final KeyShortcut[] shortcuts;
    private final String caption;
    private final String description;

    public KeyFunction(String name, KeyShortcut[] shortcuts, String caption, String description) {
        this.name = name;
        this.shortcuts = shortcuts;
        this.caption = caption;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public KeyShortcut[] getShortcuts() {
        return shortcuts;
    }

    public String getCaption() {
        return caption;
    }

    public String getDescription() {
        return description;
    }
}
