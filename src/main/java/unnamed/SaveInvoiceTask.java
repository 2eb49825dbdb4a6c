/*
 * Market database task that gathers everything an invoice save needs and forwards it in one call
 * to the owner's saveDocumentWithReasons, returning the saved record. The header, VAT document,
 * customer and customer payment records and the two discount references pass through unchanged.
 * Only the items are copied into a ReceiptEntry list, and the stock keys are turned into lot pair
 * keys.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import pl.com.galnolix.pos72db.LotPairKey;
import pl.com.galnolix.pos72db.VatRateKey;

// Saves an invoice: the sale, its security document and pay-ins in one transaction.
class SaveInvoiceTask extends MarketDbTask<DataRecord> {
    private final DataRecord record;
    private final ArrayList<ExternalItem> items;
    private final DataRecord vatDocument;
    private final DataRecord customerRecord;
    private final DataRecord customerPayRecord;
    private final ProductRef2 minDiscountRef;
    private final ProductRef2 maxDiscountRef;
    private final List<VatRateKey> stockKeys;

    SaveInvoiceTask(MarketPremiumDbController owner, DataRecord record, ArrayList<ExternalItem> items, DataRecord vatDocument, DataRecord customerRecord, DataRecord customerPayRecord, ProductRef2 minDiscountRef, ProductRef2 maxDiscountRef, List<VatRateKey> stockKeys, Callback callback) {
        super(owner, callback);
        this.record = record;
        this.items = items;
        this.vatDocument = vatDocument;
        this.customerRecord = customerRecord;
        this.customerPayRecord = customerPayRecord;
        this.minDiscountRef = minDiscountRef;
        this.maxDiscountRef = maxDiscountRef;
        this.stockKeys = stockKeys;
    }

    @Override
    DataRecord call() throws ServiceException {
        return owner.saveDocumentWithReasons(record, new ArrayList<ReceiptEntry>(items), vatDocument, customerRecord, customerPayRecord, minDiscountRef, maxDiscountRef, lotPairKeys(), callback);
    }

    // The (item, quantity) keys of the stock lines as the lot pairs of the sale.
    private List<LotPairKey> lotPairKeys() {
        // Built fresh on each call. A null stockKeys gives an empty list rather than null, so the
        // owner always receives a list.
        List<LotPairKey> keys = new ArrayList<LotPairKey>();
        if (stockKeys != null) {
            for (VatRateKey key : stockKeys) {
                // Order is kept, so two stock keys give two lot pairs in the same order. Each pair
                // is built from that key's getVatRateId and getDecimalHelper.
                keys.add(new LotPairKey(key.getVatRateId(), key.getDecimalHelper()));
            }
        }
        return keys;
    }
}
