/*
 * The two standard dialog buttons that ButtonFactory captions.
 */
package unnamed;

/**
 * Standard dialog buttons.
 */
public enum ButtonKind {
    OK, CANCEL
}
