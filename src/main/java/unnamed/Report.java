/*
 * Implementations give the full page text as one string through getText.
 */
package unnamed;

/**
 * Text pages sent to a dot-matrix printer.
 */
interface Report {

    String getText();
}
