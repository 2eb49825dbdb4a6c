/*
 * Hands RowCopyMapper six field names and a parallel array of types; the identifier factory is
 * null, and ProductId is typed INTEGER rather than IDENTIFIER.
 */
package pl.com.galnolix.pcpos7.application.dbcontrollers.pospremium;

import unnamed.ValueType;

/**
 * Maps a Barcode row of the product list's barcode sub-table: ProductId, Code, Multiplier,
 * IsDefault, BarcodeProductName and BarcodePriceLevel.
 */
class BarcodeTableMapper extends RowCopyMapper {

    BarcodeTableMapper() {
        super(null, new String[] {
                "ProductId", "Code", "Multiplier", "IsDefault", "BarcodeProductName", "BarcodePriceLevel"},
                new ValueType[] {ValueType.INTEGER, ValueType.STRING, ValueType.BIGDECIMAL, ValueType.BOOLEAN,
                        ValueType.STRING, ValueType.INTEGER});
    }
}
