/*
 * Pairs a stock item with a booked quantity and adds nothing to VatRateKey, so code that reads
 * VatRateKey handles it unchanged.
 */
package pl.com.galnolix.pos72db;

import unnamed.Amount;
import unnamed.ProductRef2;

// Key of a lot booking paired with a receipt line, carried with a receipt being saved (ReceiptSource):
// the stock item and the quantity booked, read as a VatRateKey by the stock controller (ReceiptActivator).
public class LotPairKey extends VatRateKey {

    public LotPairKey(ProductRef2 stockItem, Amount quantity) {
        super(stockItem, quantity);
    }
}
