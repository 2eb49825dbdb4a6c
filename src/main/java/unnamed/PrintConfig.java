/*
 * Static mutable fields holding a printer number and name, shared by every part of the program
 * that uses them.
 */
package unnamed;

// The document printer the multi-receipt invoice window prints on.
public class PrintConfig {

    public static int docPrinter;
    public static String docPrinterName;
}
