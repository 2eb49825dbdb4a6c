/*
 * Lists the two icon layouts a button can choose between.
 */
package unnamed;

/**
 * Where a button shows its icon against its text.
 */
public enum IconPosition {
    ICON_ON_LEFT, ICON_ON_TOP
}
