/*
 * Gives the base neither an identifier factory nor identifier columns, so values pass unchanged.
 */
package pl.com.galnolix.pos72db;

/**
 * Row mapper of a LastUpdate read: the column as it is.
 */
class ReceiptItemMapper3 extends PassThroughMapper {

    ReceiptItemMapper3() {
        super(null);
    }
}
