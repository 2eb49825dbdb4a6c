/*
 * Package-private interface that prints a text Report with the given settings and fails with
 * PrintException.
 */
package unnamed;

/**
 * A dot-matrix (text) printer.
 */
interface PrinterDevice {

    void print(Report report, PrintSettings settings) throws PrintException;
}
