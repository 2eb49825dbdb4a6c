/*
 * An immutable holder of the printer's number and the print data, both set in the constructor.
 */
package unnamed;

// What the external (non-fiscal) printer reported for a receipt: its number and the print data to keep.
public class ExternalPrintResult {

    private final String printerNumber;
    private final byte[] printData;

    public ExternalPrintResult(String printerNumber, byte[] printData) {
        this.printerNumber = printerNumber;
        this.printData = printData;
    }

    public String getPrinterNumber() {
        return printerNumber;
    }

    /**
     * Returns the array itself, so a caller's changes to it show in this object too.
     */
    public byte[] getPrintData() {
        return printData;
    }
}
