/*
 * Defines only ID_EAN_13, the one symbology Barcode.create is given.
 */
package unnamed;

// A barcode symbology whose code Barcode.create completes.
public enum BarcodeType {
    ID_EAN_13
}
